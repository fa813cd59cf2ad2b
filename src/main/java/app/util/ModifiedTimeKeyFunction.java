package app.util;

import model.file.FileEntity;

import java.util.function.ToLongFunction;

/**
 * ModifiedTimeKeyFunction
 */
public final class ModifiedTimeKeyFunction implements ToLongFunction {
    public static final ModifiedTimeKeyFunction instance;

    /**
     * Sort key is lastModifiedTime. It is used by BY_MODIFIED_TIME, which comparatorFor reverses so that
     * newer files come first.
     */
    @Override
    public final long applyAsLong(Object object) {
        return ((FileEntity) object).lastModifiedTime;
    }

    static {
        instance = new ModifiedTimeKeyFunction();
    }

    public ModifiedTimeKeyFunction() {
    }
}
