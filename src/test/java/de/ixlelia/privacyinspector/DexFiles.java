/*
 * Writes the smallest dex file from which a reader can take strings: a 0x70-byte header, a
 * string_ids table, a type_ids table whose entry i names string i, the string data, and a
 * map_list, with the file size, the section offsets and the Adler-32 checksum filled in. Every
 * offset follows from the string count and is worked out before anything is written, so the header
 * can be filled in one pass.
 */
package de.ixlelia.privacyinspector;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.zip.Adler32;

/**
 * Test data: minimal dex files.
 */
public final class DexFiles {
    private DexFiles() {
    }

    /**
     * A classes.dex (version 035) whose string and type tables hold one or more type descriptors,
     * e.g. "Lcom/example/Foo;", sorted and without duplicates; no classes. The SHA-1 signature
     * stays 0.
     */
    public static byte[] dex(String... typeDescriptors) {
        // String.compareTo orders by UTF-16 units, the order dex requires for its strings.
        String[] strings = new TreeSet<>(Arrays.asList(typeDescriptors)).toArray(new String[0]);
        int count = strings.length;
        // With two strings, the string ids sit at 0x70 to 0x77, the type ids at 0x78 to 0x7F, and
        // the data begins at 0x80.
        int typeIdsOffset = 0x70 + 4 * count;
        int dataOffset = typeIdsOffset + 4 * count;

        // string_data_item: uleb128 UTF-16 length, modified UTF-8 (as writeUTF writes it), 0
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteBuffer ids = ByteBuffer.allocate(8 * count).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < count; i++) {
            // Each string id points at where that string's data will begin; type id i names string
            // i, so the sorted order also sorts the types.
            ids.putInt(4 * i, dataOffset + data.size()).putInt(4 * (count + i), i);
            int length = strings[i].length();
            // uleb128 takes 7 bits per byte, low bits first, with the high bit set while more
            // follow: a length of 200 is written as 0xC8, 0x01.
            for (; length > 0x7F; length >>>= 7) {
                data.write((length & 0x7F) | 0x80);
            }
            data.write(length);
            ByteArrayOutputStream utf = new ByteArrayOutputStream();
            try {
                new DataOutputStream(utf).writeUTF(strings[i]);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // Skips the two-byte length that writeUTF puts in front of the bytes.
            data.write(utf.toByteArray(), 2, utf.size() - 2);
            data.write(0);
        }
        // The map_list has to start on a 4-byte boundary.
        while (data.size() % 4 != 0) {
            data.write(0);
        }
        int mapOffset = dataOffset + data.size();
        // The map is a 4-byte count followed by five 12-byte entries.
        int fileSize = mapOffset + 4 + 5 * 12;

        ByteBuffer dex = ByteBuffer.allocate(fileSize).order(ByteOrder.LITTLE_ENDIAN);
        dex.put("dex\n035\0".getBytes(StandardCharsets.US_ASCII)).position(0x20);
        // From 0x20: file size, header size 0x70, the endian field, two zero link fields, then the
        // map offset.
        dex.putInt(fileSize).putInt(0x70).putInt(0x12345678).putInt(0).putInt(0).putInt(mapOffset);
        // Next come the string and type id counts and offsets; the proto, field, method and class
        // tables stay zero, and position jumps to data_size at 0x68.
        dex.putInt(count).putInt(0x70).putInt(count).putInt(typeIdsOffset).position(0x68);
        // The data section runs from dataOffset to the end of the file, so it also covers the map.
        dex.putInt(fileSize - dataOffset).putInt(dataOffset).put(ids.array()).put(data.toByteArray());
        // map_list: header, string ids, type ids, string data, then the map itself
        int[][] map = {{0x0000, 1, 0}, {0x0001, count, 0x70}, {0x0002, count, typeIdsOffset},
                {0x2002, count, dataOffset}, {0x1000, 1, mapOffset}};
        dex.putInt(map.length);
        for (int[] item : map) {
            dex.putShort((short) item[0]).putShort((short) 0).putInt(item[1]).putInt(item[2]);
        }

        // checksum: Adler-32 of everything after the magic and the checksum itself
        Adler32 adler = new Adler32();
        // The first 12 bytes, the 8-byte magic and the 4-byte checksum, are left out of the sum.
        adler.update(dex.array(), 12, fileSize - 12);
        return dex.putInt(8, (int) adler.getValue()).array();
    }
}
