/*
 * Draws an ImageSpan's drawable centered on the text's vertical middle rather than sitting on the
 * baseline.
 */
package ui.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * 图片在文本行中垂直居中显示
 */
public class CenteredImageSpan extends ImageSpan {
    public CenteredImageSpan(Drawable b) {
        super(b);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text,
                     int start, int end, float x,
                     int top, int y, int bottom, Paint paint) {
        Drawable d = getDrawable();
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // Midpoint of ascent and descent around baseline y, minus half the drawable height. For
        // example, y=100, ascent=-40, descent=10 and height 30 give 85-15=70, so the image spans
        // 70 to 100.
        int transY = ((y + fm.descent + y + fm.ascent) / 2
                - d.getBounds().bottom / 2);

        canvas.save();
        canvas.translate(x, transY);
        d.draw(canvas);
        canvas.restore();
    }
}
