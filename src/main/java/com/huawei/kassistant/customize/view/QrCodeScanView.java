/*
 * Draws a scanner viewfinder over the camera preview using ViewfinderView's framingRect, maskColor
 * and paint. Each onDraw darkens the area outside the frame, draws a scan-line bitmap that moves
 * down through the frame, and strokes four L-shaped corner marks in the laser color. The frame
 * area invalidates itself every 20 ms, so the line keeps moving while the view is shown.
 */
package com.huawei.kassistant.customize.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.huawei.kassistant.R;
import com.journeyapps.barcodescanner.ViewfinderView;

/**
 * 二维码扫描窗口
 */
public class QrCodeScanView extends ViewfinderView {
    /**
     * 扫描框«四角»样式.
     */
    public Path path = new Path();

    public int cornerWidth = getResources().getDimensionPixelOffset(R.dimen.scan_corner_width);

    public int cornerHeight = getResources().getDimensionPixelOffset(R.dimen.scan_corner_height);

    public int shadowHeight = getResources().getDimensionPixelOffset(R.dimen.scan_shadow_height);

    public Bitmap scanLineBitmap;

    public int scanLineOffset;

    public int laserColor;

    public QrCodeScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        laserColor = context.getColor(R.color.laser_scanner);
        scanLineBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_scan_line);
        paint.setStrokeWidth(cornerHeight);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // refreshSizes updates framingRect. While framingRect is null, nothing is drawn and no
        // redraw is scheduled.
        refreshSizes();
        if (framingRect == null) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(maskColor);
        // Four rectangles cover the areas above, left of, right of and below the frame, leaving
        // the frame itself uncovered.
        canvas.drawRect(0, 0, getWidth(), framingRect.top, paint);
        canvas.drawRect(0, framingRect.top, framingRect.left, framingRect.bottom, paint);
        canvas.drawRect(framingRect.right, framingRect.top, getWidth(), framingRect.bottom, paint);
        canvas.drawRect(0, framingRect.bottom, getWidth(), getHeight(), paint);
        scanLineOffset += 4;
        // The line moves 4 px per frame and wraps by subtracting the frame height; with a height
        // of 300, an offset of 298 becomes 302 and then 2.
        if (scanLineOffset > framingRect.height()) {
            scanLineOffset -= framingRect.height();
        }
        int left = framingRect.left + 1;
        int lineTop = framingRect.top + scanLineOffset - shadowHeight;
        // The bitmap spans shadowHeight and ends at the line position. Its top is clamped to the
        // frame so the shadow is not drawn above the frame near the start of a sweep.
        int top = Math.max(lineTop, framingRect.top);
        int right = framingRect.right - 1;
        int bottom = lineTop + shadowHeight;
        Rect src = new Rect(0, 0, scanLineBitmap.getWidth(), scanLineBitmap.getHeight());
        Rect dst = new Rect(left, top, right, bottom);
        canvas.drawBitmap(scanLineBitmap, src, dst, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(laserColor);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.MITER);
        // Corners are inset by half the stroke width, rounded up, so the stroke lies inside the
        // frame; a cornerHeight of 5 gives 3.
        int halfStrokeWidth = (cornerHeight + 1) / 2;
        int leftOffset = framingRect.left + halfStrokeWidth;
        int topOffset = framingRect.top + halfStrokeWidth;
        path.reset();
        path.moveTo(leftOffset + cornerWidth, topOffset);
        path.lineTo(leftOffset, topOffset);
        path.lineTo(leftOffset, topOffset + cornerWidth);
        canvas.drawPath(path, paint);
        path.reset();
        int rightOffset = framingRect.right - halfStrokeWidth;
        path.moveTo(rightOffset - cornerWidth, topOffset);
        path.lineTo(rightOffset, topOffset);
        path.lineTo(rightOffset, topOffset + cornerWidth);
        canvas.drawPath(path, paint);
        path.reset();
        int bottomOffset = framingRect.bottom - halfStrokeWidth;
        path.moveTo(leftOffset, bottomOffset - cornerWidth);
        path.lineTo(leftOffset, bottomOffset);
        path.lineTo(leftOffset + cornerWidth, bottomOffset);
        canvas.drawPath(path, paint);
        path.reset();
        path.moveTo(rightOffset - cornerWidth, bottomOffset);
        path.lineTo(rightOffset, bottomOffset);
        path.lineTo(rightOffset, bottomOffset - cornerWidth);
        canvas.drawPath(path, paint);
        // Only the frame region is redrawn, 20 ms later.
        postInvalidateDelayed(20L, framingRect.left, framingRect.top, framingRect.right, framingRect.bottom);
    }
}
