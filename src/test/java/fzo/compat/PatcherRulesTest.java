/*
 * Checks the byte-level patch rules. FZOTransformer throws when its patch count doesn't match.
 * MethodPatcher compares bytes before writing. ClassPatcher parses the constant pool and rewrites
 * integer constants. Class files come from Host or are built with ASM, so each case holds exactly
 * the constants under test.
 */
package fzo.compat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import fzo.Host;

import org.junit.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class PatcherRulesTest {
    @Test(expected = RuntimeException.class)
    public void countOtherThanExpectedThrows() throws Exception {
        // The bytes of one class are fed under another class's name, so the patch count for that
        // name cannot match and transform must throw.
        new FZOTransformer().transform("gravisuite.ItemUltimateLappack", new Host().bytes("gravisuite.ItemVajra"));
    }

    @Test
    public void byteMismatchThrowsAndLeavesTheArrayUntouched() throws Exception {
        byte[] helmet = new Host().bytes("advsolar.ItemAdvSolarHelmet");
        byte[] copy = helmet.clone();
        try {
            // At offset 120 the first expected byte, 3, meets the 54 actually there.
            MethodPatcher.patchMethodBytesAt(helmet, "onArmorTickUpdate", 120, new int[] {0x03, 0x36, 0x06}, new int[] {0xA7, 0, 0x5E});
            fail();
        } catch (RuntimeException expected) {
            assertEquals("Byte mismatch in onArmorTickUpdate at 120: expected 3, got 54", expected.getMessage());
        }
        // An array identical to its earlier copy shows the mismatch was found before any byte was
        // written.
        assertArrayEquals(copy, helmet);
    }

    @Test
    public void poolWithLongAndDoubleEntriesParses() {
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V1_6, Opcodes.ACC_PUBLIC, "Pool", null, "java/lang/Object", null);
        MethodVisitor m = writer.visitMethod(Opcodes.ACC_STATIC, "m", "()V", null, null);
        // Long and double entries each take two constant pool slots, so a parser that counted them
        // as one would misplace the integer entry that follows.
        m.visitLdcInsn(Long.valueOf(1234567890123L));
        m.visitLdcInsn(Double.valueOf(2.5));
        m.visitLdcInsn(Integer.valueOf(10000000));
        m.visitInsn(Opcodes.POP);
        m.visitInsn(Opcodes.POP2);
        m.visitInsn(Opcodes.POP2);
        m.visitInsn(Opcodes.RETURN);
        m.visitMaxs(0, 0);
        writer.visitEnd();
        // 10000000 is too large for sipush, so it is loaded from the pool, and exactly one such
        // entry is found and rewritten.
        assertEquals(1, ClassPatcher.replaceIntegerConstant(writer.toByteArray(), 10000000, 8000000));
    }

    @Test
    public void negativeSipushFieldAssignmentIsPatched() {
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V1_6, Opcodes.ACC_PUBLIC, "Field", null, "java/lang/Object", null);
        writer.visitField(Opcodes.ACC_STATIC, "cost", "I", null, null).visitEnd();
        MethodVisitor m = writer.visitMethod(Opcodes.ACC_STATIC, "<clinit>", "()V", null, null);
        // -200 fits in sipush's range of -32768 to 32767, so the value lives in the code bytes
        // rather than in the pool.
        m.visitIntInsn(Opcodes.SIPUSH, -200);
        m.visitFieldInsn(Opcodes.PUTSTATIC, "Field", "cost", "I");
        m.visitInsn(Opcodes.RETURN);
        m.visitMaxs(0, 0);
        writer.visitEnd();
        byte[] b = writer.toByteArray();
        assertEquals(1, ClassPatcher.patchFieldAssignedInt(b, "Field", "cost", -200, -300, true));
        // The reverse patch finds -300, which shows the first call wrote into b itself.
        assertEquals(1, ClassPatcher.patchFieldAssignedInt(b, "Field", "cost", -300, -200, true));
    }

    @Test
    public void unknownPoolTagIsRefused() {
        // The magic, then minor version 0 and major version 50, then a pool count of 2 meaning one
        // entry, and at index 1 the tag 99, which is not a pool tag.
        byte[] bytes = {(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE, 0, 0, 0, 50, 0, 2, 99, 0, 0};
        try {
            ClassPatcher.parseCP(bytes);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("unsupported cp tag 99 at 1", expected.getMessage());
        }
    }
}
