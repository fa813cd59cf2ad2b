package app.graphics.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;

/**
 * Draws nothing and drops both alpha and color filter, so no setter ever changes what is rendered.
 */
public class DefaultDrawable extends BaseDrawable {

    /**
     * 空实现
     */
    @Override
    public void draw(Canvas canvas) {
    }

    /**
     * 空实现
     */
    @Override
    public void setAlpha(int alpha) {
    }

    /**
     * 空实现
     */
    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    /**
     * 返回透明
     */
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }
}
