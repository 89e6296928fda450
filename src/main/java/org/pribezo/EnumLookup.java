package org.pribezo;

import com.google.common.collect.Maps;

import java.util.HashMap;

public class EnumLookup {
    /**
     * Slot by one-byte opcode value; unfilled slots stay null, and each value must lie within 0 to
     * 255.
     */
    private final Opcode[] byValue = new Opcode[256];
    private final HashMap<String, Opcode> byName = Maps.newHashMap();

    public EnumLookup(int opcodeApi) {
        for (Opcode op : Opcode.values()) {
            if (op.format.odexOnly) {
                continue;
            }

            if ((opcodeApi > op.maxApi() || opcodeApi < op.minApi())) {
                continue;
            }

            // Opcodes sharing a value overwrite earlier entries, so the last match in values()
            // order wins.
            byValue[op.value] = op;
            // Names are stored lowercased.
            byName.put(op.mnemonic.toLowerCase(), op);
        }
    }
}
