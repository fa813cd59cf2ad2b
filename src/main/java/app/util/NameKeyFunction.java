/*
 * Sort key for BY_NAME: the entity's name lowercased with Locale.ENGLISH, so the order ignores
 * case and does not change with the device language.
 */
package app.util;

import model.file.FileEntity;

import java.util.Locale;
import java.util.function.Function;

/**
 * NameKeyFunction
 *
 */
public final class NameKeyFunction implements Function {
    public static final NameKeyFunction instance;

    @Override
    public final Object apply(Object object) {
        final FileEntity entity = (FileEntity) object;
        return entity.name.toLowerCase(Locale.ENGLISH);
    }

    static {
        instance = new NameKeyFunction();
    }

    public NameKeyFunction() {
    }
}
