/*
 * Rewrites the bytecode of exactly two named classes and returns any other input array unchanged.
 * It loads the class into an ASM tree and requires exactly one target method. Inside that method
 * it requires exactly two static calls to the class's own debit method, then changes those two
 * calls. For the jetpack class, the hover flag is fed into GraviHooks.adjustJetpackCost before
 * each use call, which replaces the amount the call receives. For the saber class, both drainSaber
 * calls are retargeted to the empty GraviHooks hook. Any failed check throws
 * IllegalStateException, and the class is only re-emitted once every check has passed.
 */
package fzo.unified;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Bounded rewrite for jetpack fuel costs and Nano Saber hit-drain calls.
 *
 * Trigger points:
 *   1. ItemAdvancedJetPack.useJetpack(qx,boolean): route the two debit amounts through GraviHooks.
 *   2. ItemNanoSaber.a(ur,md,md): redirect its two drain calls to a no-op hook.
 */
final class GraviCorrection implements Opcodes {
    static byte[] apply(String name, byte[] source) {
        boolean jetpack = "gravisuite.ItemAdvancedJetPack".equals(name);
        boolean saber = "ic2.core.item.tool.ItemNanoSaber".equals(name);
        if (!jetpack && !saber) return source;
        ClassNode classNode = new ClassNode();
        new ClassReader(source).accept(classNode, 0);
        MethodNode target = null;
        int candidates = 0;
        for (MethodNode method : classNode.methods) {
            if ((jetpack && method.name.equals("useJetpack") && method.desc.equals("(Lqx;Z)Z"))
                    || (saber && method.name.equals("a") && method.desc.equals("(Lur;Lmd;Lmd;)Z"))) {
                target = method;
                candidates++;
            }
        }
        // A class declares at most one method per name and descriptor, so the count is 0 or 1
        // here; requiring 1 rejects a class without the method and guarantees target is non-null
        // below.
        require(candidates == 1, "target method matches=" + candidates);

        if (jetpack) {
            // The slot arithmetic below assumes there is no receiver in slot 0, so an instance
            // version of useJetpack is refused instead of reading the wrong local.
            require((target.access & ACC_STATIC) != 0, "useJetpack must be static");
        }

        List<MethodInsnNode> debitCalls = new ArrayList<MethodInsnNode>();
        for (AbstractInsnNode instruction : target.instructions.toArray()) {
            if (instruction instanceof MethodInsnNode) {
                MethodInsnNode call = (MethodInsnNode) instruction;
                // Only calls owned by the class being rewritten count, so a same-named call on
                // another owner is left alone and does not change the tally.
                if (call.owner.equals(classNode.name)
                        && call.name.equals(jetpack ? "use" : "drainSaber")
                        && call.desc.equals(jetpack ? "(Lur;I)V" : "(Lur;ILqx;)V")) {
                    // A matching call made with any other opcode aborts the whole rewrite instead
                    // of being skipped.
                    require(call.getOpcode() == INVOKESTATIC, "expected static debit");
                    debitCalls.add(call);
                }
            }
        }
        // The rewrite only proceeds when there are exactly two matches; one or three matches
        // throw, and the bytes are never re-emitted.
        require(debitCalls.size() == 2, "debit call matches=" + debitCalls.size());

        if (jetpack) {
            // Worked case: a static method gives offset 0, and the first argument qx is a
            // reference of size 1, so the boolean lands in slot 0 + 1 = 1; a long or double first
            // argument would give 2 and fail the check.
            int staticOffset = (target.access & ACC_STATIC) != 0 ? 0 : 1;
            int hoverSlot = staticOffset + Type.getArgumentTypes(target.desc)[0].getSize();
            require(hoverSlot == 1, "unexpected hover argument slot");
            for (MethodInsnNode call : debitCalls) {
                InsnList hook = new InsnList();
                // ILOAD reads the boolean argument as an int, which is how the JVM stores it.
                hook.add(new VarInsnNode(ILOAD, hoverSlot));
                hook.add(new MethodInsnNode(INVOKESTATIC, "fzo/unified/GraviHooks",
                        "adjustJetpackCost", "(IZ)I"));
                // Inserted directly before the call, the hook finds the int amount on top of the
                // stack and takes the flag above it. It consumes both and leaves its result where
                // the amount was, so for example 80 with hovering true reaches use as 40.
                target.instructions.insertBefore(call, hook);
            }
        } else {
            for (MethodInsnNode call : debitCalls) {
                // The call is edited in place: both hook descriptors keep one reference, one int
                // and one reference, so the operand stack stays balanced without inserting
                // anything. The Object types mean the hook never names the item's own classes.
                call.owner = "fzo/unified/GraviHooks";
                call.name = "ignoreNanoSaberHitDrain";
                call.desc = "(Ljava/lang/Object;ILjava/lang/Object;)V";
            }
        }
        // COMPUTE_MAXS recomputes the maximum stack depth, which the extra pushed flag can raise;
        // the existing frames are written back as read.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        classNode.accept(writer);
        return writer.toByteArray();
    }

    /**
     * Every failed check surfaces as an IllegalStateException carrying this prefix and the
     * offending count or condition.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException("GraviCorrection: " + message);
    }
}
