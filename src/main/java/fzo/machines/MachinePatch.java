/*
 * Rewrites the tick method g()V of the advanced machine class with ASM's tree API. Energy per tick
 * then comes from Costs.tick instead of the machine's own cost fields, and progress only advances
 * on a call that actually debited energy. apply first matches a fixed instruction layout and
 * throws IllegalStateException on any deviation, or if the class already has the marker field. It
 * then adds a synthetic boolean field, rewrites the energy gate, the two cost loads and the
 * debits, and guards the progress increment. The result is written with recomputed maxima and
 * passed to AnchorPatch.verify before it is returned.
 */
package fzo.machines;

import fzo.rail.AnchorPatch;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class MachinePatch implements Opcodes {
    public static final String TARGET = "ic2.advancedmachines.common.TileEntityAdvancedMachine";
    private static final String PAID = "fzo$paidTick";

    private MachinePatch() {
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Steps over pseudo-instructions (labels, line numbers and frames report opcode -1) so
     * patterns match real bytecode only; returns null at the start of the list.
     */
    private static AbstractInsnNode previous(AbstractInsnNode instruction) {
        AbstractInsnNode current = instruction.getPrevious();
        while (current != null && current.getOpcode() < 0) {
            current = current.getPrevious();
        }
        return current;
    }

    private static AbstractInsnNode next(AbstractInsnNode instruction) {
        AbstractInsnNode current = instruction.getNext();
        while (current != null && current.getOpcode() < 0) {
            current = current.getNext();
        }
        return current;
    }

    /**
     * True only for a field instruction with the given opcode, name and descriptor whose owner is
     * the target class in its slash-separated internal form.
     */
    private static boolean field(AbstractInsnNode node, int opcode, String name, String desc) {
        return node instanceof FieldInsnNode
                && node.getOpcode() == opcode
                && ((FieldInsnNode) node).owner.equals(TARGET.replace('.', '/'))
                && ((FieldInsnNode) node).name.equals(name)
                && ((FieldInsnNode) node).desc.equals(desc);
    }

    /**
     * Pushes Costs.tick applied to the stored processing flag, which leaves 32 on the stack when
     * that flag is true and 1 otherwise.
     */
    private static InsnList cost(int processingVar) {
        InsnList list = new InsnList();
        list.add(new VarInsnNode(ILOAD, processingVar));
        list.add(new MethodInsnNode(INVOKESTATIC, "fzo/machines/Costs", "tick", "(Z)I"));
        return list;
    }

    /**
     * Emits this.<marker> = value on the given owner.
     */
    private static InsnList paid(String owner, boolean value) {
        InsnList list = new InsnList();
        list.add(new VarInsnNode(ALOAD, 0));
        list.add(new InsnNode(value ? ICONST_1 : ICONST_0));
        list.add(new FieldInsnNode(PUTFIELD, owner, PAID, "Z"));
        return list;
    }

    public static byte[] apply(String className, byte[] bytes) throws Exception {
        require(className.equals(TARGET), "wrong target");
        ClassNode machine = new ClassNode();
        new ClassReader(bytes).accept(machine, 0);

        for (FieldNode field : machine.fields) {
            // The marker field also guards against patching the same bytes twice.
            require(!field.name.equals(PAID), "already patched");
        }

        MethodNode tick = null;
        for (MethodNode method : machine.methods) {
            if (method.name.equals("g") && method.desc.equals("()V")) {
                require(tick == null, "duplicate tick");
                tick = method;
            }
        }
        require(tick != null && (tick.access & ACC_STATIC) == 0, "missing instance tick");

        VarInsnNode processingStore = null;
        JumpInsnNode energyGate = null;
        FieldInsnNode accelerationCost = null;
        FieldInsnNode baseCostLoad = null;
        FieldInsnNode progressField = null;
        int debitCount = 0;

        // One pass records each landmark and requires each to be unique, so an unexpected layout
        // stops the patch instead of rewriting the wrong instruction.
        for (AbstractInsnNode instruction : tick.instructions.toArray()) {
            if (instruction instanceof MethodInsnNode) {
                MethodInsnNode call = (MethodInsnNode) instruction;
                if (call.owner.equals(machine.name) && call.name.equals("canOperate") && call.desc.equals("()Z")) {
                    require(processingStore == null, "multiple canOperate calls");
                    AbstractInsnNode store = next(instruction);
                    require(store instanceof VarInsnNode && store.getOpcode() == ISTORE, "canOperate result not stored");
                    processingStore = (VarInsnNode) store;
                }
            }

            // The energy gate is GETFIELD energy followed directly by IFLE, a branch taken when
            // energy is zero or less.
            if (instruction instanceof JumpInsnNode
                    && instruction.getOpcode() == IFLE
                    && field(previous(instruction), GETFIELD, "energy", "I")) {
                require(energyGate == null, "multiple energy gates");
                energyGate = (JumpInsnNode) instruction;
            }

            if (field(instruction, GETFIELD, "energyConsume", "I")) {
                require(accelerationCost == null, "duplicate acceleration cost");
                accelerationCost = (FieldInsnNode) instruction;
            }

            if (instruction instanceof FieldInsnNode) {
                FieldInsnNode load = (FieldInsnNode) instruction;
                if (load.getOpcode() == GETSTATIC
                        && load.owner.equals("ic2/advancedmachines/common/AdvancedMachines")
                        && load.name.equals("defaultEnergyConsume")
                        && load.desc.equals("I")) {
                    require(baseCostLoad == null, "duplicate steady cost");
                    baseCostLoad = load;
                }
            }

            // Every store to energy must come straight from a subtraction, and exactly two are
            // required below.
            if (field(instruction, PUTFIELD, "energy", "I")) {
                require(previous(instruction).getOpcode() == ISUB, "unexpected energy debit");
                debitCount++;
            }

            if (field(instruction, PUTFIELD, "progress", "S")
                    && previous(instruction).getOpcode() == I2S
                    && previous(previous(instruction)).getOpcode() == IADD) {
                require(progressField == null, "multiple progress increments");
                progressField = (FieldInsnNode) instruction;
            }
        }

        // The stored canOperate flag must sit in local 3, and the progress branch is later checked
        // against that same slot.
        require(processingStore != null
                && processingStore.var == 3
                && energyGate != null
                && accelerationCost != null
                && baseCostLoad != null
                && debitCount == 2
                && progressField != null, "tick layout mismatch");

        // Walks back from the progress store to the first instruction after the nearest preceding
        // jump. That jump must be IFEQ on the processing flag, so progress is added only while
        // processing.
        AbstractInsnNode cursor = progressField;
        while (previous(cursor) != null && !(previous(cursor) instanceof JumpInsnNode)) {
            cursor = previous(cursor);
        }

        AbstractInsnNode processingBranchCandidate = previous(cursor);
        require(processingBranchCandidate instanceof JumpInsnNode
                        && processingBranchCandidate.getOpcode() == IFEQ,
                "missing progress branch");
        JumpInsnNode progressBranch = (JumpInsnNode) processingBranchCandidate;
        require(previous(progressBranch) instanceof VarInsnNode
                        && previous(progressBranch).getOpcode() == ILOAD
                        && ((VarInsnNode) previous(progressBranch)).var == processingStore.var,
                "wrong processing flag");

        // The acceleration cost is read as this.energyConsume and both instructions are replaced
        // below, so the receiver load must be a plain ALOAD 0.
        AbstractInsnNode receiverLoadCandidate = previous(accelerationCost);
        require(receiverLoadCandidate instanceof VarInsnNode
                        && receiverLoadCandidate.getOpcode() == ALOAD
                        && ((VarInsnNode) receiverLoadCandidate).var == 0,
                "wrong cost receiver");

        machine.fields.add(new FieldNode(ACC_PRIVATE | ACC_TRANSIENT | ACC_SYNTHETIC, PAID, "Z", null, null));
        // Clearing the marker at method entry makes it mean that a debit happened during this
        // call.
        tick.instructions.insert(paid(machine.name, false));

        // With the cost pushed after energy, IF_ICMPLT skips the guarded code when energy is below
        // the tick cost. With processing false the cost is 1, so energy 0 jumps and energy 1 falls
        // through.
        tick.instructions.insertBefore(energyGate, cost(processingStore.var));
        energyGate.setOpcode(IF_ICMPLT);

        // Replaces ALOAD 0 plus GETFIELD energyConsume, and also the static default cost, with the
        // same Costs.tick call, so the stack still holds one int.
        tick.instructions.insertBefore(receiverLoadCandidate, cost(processingStore.var));
        tick.instructions.remove(receiverLoadCandidate);
        tick.instructions.remove(accelerationCost);
        tick.instructions.insertBefore(baseCostLoad, cost(processingStore.var));
        tick.instructions.remove(baseCostLoad);

        // A snapshot array is iterated so inserting after each energy store does not disturb the
        // walk; the marker is set right after each of the two debits.
        for (AbstractInsnNode instruction : tick.instructions.toArray()) {
            if (field(instruction, PUTFIELD, "energy", "I")) {
                tick.instructions.insert(instruction, paid(machine.name, true));
            }
        }

        // Inserted after the existing IFEQ, this jumps to the same label when no debit happened,
        // so progress needs both the processing flag and a paid call.
        InsnList hook = new InsnList();
        hook.add(new VarInsnNode(ALOAD, 0));
        hook.add(new FieldInsnNode(GETFIELD, machine.name, PAID, "Z"));
        hook.add(new JumpInsnNode(IFEQ, progressBranch.label));
        tick.instructions.insert(progressBranch, hook);

        // COMPUTE_MAXS recomputes the maximum stack depth, which the extra pushed cost can raise.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        machine.accept(writer);
        byte[] patched = writer.toByteArray();
        AnchorPatch.verify(patched);
        return patched;
    }
}
