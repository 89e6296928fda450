package org.zalratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import de.ixlelia.privacyinspector.DexFiles;

import org.dex.util.DexFormatException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.pribezo.EnumLookup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DexBufferTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private File apk(String entryName, byte[] content) throws IOException {
        File file = folder.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(entryName));
            zip.write(content);
        }
        return file;
    }

    // Reads every type as AdDetector does: the count from the private field, then getType.
    private static List<String> types(DexBuffer dex) throws ReflectiveOperationException {
        Field count = DexBuffer.class.getDeclaredField("typeCount");
        count.setAccessible(true);
        List<String> types = new ArrayList<>();
        for (int i = 0; i < count.getInt(dex); i++) {
            types.add(dex.getType(i));
        }
        return types;
    }

    @Test
    public void readsTypeNamesOfApkInDexOrder() throws Exception {
        // two-, three-byte and surrogate pair forms of modified UTF-8
        String unicode = "Lde/gr\u00fc\u00dfe/Euro\u20ac\uD83D\uDE00;";
        // over 127 chars, so its uleb128 length takes two bytes
        String longName = "Lcom/" + "x".repeat(200) + ";";
        byte[] dex = DexFiles.dex(unicode, "Lcom/zeta/Ad;", longName, "Landroid/support/v4/Foo;");

        DexBuffer buffer = DexBuffer.fromApk(apk("classes.dex", dex), 13);

        assertEquals(Arrays.asList("Landroid/support/v4/Foo;", longName, "Lcom/zeta/Ad;", unicode), types(buffer));
        assertThrows(IndexOutOfBoundsException.class, () -> buffer.getType(4));
    }

    @Test
    public void readsUleb128AndLeavesOffsetOnOutOfRangeValue() {
        byte[] bytes = {
                0x05,
                (byte) 0x80, 0x01,
                (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x07,
                // a uleb128 with bit 31 set, and also the modified UTF-8 of "\u00e4\u00e4x"
                (byte) 0xC3, (byte) 0xA4, (byte) 0xC3, (byte) 0xA4, 0x78};
        Reader<ByteArrayReader> reader = new Reader<>(new ByteArrayReader(bytes), 0);

        assertEquals(5, reader.readUleb128());
        assertEquals(128, reader.readUleb128());
        assertEquals(Integer.MAX_VALUE, reader.readUleb128());
        assertThrows(DexFormatException.class, reader::readUleb128);
        assertEquals("\u00e4\u00e4x", reader.readString(3));
    }

    @Test
    public void brokenFilesThrow() throws Exception {
        EnumLookup opcodes = new EnumLookup(13);
        // header 0x70, one string id, one type id, then the string data: length byte, "Lcom...
        byte[] good = DexFiles.dex("Lcom/example/Foo;");

        byte[] badMagic = good.clone();
        badMagic[2] = 'y';
        assertThrows(DexFormatException.class, () -> new DexBuffer(opcodes, badMagic));
        assertThrows(DexFormatException.class, () -> new DexBuffer(opcodes, Arrays.copyOf(good, 0x40)));

        DexBuffer truncated = new DexBuffer(opcodes, Arrays.copyOf(good, 0x7A));
        assertThrows(DexFormatException.class, () -> truncated.getType(0));

        byte[] strayContinuation = good.clone();
        strayContinuation[0x7A] = (byte) 0x80;
        DexBuffer malformed = new DexBuffer(opcodes, strayContinuation);
        assertThrows(DexFormatException.class, () -> malformed.getType(0));

        assertThrows(IOException.class, () -> DexBuffer.fromApk(apk("classes2.dex", good), 13));
    }
}
