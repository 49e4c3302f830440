/*
 * Measures to whatever size the parent offers and ignores the video's proportions, so the picture
 * can stretch; under an unspecified measure spec that side becomes 0.
 */
package com.example.jy_ewm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * 铺满父布局的VideoView，不按视频比例缩小
 */
public class FullVideoView extends VideoView {
    public FullVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }
}
