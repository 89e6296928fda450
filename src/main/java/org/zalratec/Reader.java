package org.zalratec;

import org.dex.util.DexFormatException;
import org.dex.util.StringDecoder;

public class Reader<T extends ByteArrayReader> {
    public final T source;
    private int offset;

    public Reader(T source, int offset) {
        this.source = source;
        this.offset = offset;
    }

    // unsigned LEB128: 7 bits per byte, the high bit marks that another byte follows
    private int readUleb128Impl(boolean valid5byte) {
        int p = offset;
        byte[] raw = source.bytes;
        int result = raw[p++] & 0xFF;

        if (result > 0x7F) {
            int currentByte = raw[p++] & 0xFF;
            result = (result & 0x7F) | ((currentByte & 0x7F) << 7);

            if (currentByte > 0x7F) {
                currentByte = raw[p++] & 0xFF;
                result |= (currentByte & 0x7F) << 14;

                if (currentByte > 0x7F) {
                    currentByte = raw[p++] & 0xFF;
                    result |= (currentByte & 0x7F) << 21;

                    if (currentByte > 0x7F) {
                        currentByte = raw[p++];
                        // A set high bit on the fifth byte would announce a sixth, which a 32-bit
                        // value cannot have.
                        if (currentByte < 0) {
                            throw new DexFormatException("Invalid uleb128 integer encountered at offset 0x%x", offset);
                        }

                        // The fifth byte supplies bits 28 to 31; bit 31 would make the result
                        // negative, so it is refused unless valid5byte is set.
                        if (((currentByte & 0x0F) > 0x7) && !valid5byte) {
                            throw new DexFormatException("Encountered valid uleb128 that is out of range at offset 0x%x", offset);
                        }

                        result |= (currentByte << 28);
                    }
                }
            }
        }

        // offset moves only after a complete read; a thrown format error leaves it unchanged.
        // Bytes 80 01 give 128 and advance two.
        offset = p;
        return result;
    }

    public int readUleb128() {
        // Passing false keeps results from this method non-negative.
        return readUleb128Impl(false);
    }

    public String readString(int size) {
        int[] sizes = new int[1];
        String result = StringDecoder.decode(source.bytes, offset, size, sizes);
        // Advances by the byte count the decoder reports in sizes[0].
        offset += sizes[0];
        return result;
    }
}
