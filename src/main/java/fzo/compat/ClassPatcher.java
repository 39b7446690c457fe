/*
 * Patches compiled class files in place at the raw byte level, with no bytecode library. parseCP
 * walks the constant pool, recording each entry's tag, offset and referenced indices and where the
 * pool ends. The replace and patch methods then either rewrite Integer entries in the pool or scan
 * the bytes after the pool for sipush, bipush and iconst patterns and overwrite them. Every edit
 * keeps lengths unchanged, so no offsets need recomputing, and each method returns the number of
 * sites changed for the caller to check.
 */
package fzo.compat;

import java.io.UnsupportedEncodingException;

final class ClassPatcher {
    private ClassPatcher() {
    }

    /**
     * These readers and writers are big-endian, as the class file format requires; u2 and i4 read
     * unsigned and signed values.
     */
    static int u1(byte[] b, int p) {
        return b[p] & 255;
    }

    static int u2(byte[] b, int p) {
        return ((b[p] & 255) << 8) | (b[p + 1] & 255);
    }

    static int i4(byte[] b, int p) {
        return ((b[p] & 255) << 24) | ((b[p + 1] & 255) << 16) | ((b[p + 2] & 255) << 8) | (b[p + 3] & 255);
    }

    static void put2(byte[] b, int p, int v) {
        b[p] = (byte) (v >>> 8);
        b[p + 1] = (byte) v;
    }

    static void put4(byte[] b, int p, int v) {
        b[p] = (byte) (v >>> 24);
        b[p + 1] = (byte) (v >>> 16);
        b[p + 2] = (byte) (v >>> 8);
        b[p + 3] = (byte) v;
    }

    static CP parseCP(byte[] b) {
        // Ten bytes cover the magic number, both version fields and the pool count.
        if (b == null || b.length < 10 || i4(b, 0) != 0xCAFEBABE) {
            throw new IllegalArgumentException("not a class");
        }
        CP cp = new CP();
        // count is one more than the number of entries: valid indices run from 1 to count - 1, and
        // slot 0 stays unused.
        cp.count = u2(b, 8);
        cp.tag = new int[cp.count];
        cp.off = new int[cp.count];
        cp.first = new int[cp.count];
        cp.second = new int[cp.count];
        cp.utf = new String[cp.count];
        int p = 10;
        for (int i = 1; i < cp.count; i++) {
            cp.tag[i] = u1(b, p);
            // off holds the position of the tag byte, so an entry's value bytes start at off + 1.
            cp.off[i] = p++;
            switch (cp.tag[i]) {
                case 1: {
                    int n = u2(b, p);
                    p += 2;
                    try {
                        // The bytes are decoded as standard UTF-8, which agrees with the class
                        // file's modified UTF-8 for plain ASCII names and descriptors.
                        cp.utf[i] = new String(b, p, n, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                    p += n;
                    break;
                }
                case 7:
                case 8:
                case 16:
                    cp.first[i] = u2(b, p);
                    p += 2;
                    break;
                case 3:
                case 4:
                    p += 4;
                    break;
                case 5:
                case 6:
                    p += 8;
                    // Long and double entries take two pool slots, so the index skips the next
                    // one.
                    i++;
                    break;
                case 9:
                case 10:
                case 11:
                case 12:
                case 18:
                    cp.first[i] = u2(b, p);
                    cp.second[i] = u2(b, p + 2);
                    p += 4;
                    break;
                // A method handle is a one-byte kind followed by a two-byte reference index.
                case 15:
                    cp.first[i] = u1(b, p);
                    cp.second[i] = u2(b, p + 1);
                    p += 3;
                    break;
                // Any tag not handled here aborts parsing, so every patch method throws on such a
                // class.
                default:
                    throw new IllegalArgumentException("unsupported cp tag " + cp.tag[i] + " at " + i);
            }
        }
        // end is the first byte after the pool, and the bytecode scans start from here.
        cp.end = p;
        return cp;
    }

    static String utf(CP cp, int i) {
        return (i > 0 && i < cp.count) ? cp.utf[i] : null;
    }

    static String className(CP cp, int i) {
        return (i > 0 && i < cp.count && cp.tag[i] == 7) ? utf(cp, cp.first[i]) : null;
    }

    /**
     * Returns the first Fieldref whose class, name and descriptor all match, or -1; entries whose
     * NameAndType index is malformed are skipped.
     */
    static int findFieldRef(CP cp, String owner, String name, String desc) {
        for (int i = 1; i < cp.count; i++) {
            if (cp.tag[i] != 9) {
                continue;
            }
            String o = className(cp, cp.first[i]);
            int nt = cp.second[i];
            if (nt <= 0 || nt >= cp.count || cp.tag[nt] != 12) {
                continue;
            }
            String n = utf(cp, cp.first[nt]);
            String d = utf(cp, cp.second[nt]);
            if (owner.equals(o) && name.equals(n) && desc.equals(d)) {
                return i;
            }
        }
        return -1;
    }

    static int replaceIntegerConstant(byte[] b, int oldValue, int newValue) {
        CP cp = parseCP(b);
        int changed = 0;
        for (int i = 1; i < cp.count; i++) {
            // An Integer entry's value sits at off + 1. Every matching entry is rewritten, so all
            // ldc uses of that value change; for example 1_000_000 becomes 1_500_000.
            if (cp.tag[i] == 3 && i4(b, cp.off[i] + 1) == oldValue) {
                put4(b, cp.off[i] + 1, newValue);
                changed++;
            }
        }
        return changed;
    }

    /**
     * Rewrites the operand of every sipush after the constant pool whose value equals oldValue.
     */
    static int replaceSipushConstant(byte[] b, int oldValue, int newValue) {
        if (newValue < Short.MIN_VALUE || newValue > Short.MAX_VALUE) {
            throw new IllegalArgumentException("new sipush out of range");
        }
        CP cp = parseCP(b);
        int changed = 0;
        // The short cast reads the operand as signed, so an oldValue of -1 matches 0xFFFF; after a
        // hit, p skips the two operand bytes.
        for (int p = cp.end; p < b.length - 2; p++) {
            if (u1(b, p) == 0x11 && (short) u2(b, p + 1) == oldValue) {
                put2(b, p + 1, newValue & 0xffff);
                changed++;
                p += 2;
            }
        }
        return changed;
    }

    /**
     * Changes a constant only where its push is directly followed by a put into the given int
     * field, in sipush, bipush or iconst form. A matching site whose newValue does not fit that
     * same form is left unchanged and not counted.
     */
    static int patchFieldAssignedInt(byte[] b, String owner, String name, int oldValue, int newValue, boolean isStatic) {
        CP cp = parseCP(b);
        int fr = findFieldRef(cp, owner, name, "I");
        if (fr < 0) {
            return 0;
        }
        int changed = 0;
        int putOp = isStatic ? 0xB3 : 0xB5; // putstatic / putfield
        for (int p = cp.end; p < b.length - 6; p++) {
            int op = u1(b, p);
            // sipush oldValue ; putfield/putstatic field
            if (op == 0x11
                    && u1(b, p + 3) == putOp
                    && u2(b, p + 4) == fr) {
                if ((short) u2(b, p + 1) == oldValue && newValue >= Short.MIN_VALUE && newValue <= Short.MAX_VALUE) {
                    put2(b, p + 1, newValue & 0xffff);
                    changed++;
                }
                continue;
            }
            // bipush oldValue ; putfield/putstatic field
            if (op == 0x10
                    && u1(b, p + 2) == putOp
                    && u2(b, p + 3) == fr) {
                // b[p + 1] is a signed byte, so bipush values from -128 to 127 compare directly
                // with oldValue.
                if (b[p + 1] == oldValue && newValue >= Byte.MIN_VALUE && newValue <= Byte.MAX_VALUE) {
                    b[p + 1] = (byte) newValue;
                    changed++;
                }
                continue;
            }
            // iconst_m1..5 ; putfield/putstatic field
            if (op >= 2 && op <= 8
                    && u1(b, p + 1) == putOp
                    && u2(b, p + 2) == fr
                    && (op - 3) == oldValue
                    && newValue >= -1 && newValue <= 5) {
                // iconst_m1 to iconst_5 are opcodes 2 to 8, so value = opcode - 3; for example
                // boostMultiplier 3 to 1 turns iconst_3 (6) into iconst_1 (4).
                b[p] = (byte) (newValue + 3);
                changed++;
            }
        }
        return changed;
    }

    /**
     * Each array is indexed by pool index; first and second hold the entry's referenced indices or
     * handle kind.
     */
    static final class CP {
        int count;
        int end;
        int[] tag;
        int[] off;
        int[] first;
        int[] second;
        String[] utf;
    }
}
