package org.zalratec;

import com.google.common.io.ByteStreams;

import org.dex.util.DexFormatException;
import org.pribezo.EnumLookup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A whole dex file in memory. The constructor checks the header; getType reads the type
 * descriptors, e.g. "Lcom/example/Foo;", through the header's string and type tables.
 */
public class DexBuffer extends ByteArrayReader {
    private static final int HEADER_SIZE = 0x70;

    private final EnumLookup opcodes;
    private final int stringCount;
    private final int stringIdsOffset;
    // AdDetector reads this field by reflection, so keep its name.
    private final int typeCount;
    private final int typeIdsOffset;

    public DexBuffer(EnumLookup opcodes, byte[] bytes) {
        super(bytes);
        this.opcodes = opcodes;

        if (bytes.length < HEADER_SIZE) {
            throw new DexFormatException("Dex file of %d bytes is shorter than its header", bytes.length);
        }
        // Only "dex\n" is checked; the version digits that follow vary.
        if (bytes[0] != 'd' || bytes[1] != 'e' || bytes[2] != 'x' || bytes[3] != '\n') {
            throw new DexFormatException("Bad dex magic %02x %02x %02x %02x", bytes[0], bytes[1], bytes[2], bytes[3]);
        }

        stringCount = readUint(0x38);
        stringIdsOffset = readUint(0x3C);
        typeCount = readUint(0x40);
        typeIdsOffset = readUint(0x44);

        // Both tables hold four bytes an entry and must lie inside the file.
        if (stringIdsOffset + 4L * stringCount > bytes.length || typeIdsOffset + 4L * typeCount > bytes.length) {
            throw new DexFormatException("String or type table runs past the end of the %d byte file", bytes.length);
        }
    }

    /**
     * Reads classes.dex out of an APK; an APK without one throws an IOException.
     */
    public static DexBuffer fromApk(File apkFile, int api) throws IOException {
        try (ZipFile zip = new ZipFile(apkFile)) {
            ZipEntry entry = zip.getEntry("classes.dex");
            if (entry == null) {
                throw new IOException("No classes.dex in " + apkFile);
            }
            try (InputStream in = zip.getInputStream(entry)) {
                return new DexBuffer(new EnumLookup(api), ByteStreams.toByteArray(in));
            }
        }
    }

    /**
     * The descriptor of type index, 0 to typeCount - 1; other indexes throw.
     */
    public String getType(int index) {
        if (index < 0 || index >= typeCount) {
            throw new IndexOutOfBoundsException("Type index " + index + " of " + typeCount);
        }
        int stringIndex = readUint(typeIdsOffset + 4 * index);
        if (stringIndex >= stringCount) {
            throw new DexFormatException("Type %d names string %d of %d", index, stringIndex, stringCount);
        }

        // string_data_item: uleb128 length in UTF-16 units, then the modified UTF-8 bytes
        ElementReader reader = new ElementReader(this, readUint(stringIdsOffset + 4 * stringIndex));
        int length = reader.readUleb128();
        return reader.readString(length);
    }
}
