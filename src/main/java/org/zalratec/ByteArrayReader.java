package org.zalratec;

import org.dex.util.DexFormatException;

public class ByteArrayReader {
    final byte[] bytes;

    public ByteArrayReader(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Reads four bytes little-endian: bytes 01 00 00 00 give 1. Fewer than four bytes left throws
     * an index exception.
     */
    public int readUint(int offset) {
        byte[] raw = bytes;
        int result = raw[offset] & 0xFF;
        result |= (raw[offset + 1] & 0xFF) << 8;
        result |= (raw[offset + 2] & 0xFF) << 16;
        result |= (raw[offset + 3]) << 24;

        // Values of 2^31 or more do not fit a non-negative int and are rejected.
        if (result < 0) {
            throw new DexFormatException("Encountered small uint that is out of range at offset 0x%x", offset);
        }

        return result;
    }

    public int readInt(int offset) {
        byte[] raw = bytes;
        int result = raw[offset] & 0xFF;
        result |= (raw[offset + 1] & 0xFF) << 8;
        result |= (raw[offset + 2] & 0xFF) << 16;
        result |= (raw[offset + 3]) << 24;
        return result;
    }
}
