/*
 * Draws a spinner of twelve dots placed evenly on a circle. Each dot keeps a fixed color while the
 * sizes in radii shift one position per frame, so the large dots appear to travel around the ring.
 * onDraw draws one frame and, while animating is true, bumps frameOffset and posts an invalidate
 * 100 ms later, which calls onDraw again. Setting animating to false ends the loop after the
 * current frame.
 */
package com.huawei.kassistant.customize.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;
import java.util.Collections;

/**
 * 加载视图
 */
public class LoadingView extends View {
    public Float[] radii = new Float[]{5f, 4f, 2.5f, 2.5f, 2.5f, 2.5f, 2.5f, 2.5f, 2.5f, 3f, 4f, 4.5f};

    public int[] colors = new int[]{0xFF666666, 0xFFA0A0A0, 0xFFC7C7C7, 0xFFC7C7C7, 0xFFD0D0D0, 0xFFD0D0D0,
            0xFFD0D0D0, 0xFFD0D0D0, 0xFFD0D0D0, 0xFFC6C6C6, 0xFF999999, 0xFF808080};

    public Paint paint;
    public float maxRadius;
    public int frameOffset;

    public volatile boolean animating;

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFF0000);
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < radii.length; i++) {
            // Converts each radius from dp to pixels, adding 0.5 to round; for example, 4 at
            // density 2 becomes 8.5.
            radii[i] = radii[i] * density + 0.5F;
        }
        maxRadius = Collections.max(Arrays.asList(radii));
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.translate(getWidth() * 0.5F, getWidth() * 0.5F);
        // Dot centers sit maxRadius inside the edge so the largest dot stays within the view;
        // onMeasure makes the view square, so the width serves for both axes.
        float distance = getWidth() * 0.5F - maxRadius;
        // 所有点均匀分布在360°圆上
        float angleStep = (float) Math.toRadians(360f / radii.length);
        for (int i = 0; i < radii.length; i++) {
            float x = (float) (distance * Math.cos((double) i * angleStep));
            float y = (float) (distance * Math.sin((double) i * angleStep));
            paint.setColor(colors[i]);
            // y is negated because canvas y grows downward. The radius index is (frameOffset + i)
            // mod 12, so with frameOffset 1, dot 0 takes radii[1].
            canvas.drawCircle(x, -y, radii[(frameOffset + i) % radii.length], paint);
        }
        if (animating) {
            frameOffset++;
            postDelayed(LoadingView.this::invalidate, 100L);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int modeW = MeasureSpec.getMode(widthMeasureSpec);
        int modeH = MeasureSpec.getMode(heightMeasureSpec);
        int sizeH = MeasureSpec.getSize(heightMeasureSpec);
        int sizeW = MeasureSpec.getSize(widthMeasureSpec);
        int size;
        if (modeW == MeasureSpec.EXACTLY && modeH == MeasureSpec.EXACTLY) {
            size = Math.min(sizeW, sizeH);
        } else if (modeW == MeasureSpec.EXACTLY) {
            size = sizeW;
        } else if (modeH == MeasureSpec.EXACTLY) {
            size = sizeH;
        } else {
            // With neither dimension exact, the view falls back to a 200 px square.
            size = 200;
        }
        int measureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        super.onMeasure(measureSpec, measureSpec);
    }
}
