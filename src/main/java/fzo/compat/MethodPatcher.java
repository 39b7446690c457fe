/*
 * Patches raw bytes inside one method's bytecode in a class file held in a byte array, without a
 * bytecode library. findCodeStart starts after the constant pool parsed by ClassPatcher and walks
 * the class-file layout (header, interfaces, fields, methods) to the named method's Code
 * attribute. patchMethodBytesAt then checks the expected bytes at an offset into that code and
 * overwrites them in place.
 */
package fzo.compat;

final class MethodPatcher {
    private MethodPatcher() {
    }

    /**
     * Each attribute is a two-byte name index, a four-byte length and that many bytes, so each one
     * advances pos by 6 plus its length; the result is the position just past the last attribute.
     */
    private static int skipAttributes(byte[] bytes, int pos, int count) {
        for (int index = 0; index < count; index++) {
            pos += 2;
            pos += 4 + ClassPatcher.i4(bytes, pos);
        }
        return pos;
    }

    private static int findCodeStart(byte[] bytes, String name, String desc) {
        ClassPatcher.CP constantPool = ClassPatcher.parseCP(bytes);
        // The 6 skips the three two-byte header items that follow the constant pool (access flags,
        // this class, super class); the next line skips the interface count plus two bytes per
        // interface.
        int pos = constantPool.end + 6;

        pos += 2 + ClassPatcher.u2(bytes, pos) * 2;
        int fieldCount = ClassPatcher.u2(bytes, pos);
        pos += 2;

        for (int ignored = 0; ignored < fieldCount; ignored++) {
            // Skips the field's three two-byte items that come before its attribute count.
            pos += 6;
            int attributeCount = ClassPatcher.u2(bytes, pos);
            pos += 2;
            pos = skipAttributes(bytes, pos, attributeCount);
        }

        int methodCount = ClassPatcher.u2(bytes, pos);
        pos += 2;
        for (int ignored = 0; ignored < methodCount; ignored++) {
            pos += 2;
            int nameIndex = ClassPatcher.u2(bytes, pos);
            pos += 2;
            int descIndex = ClassPatcher.u2(bytes, pos);
            pos += 2;
            int attributeCount = ClassPatcher.u2(bytes, pos);
            pos += 2;

            String currentName = ClassPatcher.utf(constantPool, nameIndex);
            String currentDesc = ClassPatcher.utf(constantPool, descIndex);

            for (int attributeIndex = 0; attributeIndex < attributeCount; attributeIndex++) {
                int attributeNameIndex = ClassPatcher.u2(bytes, pos);
                pos += 2;
                int length = ClassPatcher.i4(bytes, pos);
                String attributeName = ClassPatcher.utf(constantPool, attributeNameIndex);
                pos += 4;
                int attributeStart = pos;

                // A null desc matches any descriptor, so the first method in class order with that
                // name wins.
                if (name.equals(currentName)
                        && (desc == null || desc.equals(currentDesc))
                        && "Code".equals(attributeName)) {
                    // Code attribute data begins with max stack (2 bytes), max locals (2) and code
                    // length (4), so +8 is the first opcode byte; offsets in patchMethodBytesAt
                    // count from there.
                    return attributeStart + 8;
                }
                pos += length;
            }
        }

        return -1;
    }

    static int patchMethodBytesAt(byte[] bytes, String name, int offset, int[] expected, int[] replacement) {
        return patchMethodBytesAt(bytes, name, null, offset, expected, replacement);
    }

    static int patchMethodBytesAt(byte[] bytes, String name, String desc, int offset, int[] expected, int[] replacement) {
        if (expected.length != replacement.length) {
            throw new IllegalArgumentException("length mismatch");
        }

        int codeStart = findCodeStart(bytes, name, desc);
        if (codeStart < 0) {
            // A missing method yields 0, while a present method with the wrong bytes throws
            // instead.
            return 0;
        }
        int absolute = codeStart + offset;

        // Every expected byte is checked before any is written, so a mismatch throws with the
        // array unchanged; for example, offset 5 with expected {0x10} fails unless the sixth code
        // byte is 0x10.
        for (int index = 0; index < expected.length; index++) {
            int actual = bytes[absolute + index] & 0xFF;
            if (actual != expected[index]) {
                throw new RuntimeException("Byte mismatch in " + name
                        + (desc == null ? "" : desc)
                        + " at " + (offset + index) + ": expected " + expected[index] + ", got " + actual);
            }
        }

        for (int index = 0; index < replacement.length; index++) {
            // The cast keeps only the low eight bits of each replacement value.
            bytes[absolute + index] = (byte) replacement[index];
        }
        return 1;
    }
}
