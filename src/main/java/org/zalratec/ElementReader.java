package org.zalratec;

/**
 * Reader fixed to DexBuffer, which must therefore extend ByteArrayReader.
 */
public class ElementReader extends Reader<DexBuffer> {
    public ElementReader(DexBuffer source, int offset) {
        super(source, offset);
    }
}
