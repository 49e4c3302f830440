/*
 * Results build up through addFaceInfo until clearFaceInfo empties the list. Both methods call
 * postInvalidate, so they may run off the UI thread. Each draw walks a snapshot of the list, so
 * faces added during a draw appear on the next one.
 */
package com.jy.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.face.camera.FaceResult;

import com.arcsoft.face.LivenessInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 在预览上画人脸框：活体为绿色，否则红色
 */
public class FaceRectView extends View {
    // Written from the camera callback, read while drawing.
    List<FaceResult> faces = new CopyOnWriteArrayList<>();
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FaceRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
    }

    public void clearFaceInfo() {
        faces.clear();
        postInvalidate();
    }

    public void addFaceInfo(List<FaceResult> results) {
        faces.addAll(results);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (FaceResult face : faces) {
            // rect is taken as view coordinates, as FaceConverter.convertRect produces them.
            paint.setColor(face.liveness == LivenessInfo.ALIVE ? Color.GREEN : Color.RED);
            canvas.drawRect(face.rect, paint);
        }
    }
}
