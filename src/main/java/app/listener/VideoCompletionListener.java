/*
 * Runs when video playback ends and resets SuccessActivity's controls: the play button gets the
 * play icon again, isPlaying becomes false and the controls layout is shown.
 */
package app.listener;

import android.media.MediaPlayer;
import android.view.View;

import com.example.jy_ewm.R;
import com.example.jy_ewm.SuccessActivity;

public class VideoCompletionListener implements MediaPlayer.OnCompletionListener{
    public final SuccessActivity activity;

    public VideoCompletionListener(SuccessActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        activity.playButton.setImageResource(R.drawable.ic_play_video);
        activity.isPlaying = false;
        activity.controlsLayout.setVisibility(View.VISIBLE);
    }
}
