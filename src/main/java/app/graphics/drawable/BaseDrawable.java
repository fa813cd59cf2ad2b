package app.graphics.drawable;

import android.graphics.drawable.Drawable;

/**
 * Adds nothing to Drawable; subclasses must still implement draw, setAlpha, setColorFilter and
 * getOpacity.
 */
public abstract class BaseDrawable extends Drawable {
}
