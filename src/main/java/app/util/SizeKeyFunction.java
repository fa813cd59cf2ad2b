package app.util;

import model.file.FileEntity;

import java.util.function.ToLongFunction;

/**
 * SizeKeyFunction
 *
 */
public final class SizeKeyFunction implements ToLongFunction {
    public static final SizeKeyFunction instance;

    /**
     * Sort key is size. It is used by BY_SIZE, which comparatorFor reverses so that larger
     * files come first.
     */
    @Override
    public final long applyAsLong(Object object) {
        return ((FileEntity) object).size;
    }

    static {
        instance = new SizeKeyFunction();
    }

    public SizeKeyFunction() {
    }
}
