/*
 * Transforms class bytes: every class first goes through RemainingPatch.apply, and only
 * gravisuite.ItemAdvDDrill is then reworked with the ASM tree API. Each FRETURN in its two speed
 * methods is routed through DrillModes.speed. Each IRETURN in its destroy method first calls
 * DrillModes.afterBlock. New right-click and tooltip methods forwarding to DrillModes are also
 * added. Counts of patched sites are checked so a changed layout aborts instead of being
 * half-patched, and the output passes AnchorPatch.verify before it is returned.
 */
package fzo.remaining;

import fzo.rail.AnchorPatch;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class DrillPatch implements Opcodes {
    /**
     * Internal name of the class whose static hooks the injected bytecode calls.
     */
    private static final String HOOK = "fzo/remaining/DrillModes";

    public static byte[] apply(String name, byte[] bytes) throws Exception {
        byte[] classfile = RemainingPatch.apply(name, bytes);
        if (!name.equals("gravisuite.ItemAdvDDrill")) return classfile;
        ClassNode klass = new ClassNode();
        new ClassReader(classfile).accept(klass, 0);
        int speed = 0, area = 0;
        for (MethodNode method : klass.methods) {
            // The class must not already declare the right-click signature, because the method
            // added below would duplicate it.
            if (method.desc.equals("(Lur;Lyc;Lqx;)Lur;")) throw new IllegalStateException("Unexpected existing drill right-click");
            if (method.name.equals("a") && method.desc.equals("(Lur;Lamq;)F") || method.name.equals("getStrVsBlock") && method.desc.equals("(Lur;Lamq;I)F")) {
                // Pushing local 1 leaves the returned float beneath the stack argument, matching
                // speed(float, Object), whose result becomes the new return value.
                for (AbstractInsnNode node : method.instructions.toArray()) if (node.getOpcode() == FRETURN) {
                    InsnList before = new InsnList();
                    before.add(new VarInsnNode(ALOAD, 1));
                    before.add(new MethodInsnNode(INVOKESTATIC, HOOK, "speed", "(FLjava/lang/Object;)F"));
                    method.instructions.insertBefore(node, before);
                    speed++;
                }
            }
            if (method.name.equals("a") && method.desc.equals("(Lur;Lyc;IIIILmd;)Z")) {
                // The hook returns void, so the boolean already on the operand stack stays
                // underneath and is still returned; locals 1 to 7 pass the method's arguments in
                // order.
                for (AbstractInsnNode node : method.instructions.toArray()) if (node.getOpcode() == IRETURN) {
                    InsnList before = new InsnList();
                    before.add(new VarInsnNode(ALOAD, 1));
                    before.add(new VarInsnNode(ALOAD, 2));
                    before.add(new VarInsnNode(ILOAD, 3));
                    before.add(new VarInsnNode(ILOAD, 4));
                    before.add(new VarInsnNode(ILOAD, 5));
                    before.add(new VarInsnNode(ILOAD, 6));
                    before.add(new VarInsnNode(ALOAD, 7));
                    before.add(new MethodInsnNode(INVOKESTATIC, HOOK, "afterBlock", "(Ljava/lang/Object;Ljava/lang/Object;IIIILjava/lang/Object;)V"));
                    method.instructions.insertBefore(node, before);
                    area++;
                }
            }
        }
        // Requires exactly two float returns across both speed overloads and one int return in the
        // destroy method; an overload with two FRETURNs would give speeds=3 and abort.
        if (speed != 2 || area != 1) throw new IllegalStateException("Unexpected drill layout: speeds=" + speed + " destroy=" + area);

        // Forwards all three arguments and casts rightClick's Object result to ur to satisfy the
        // declared return type.
        MethodNode rightClick = new MethodNode(ACC_PUBLIC, "a", "(Lur;Lyc;Lqx;)Lur;", null, null);
        rightClick.instructions.add(new VarInsnNode(ALOAD, 1));
        rightClick.instructions.add(new VarInsnNode(ALOAD, 2));
        rightClick.instructions.add(new VarInsnNode(ALOAD, 3));
        rightClick.instructions.add(new MethodInsnNode(INVOKESTATIC, HOOK, "rightClick",
            "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"));
        rightClick.instructions.add(new TypeInsnNode(CHECKCAST, "ur"));
        rightClick.instructions.add(new InsnNode(ARETURN));
        klass.methods.add(rightClick);

        // The annotation values list alternates name and value, and an enum value is given as a
        // descriptor and constant-name pair.
        MethodNode tooltip = new MethodNode(ACC_PUBLIC, "a", "(Lur;Lqx;Ljava/util/List;Z)V", null, null);
        tooltip.visibleAnnotations = new ArrayList<AnnotationNode>();
        AnnotationNode side = new AnnotationNode("Lcpw/mods/fml/relauncher/SideOnly;");
        side.values = new ArrayList<Object>();
        side.values.add("value");
        side.values.add(new String[] { "Lcpw/mods/fml/relauncher/Side;", "CLIENT" });
        tooltip.visibleAnnotations.add(side);
        tooltip.instructions.add(new VarInsnNode(ALOAD, 1));
        tooltip.instructions.add(new VarInsnNode(ALOAD, 2));
        tooltip.instructions.add(new VarInsnNode(ALOAD, 3));
        tooltip.instructions.add(new VarInsnNode(ILOAD, 4));
        tooltip.instructions.add(new MethodInsnNode(INVOKESTATIC, HOOK, "tooltip", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/util/List;Z)V"));
        tooltip.instructions.add(new InsnNode(RETURN));
        klass.methods.add(tooltip);

        // COMPUTE_MAXS recomputes max stack and locals for the inserted instructions, while frames
        // are not recomputed.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        klass.accept(writer);
        byte[] out = writer.toByteArray();
        AnchorPatch.verify(out);
        return out;
    }
}
