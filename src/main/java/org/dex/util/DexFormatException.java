package org.dex.util;

/**
 * A dex file that breaks the format; unchecked, so readers need not declare it.
 */
public class DexFormatException extends RuntimeException {
    public DexFormatException(String format, Object... args) {
        super(String.format(format, args));
    }
}
