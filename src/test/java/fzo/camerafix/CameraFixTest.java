/*
 * Checks the camerafix transformer on asr. Mouse's private static dx and dy are set by reflection,
 * then c is called and the helper's deltaX and deltaY are read back. After a call to a, the next
 * two reads must report 0,0 and the third the real movement. A hand-built asr with one Mouse.getDX
 * read and no grab must make the transformer throw.
 */
package fzo.camerafix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fzo.Host;

import java.lang.reflect.Field;

import org.junit.Test;
import org.lwjgl.input.Mouse;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class CameraFixTest {
    /** Stands in for the device: movement the mouse reports on the next read. */
    private static void move(int dx, int dy) throws Exception {
        for (String name : new String[] {"dx", "dy"}) {
            Field field = Mouse.class.getDeclaredField(name);
            field.setAccessible(true);
            // Sets both static fields in one pass, dx to dx and dy to dy.
            field.setInt(null, name.equals("dx") ? dx : dy);
        }
    }

    private static String read(Object helper) throws Exception {
        Host.call(helper, "c");
        return Host.get(helper, "deltaX") + "," + Host.get(helper, "deltaY");
    }

    @Test
    public void twoReadsAfterTheGrabAreDiscarded() throws Exception {
        Object helper = new Host().make("asr");
        move(3, 4);
        assertEquals("3,4", read(helper));
        Host.call(helper, "a");
        move(7, 8);
        // The first read after a must report nothing, even though 7,8 is pending.
        assertEquals("0,0", read(helper));
        move(1, 1);
        assertEquals("0,0", read(helper));
        move(5, -6);
        // The third read after a passes movement through again, including the negative dy.
        assertEquals("5,-6", read(helper));
    }

    @Test
    public void mouseHelperOfAnotherShapeFailsLoading() {
        // COMPUTE_MAXS fills in stack and local sizes, which is why visitMaxs gets zeros.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V1_6, Opcodes.ACC_PUBLIC, "asr", null, "java/lang/Object", null);
        MethodVisitor c = writer.visitMethod(Opcodes.ACC_PUBLIC, "c", "()V", null, null);
        // One getDX call with its result popped and no other Mouse call, so the message must count
        // zero grabs and one read.
        c.visitMethodInsn(Opcodes.INVOKESTATIC, "org/lwjgl/input/Mouse", "getDX", "()I", false);
        c.visitInsn(Opcodes.POP);
        c.visitInsn(Opcodes.RETURN);
        c.visitMaxs(0, 0);
        writer.visitEnd();
        try {
            // The transformer is called directly, so its exception reaches the test instead of the
            // class loader.
            new Transformer().transform("asr", writer.toByteArray());
            fail();
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().startsWith("Unexpected MouseHelper: grabs=0 reads=1"));
        }
    }
}
