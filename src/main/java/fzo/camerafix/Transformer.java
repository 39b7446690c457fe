/*
 * Rewrites one class's bytecode at load time so its mouse handling goes through Hooks: a
 * Hooks.grabbed call is inserted after Mouse.setGrabbed in the no-argument method "a", and the
 * getDX and getDY reads in "c" are redirected to Hooks.deltaX and deltaY. Other classes' bytes
 * pass through unchanged.
 */
package fzo.camerafix;

import cpw.mods.fml.relauncher.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

public class Transformer implements Opcodes, IClassTransformer {
    public byte[] transform(String name, byte[] data) {
        // "asr" is the obfuscated MouseHelper class
        if (data == null || !name.equals("asr")) {
            return data;
        }

        ClassNode cn = new ClassNode();
        new ClassReader(data).accept(cn, 0);

        int grabs = 0, reads = 0;
        for (MethodNode mn : cn.methods) {
            if (!mn.desc.equals("()V")) {
                continue;
            }
            for (AbstractInsnNode i = mn.instructions.getFirst(); i != null; i = i.getNext()) {
                if (!(i instanceof MethodInsnNode)) {
                    continue;
                }
                MethodInsnNode m = (MethodInsnNode) i;
                if (!m.owner.equals("org/lwjgl/input/Mouse")) {
                    continue;
                }

                if (mn.name.equals("a") && m.name.equals("setGrabbed") && m.desc.equals("(Z)V")) {
                    // insert places the call after the setGrabbed instruction, so the discard
                    // countdown is armed once the grab state has changed.
                    mn.instructions.insert(i, new MethodInsnNode(INVOKESTATIC, "fzo/camerafix/Hooks", "grabbed", "()V"));
                    grabs++;
                } else if (mn.name.equals("c") && m.desc.equals("()I")
                        && (m.name.equals("getDX") || m.name.equals("getDY"))) {
                    // Only owner and name change; the "()I" descriptor and static invocation
                    // already match the Hooks methods.
                    m.owner = "fzo/camerafix/Hooks";
                    m.name = m.name.equals("getDX") ? "deltaX" : "deltaY";
                    reads++;
                }
            }
        }
        // Any count other than one insertion and two redirects means the class differs from what
        // is expected, so loading fails instead of running partly patched.
        if (grabs != 1 || reads != 2) {
            throw new IllegalStateException("Unexpected MouseHelper: grabs=" + grabs + " reads=" + reads);
        }

        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cn.accept(cw);
        System.out.println("[FZO Camera Fix r26] Mouse capture transition guarded");
        return cw.toByteArray();
    }
}
