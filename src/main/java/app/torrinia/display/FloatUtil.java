/*
 * Treats any float within 1e-4 of -1 as unset, e.g. -0.99995f but not -0.999f.
 */
package app.torrinia.display;

public interface FloatUtil {
    static boolean isUnset(float f) {
        return Math.abs(f - -1.0f) <= 1.0E-4f;
    }
}
