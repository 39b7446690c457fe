/*
 * Rewrites the bytecode of four fixed classes to change hard-coded energy numbers. apply parses
 * the bytes into an ASM tree, checks that the class name matches the requested target, and runs
 * that target's patch routine. It then writes the class back and passes the bytes to
 * AnchorPatch.verify. Each routine first finds its anchor instructions and checks them with
 * require, and only then edits, so a layout that does not match throws IllegalStateException
 * before any instruction changes. prev and next skip labels, line numbers and frames (opcode -1),
 * so neighbour checks see only real opcodes.
 */
package fzo.batch;

import fzo.rail.AnchorPatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/** Bytecode patches for a fixed set of target classes; each checks the expected layout first. */
public final class BatchPatch implements Opcodes {
  public static final String TIN = "forestry.energy.gadgets.EngineTin";
  public static final String BLUE = "com.eloraam.redpower.compat.TileBlueEngine";
  public static final String MOTOR = "com.eloraam.redpower.machine.TileMotor";
  public static final String REMOTE =
      "shedar.mods.ic2.nuclearcontrol.tileentities.TileEntityRemoteThermo";
  /**
   * apply checks this list first, so its final else branch is reached only for REMOTE.
   */
  public static final String[] TARGETS = {TIN, BLUE, MOTOR, REMOTE};

  private static void require(boolean ok, String message) {
    if (!ok) {
      throw new IllegalStateException(message);
    }
  }

  /**
   * Walks backwards to the nearest node with a real opcode, or null at the start of the list.
   */
  private static AbstractInsnNode prev(AbstractInsnNode instruction) {
    do {
      instruction = instruction.getPrevious();
    } while (instruction != null && instruction.getOpcode() < 0);
    return instruction;
  }

  private static AbstractInsnNode next(AbstractInsnNode instruction) {
    do {
      instruction = instruction.getNext();
    } while (instruction != null && instruction.getOpcode() < 0);
    return instruction;
  }

  /**
   * Returns the single method with this exact name and descriptor; throws if two match, none
   * match, or the match is static.
   */
  private static MethodNode method(ClassNode node, String name, String descriptor) {
    MethodNode found = null;
    for (MethodNode candidate : node.methods) {
      if (candidate.name.equals(name) && candidate.desc.equals(descriptor)) {
        require(found == null, "duplicate method");
        found = candidate;
      }
    }
    require(found != null && (found.access & ACC_STATIC) == 0, "missing instance method " + name);
    return found;
  }

  private static boolean isField(
      AbstractInsnNode instruction, int opcode, String owner, String name, String descriptor) {
    if (!(instruction instanceof FieldInsnNode)) {
      return false;
    }
    FieldInsnNode field = (FieldInsnNode) instruction;
    return field.getOpcode() == opcode
        && field.owner.equals(owner)
        && field.name.equals(name)
        && field.desc.equals(descriptor);
  }

  /**
   * Only INVOKEVIRTUAL counts, so a static, special or interface call with the same owner and
   * signature does not match.
   */
  private static boolean isCall(
      AbstractInsnNode instruction, String owner, String name, String descriptor) {
    if (!(instruction instanceof MethodInsnNode)) {
      return false;
    }
    MethodInsnNode call = (MethodInsnNode) instruction;
    return call.getOpcode() == INVOKEVIRTUAL
        && call.owner.equals(owner)
        && call.name.equals(name)
        && call.desc.equals(descriptor);
  }

  public static byte[] apply(String target, byte[] bytes) throws Exception {
    require(Arrays.asList(TARGETS).contains(target), "wrong batch target");
    ClassNode node = new ClassNode();
    // Flags 0 keep debug info and the stored frames. Frames are not recomputed on write, so the
    // patches insert only straight-line code with no new branches.
    new ClassReader(bytes).accept(node, 0);
    // ClassNode.name is the internal slash form, so the dotted target is converted before
    // comparing.
    require(node.name.equals(target.replace('.', '/')), "class name mismatch");
    if (target.equals(TIN)) {
      tin(node);
    } else if (target.equals(BLUE)) {
      blue(node);
    } else if (target.equals(MOTOR)) {
      motor(node);
    } else {
      remote(node);
    }
    // COMPUTE_MAXS recomputes max stack and locals, which the inserted constants can raise (for
    // example, BIPUSH 8 adds one slot above the read value).
    ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
    node.accept(writer);
    byte[] output = writer.toByteArray();
    AnchorPatch.verify(output);
    return output;
  }

  /**
   * Caps both reads of EuConfig.mjPerCycle in burn at 8. Inserting BIPUSH 8 and Math.min right
   * after each read leaves min(value, 8) for its consumer, so a config of 20 yields 8 and a config
   * of 5 stays 5.
   */
  private static void tin(ClassNode node) {
    MethodNode burn = method(node, "burn", "()V");
    List<AbstractInsnNode> reads = new ArrayList<AbstractInsnNode>();
    for (AbstractInsnNode instruction : burn.instructions.toArray()) {
      if (isField(
          instruction, GETFIELD, node.name + "$EuConfig", "mjPerCycle", "I")) {
        reads.add(instruction);
      }
    }
    require(reads.size() == 2, "expected output and generation reads");
    // The first read must feed the currentOutput write and the second must feed addEnergy. next
    // skips line-number nodes between them.
    require(isField(next(reads.get(0)), PUTFIELD, node.name, "currentOutput", "I")
        && isCall(next(reads.get(1)), node.name, "addEnergy", "(I)V"), "tin output layout");
    for (AbstractInsnNode read : reads) {
      InsnList insert = new InsnList();
      insert.add(new IntInsnNode(BIPUSH, 8));
      insert.add(new MethodInsnNode(
          INVOKESTATIC, "java/lang/Math", "min", "(II)I"));
      burn.instructions.insert(read, insert);
    }
  }

  /**
   * In g, the single DSTORE to local 3 must follow a call named min, and drawPower must appear
   * exactly twice. Inserting 6.0 and Math.min(DD) before the store caps the stored amount, so 9.5
   * becomes 6.0 and 4.0 stays 4.0.
   */
  private static void blue(ClassNode node) {
    MethodNode g = method(node, "g", "()V");
    AbstractInsnNode amountStore = null;
    int drawCount = 0;
    for (AbstractInsnNode instruction : g.instructions.toArray()) {
      if (instruction instanceof VarInsnNode
          && instruction.getOpcode() == DSTORE
          && ((VarInsnNode) instruction).var == 3) {
        require(amountStore == null, "duplicate blue amount");
        amountStore = instruction;
      }
      if (isCall(
          instruction, "com/eloraam/redpower/core/BluePowerEndpoint", "drawPower", "(D)V")) {
        drawCount++;
      }
    }
    require(
        amountStore != null
            && drawCount == 2
            && prev(amountStore) instanceof MethodInsnNode
            && ((MethodInsnNode) prev(amountStore)).name.equals("min"),
        "blue generation layout");
    InsnList list = new InsnList();
    list.add(new LdcInsnNode(6.0D));
    list.add(new MethodInsnNode(
        INVOKESTATIC, "java/lang/Math", "min", "(DD)D"));
    g.instructions.insertBefore(amountStore, list);
  }

  private static void motor(ClassNode node) {
    MethodNode g = method(node, "g", "()V");
    MethodNode pick = method(node, "pickFrame", "()V");
    AbstractInsnNode debit = null;
    AbstractInsnNode read = null;
    AbstractInsnNode advance = null;
    AbstractInsnNode size = null;
    String solver = "com/eloraam/redpower/core/FrameLib$FrameSolver";
    // g must contain exactly one drawPower call, which is the anchor for the debit formula.
    for (AbstractInsnNode instruction : g.instructions.toArray()) {
      if (isCall(
          instruction, "com/eloraam/redpower/core/BluePowerEndpoint", "drawPower", "(D)V")) {
        require(debit == null, "duplicate motor debit");
        debit = instruction;
      }
    }
    // pickFrame must contain exactly one static FrameLinkSize read, one addMoved call and one
    // LinkSize write.
    for (AbstractInsnNode instruction : pick.instructions.toArray()) {
      if (isField(
          instruction, GETSTATIC, "com/eloraam/redpower/RedPowerMachine", "FrameLinkSize", "I")) {
        require(read == null, "duplicate limit");
        read = instruction;
      }
      if (isCall(instruction, solver, "addMoved", "()Z")) {
        require(advance == null, "duplicate addMoved");
        advance = instruction;
      }
      if (isField(instruction, PUTFIELD, node.name, "LinkSize", "I")) {
        require(size == null, "duplicate size write");
        size = instruction;
      }
    }
    require(
        debit != null && read != null && advance != null && size != null,
        "motor layout");
    // Going backwards from drawPower, the checks below expect 100, 10, this, getfield LinkSize,
    // IMUL, IADD, I2D. That sequence pushes (double)(100 + 10 * LinkSize).
    AbstractInsnNode n1 = prev(debit);
    AbstractInsnNode n2 = prev(n1);
    AbstractInsnNode n3 = prev(n2);
    AbstractInsnNode n4 = prev(n3);
    AbstractInsnNode n5 = prev(n4);
    AbstractInsnNode n6 = prev(n5);
    AbstractInsnNode n7 = prev(n6);
    require(
        n1.getOpcode() == I2D
            && n2.getOpcode() == IADD
            && n3.getOpcode() == IMUL
            && isField(n4, GETFIELD, node.name, "LinkSize", "I")
            && n5.getOpcode() == ALOAD
            && ((VarInsnNode) n5).var == 0
            && n6 instanceof IntInsnNode
            && ((IntInsnNode) n6).operand == 10
            && n7 instanceof IntInsnNode
            && ((IntInsnNode) n7).operand == 100,
        "motor debit formula");
    // The limit value must feed solveLimit directly, so replacing the read changes only that
    // argument.
    require(isCall(next(read), solver, "solveLimit", "(I)Z"), "limit call mismatch");
    // The write must be this.LinkSize = local2.getFrameSet().size(), and the real instruction
    // before addMoved must be ALOAD 2, its receiver load.
    AbstractInsnNode a1 = prev(size);
    AbstractInsnNode a2 = prev(a1);
    AbstractInsnNode a3 = prev(a2);
    AbstractInsnNode a4 = prev(a3);
    AbstractInsnNode store = prev(advance);
    require(
        isCall(a1, "java/util/LinkedList", "size", "()I")
            && isCall(a2, solver, "getFrameSet", "()Ljava/util/LinkedList;")
            && a3.getOpcode() == ALOAD
            && ((VarInsnNode) a3).var == 2
            && a4.getOpcode() == ALOAD
            && ((VarInsnNode) a4).var == 0
            && store.getOpcode() == ALOAD
            && ((VarInsnNode) store).var == 2,
        "motor size assignment");

    // Debit becomes LinkSize * 50.0 instead of 100 + 10 * LinkSize.
    g.instructions.remove(n7);
    g.instructions.remove(n6);
    g.instructions.remove(n3);
    g.instructions.remove(n2);
    // After the removals, g loads this, reads LinkSize, converts with I2D, then multiplies by
    // 50.0. LinkSize 4 now debits 200.0 instead of 140, and LinkSize 1 debits 50.0 instead of 110.
    InsnList debitInsert = new InsnList();
    debitInsert.add(new LdcInsnNode(50.0D));
    debitInsert.add(new InsnNode(DMUL));
    g.instructions.insert(n1, debitInsert);

    // 129 is outside BIPUSH's range of -128 to 127, so SIPUSH pushes it in place of the static
    // read.
    pick.instructions.set(read, new IntInsnNode(SIPUSH, 129));
    InsnList assignment = new InsnList();
    // Each node is unlinked before being added to the new list, since an ASM node can belong to
    // only one list. The five nodes push this and the size, then store, so they leave the stack as
    // they found it. Moved before the ALOAD 2, the size is recorded before addMoved runs.
    for (AbstractInsnNode instruction : new AbstractInsnNode[] {a4, a3, a2, a1, size}) {
      pick.instructions.remove(instruction);
      assignment.add(instruction);
    }
    pick.instructions.insertBefore(store, assignment);
  }

  /**
   * Gathers every consumption read in the class, with its owning method kept at the same index.
   * Exactly two reads are required, and at least one of them must be in g.
   */
  private static void remote(ClassNode node) {
    List<MethodNode> methods = new ArrayList<MethodNode>();
    List<AbstractInsnNode> reads = new ArrayList<AbstractInsnNode>();
    for (MethodNode method : node.methods) {
      for (AbstractInsnNode instruction : method.instructions.toArray()) {
        if (isField(
            instruction,
            GETFIELD,
            "shedar/mods/ic2/nuclearcontrol/IC2NuclearControl",
            "remoteThermalMonitorEnergyConsumption",
            "I")) {
          methods.add(method);
          reads.add(instruction);
        }
      }
    }
    require(reads.size() == 2, "remote consumption reads");
    require(methods.contains(method(node, "g", "()V")), "missing remote tick cost");
    // Drop the owner reference and use a constant consumption of 4 instead of the field.
    for (int i = 0; i < reads.size(); i++) {
      // POP drops the object reference the GETFIELD would have consumed, and ICONST_4 pushes the
      // int it would have produced. The replacement is inserted before the read is removed,
      // because the read is the insertion anchor.
      InsnList replacement = new InsnList();
      replacement.add(new InsnNode(POP));
      replacement.add(new InsnNode(ICONST_4));
      methods.get(i).instructions.insertBefore(reads.get(i), replacement);
      methods.get(i).instructions.remove(reads.get(i));
    }
  }
}
