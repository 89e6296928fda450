package org.dex.util;

/**
 * Decodes the modified UTF-8 of dex string data: U+0000 is written as C0 80 and a supplementary
 * character as two surrogates of three bytes each, so every char takes one to three bytes.
 */
public final class StringDecoder {
    private StringDecoder() {
    }

    /**
     * Reads exactly utf16Length chars starting at offset and stores the number of bytes they took
     * in bytesRead[0]. A malformed byte, including a raw 0, throws DexFormatException; so does a
     * length that cannot fit in the bytes left.
     */
    public static String decode(byte[] bytes, int offset, int utf16Length, int[] bytesRead) {
        // Each char takes at least one byte, so a larger length is corrupt and must not be
        // allocated.
        if (utf16Length < 0 || utf16Length > bytes.length - offset) {
            throw new DexFormatException("String of %d chars does not fit at offset 0x%x", utf16Length, offset);
        }

        char[] chars = new char[utf16Length];
        int p = offset;
        for (int i = 0; i < utf16Length; i++) {
            int first = bytes[p++] & 0xFF;
            if (first != 0 && first < 0x80) {
                chars[i] = (char) first;
            } else if ((first & 0xE0) == 0xC0) {
                int second = continuation(bytes, p++);
                chars[i] = (char) (((first & 0x1F) << 6) | second);
            } else if ((first & 0xF0) == 0xE0) {
                int second = continuation(bytes, p++);
                int third = continuation(bytes, p++);
                chars[i] = (char) (((first & 0x0F) << 12) | (second << 6) | third);
            } else {
                throw new DexFormatException("Malformed string byte 0x%02x at offset 0x%x", first, p - 1);
            }
        }

        bytesRead[0] = p - offset;
        return new String(chars);
    }

    // The low six bits of a 10xxxxxx byte; anything else is malformed.
    private static int continuation(byte[] bytes, int p) {
        if (p >= bytes.length || (bytes[p] & 0xC0) != 0x80) {
            throw new DexFormatException("Malformed string continuation at offset 0x%x", p);
        }
        return bytes[p] & 0x3F;
    }
}
