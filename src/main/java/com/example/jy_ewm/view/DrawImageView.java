/*
 * An overlay view that strokes one rectangle and, when asked, draws a centred caption above it.
 * The setters only store state, and only setRect and setColor request a redraw, so changes to
 * text, size and flag show at the next redraw.
 */
package com.example.jy_ewm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * 叠加层：按颜色画出方框，flag为真时在框上方居中写提示文字
 */
public class DrawImageView extends View {
    Rect rect;
    int color = Color.YELLOW;
    int textSize;
    String text;
    boolean flag;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DrawImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRect(Rect rect) {
        this.rect = rect;
        // postInvalidate may be called from any thread, so a camera callback can move the box
        // directly.
        postInvalidate();
    }

    public void setColor(int color) {
        this.color = color;
        postInvalidate();
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn until a rectangle is set.
        if (rect == null) {
            return;
        }
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
        canvas.drawRect(rect, paint);
        // The caption's baseline sits 10 px above the box's top edge, centred on the box; textSize
        // stays 0 until it is set.
        if (flag && text != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(text, rect.centerX(), rect.top - 10, paint);
        }
    }
}
