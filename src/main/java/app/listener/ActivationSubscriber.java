/*
 * Supplies the activation result for ActivationObserver. On subscription it calls
 * FaceEngine.activeOnline with the activity and the fixed APPID and SDKKEY, then emits the
 * returned code as one onNext.
 */
package app.listener;

import com.arcsoft.face.FaceEngine;
import com.example.jy_ewm.WelcomeActivity;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

/**
 * 被观察者
 */
public class ActivationSubscriber implements ObservableOnSubscribe<Integer>{
    private static final String APPID = "YOUR_APP_ID";
    private static final String SDKKEY = "YOUR_SDK_KEY";

    public final WelcomeActivity activity;

    public ActivationSubscriber(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void subscribe(ObservableEmitter<Integer> emitter){
        new FaceEngine();
        int activeCode = FaceEngine.activeOnline(activity, APPID, SDKKEY);
        // The observer acts on this single value; no onComplete follows it.
        emitter.onNext(activeCode);
    }
}
