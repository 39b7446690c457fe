/*
 * Rewrites the bytecode of two classes with the ASM tree API. apply parses the bytes into a
 * ClassNode and picks patchWorld or patchModule by the dotted class name. It then writes the node
 * back out and runs verify on the result before returning it. Every patch first checks the
 * expected shape through method and require, so an unexpected class throws IllegalStateException
 * and no bytes are returned. The inserted code calls static methods on AnchorHooks and passes the
 * tile as an Object.
 */
package fzo.rail;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.BasicVerifier;

/** Bytecode weave for Railcraft's Chunk Anchors.
 *
 *  TileAnchorWorld's ticket requirement check is gated through AnchorHooks,
 *  and forceChunkLoading releases the ticket when the requirements fail.
 *  Tick, placement, removal and persistence hooks route to AnchorHooks, and
 *  the tile is given BuildCraft power receptor bridges. The anchor cart
 *  recipes in ModuleChunkLoading are disabled. */
public final class AnchorPatch implements Opcodes {
    /**
     * WORLD and MODULE are dotted names matched against apply's name argument; patchWorld converts
     * WORLD to slash form to check the node's internal name.
     */
    public static final String WORLD = "railcraft.common.blocks.machine.alpha.TileAnchorWorld";
    public static final String MODULE = "railcraft.common.modules.ModuleChunkLoading";
    /**
     * Internal name of the owner of every static hook call that the weave inserts.
     */
    private static final String HOOK = "fzo/rail/AnchorHooks";
    private static final String PROVIDER = "Lbuildcraft/api/power/IPowerProvider;";
    private static final String TICKET =
            "Lnet/minecraftforge/common/ForgeChunkManager$Ticket;";

    private AnchorPatch() {}

    public static byte[] apply(String name, byte[] bytes) throws Exception {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        // Any other class name returns the caller's original array untouched, without rewriting.
        if (name.equals(WORLD)) patchWorld(node);
        else if (name.equals(MODULE)) patchModule(node);
        else return bytes;
        // Reading with flags 0 keeps the existing stack map frames, and COMPUTE_MAXS recomputes
        // only max stack and locals, not frames; that is why the release guard adds its own
        // FrameNode.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        byte[] transformed = writer.toByteArray();
        // Checking the rewritten class here makes a bad weave fail with AnalyzerException instead
        // of the class being returned.
        verify(transformed);
        return transformed;
    }

    /**
     * Matches on both name and descriptor, and requires exactly one match: zero matches or two or
     * more throw IllegalStateException.
     */
    private static MethodNode method(ClassNode node, String name, String desc) {
        MethodNode found = null;
        for (MethodNode method : node.methods) {
            if (!method.name.equals(name) || !method.desc.equals(desc)) continue;
            require(found == null, "duplicate " + name + desc);
            found = method;
        }
        require(found != null, "missing " + name + desc);
        return found;
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    /**
     * Builds ALOAD 0 (the instance), an optional ALOAD 1 (the first argument) and an INVOKESTATIC
     * on HOOK; desc must take one Object per load, for example
     * "(Ljava/lang/Object;Ljava/lang/Object;)V" when value is true.
     */
    private static InsnList hook(String name, String desc, boolean value) {
        InsnList list = new InsnList();
        list.add(new VarInsnNode(ALOAD, 0));
        if (value) list.add(new VarInsnNode(ALOAD, 1));
        list.add(new MethodInsnNode(INVOKESTATIC, HOOK, name, desc));
        return list;
    }

    /**
     * Only void RETURN opcodes are matched, so the hook runs on every exit of a void method that
     * returns normally; a method with no such return fails the require.
     */
    private static void beforeReturns(MethodNode method, String name,
                                      String desc, boolean value) {
        int returns = 0;
        for (AbstractInsnNode instruction : method.instructions.toArray()) {
            if (instruction.getOpcode() != RETURN) continue;
            method.instructions.insertBefore(instruction,
                    hook(name, desc, value));
            returns++;
        }
        require(returns > 0, "no returns in " + method.name);
    }

    private static void patchWorld(ClassNode node) {
        require(node.name.equals(WORLD.replace('.', '/')), "wrong class name");
        // An existing power receptor interface marks a class that was already woven, so weaving it
        // a second time is refused.
        require(!node.interfaces.contains("buildcraft/api/power/IPowerReceptor"),
                "already patched");
        MethodNode g = method(node, "g", "()V");
        MethodNode meets = method(node, "meetsTicketRequirements", "()Z");
        MethodNode force = method(node, "forceChunkLoading",
                "(" + TICKET + ")V");
        MethodNode remove = method(node, "onBlockRemoval", "()V");
        MethodNode read = method(node, "a", "(Lbq;)V");
        MethodNode write = method(node, "b", "(Lbq;)V");
        // The inserted code loads slot 0 as the instance, which holds only in instance methods.
        require((g.access & ACC_STATIC) == 0 && (meets.access & ACC_STATIC) == 0,
                "static anchor methods");

        // The release guard assumes a single forceChunk call; any other count stops the patch.
        int forceCalls = 0;
        for (AbstractInsnNode instruction : force.instructions.toArray()) {
            if (!(instruction instanceof MethodInsnNode)) continue;
            MethodInsnNode invoke = (MethodInsnNode) instruction;
            if (invoke.owner.equals("net/minecraftforge/common/ForgeChunkManager")
                    && invoke.name.equals("forceChunk")) forceCalls++;
        }
        require(forceCalls == 1, "unexpected forceChunk calls");

        node.interfaces.add("buildcraft/api/power/IPowerReceptor");
        // Inserted at the very start of g, so the tick hook runs before the original body.
        g.instructions.insert(hook("tick", "(Ljava/lang/Object;)V", false));

        int gateReturns = 0;
        // At each IRETURN the stack holds the original boolean v: ALOAD 0 gives [v, this], SWAP
        // gives [this, v], and allowed(this, v) leaves its own result to be returned instead.
        for (AbstractInsnNode instruction : meets.instructions.toArray()) {
            if (instruction.getOpcode() != IRETURN) continue;
            InsnList gate = new InsnList();
            gate.add(new VarInsnNode(ALOAD, 0));
            gate.add(new InsnNode(SWAP));
            gate.add(new MethodInsnNode(INVOKESTATIC, HOOK, "allowed",
                    "(Ljava/lang/Object;Z)Z"));
            meets.instructions.insertBefore(instruction, gate);
            gateReturns++;
        }
        require(gateReturns == 1, "unexpected gate return count");

        // The guard is placed first in forceChunkLoading. It calls the gated
        // meetsTicketRequirements, and when that returns false it releases the ticket in slot 1
        // and returns before the original body runs.
        LabelNode keepTicket = new LabelNode();
        InsnList releaseGuard = new InsnList();
        releaseGuard.add(new VarInsnNode(ALOAD, 0));
        releaseGuard.add(new MethodInsnNode(INVOKEVIRTUAL, node.name,
                "meetsTicketRequirements", "()Z"));
        // IFNE jumps when the result is nonzero (true) and skips the release.
        releaseGuard.add(new JumpInsnNode(IFNE, keepTicket));
        releaseGuard.add(new VarInsnNode(ALOAD, 1));
        releaseGuard.add(new MethodInsnNode(INVOKESTATIC,
                "net/minecraftforge/common/ForgeChunkManager", "releaseTicket",
                "(" + TICKET + ")V"));
        releaseGuard.add(new InsnNode(RETURN));
        releaseGuard.add(keepTicket);
        // The jump target needs a stack map frame, and F_SAME states that the locals match the
        // method entry with an empty stack.
        releaseGuard.add(new FrameNode(F_SAME, 0, null, 0, null));
        force.instructions.insert(releaseGuard);

        // The removal hook runs before any of onBlockRemoval's original code.
        remove.instructions.insert(hook("removed", "(Ljava/lang/Object;)V", false));
        beforeReturns(read, "read", "(Ljava/lang/Object;Ljava/lang/Object;)V", true);
        beforeReturns(write, "write", "(Ljava/lang/Object;Ljava/lang/Object;)V", true);

        // The new onBlockPlacedBy calls the superclass version first, so the inherited placement
        // behavior runs before the placed hook receives the instance and its argument.
        MethodNode placed = new MethodNode(ACC_PUBLIC, "onBlockPlacedBy",
                "(Lmd;)V", null, null);
        placed.instructions.add(new VarInsnNode(ALOAD, 0));
        placed.instructions.add(new VarInsnNode(ALOAD, 1));
        placed.instructions.add(new MethodInsnNode(INVOKESPECIAL,
                node.superName, "onBlockPlacedBy", "(Lmd;)V"));
        placed.instructions.add(hook("placed", "(Ljava/lang/Object;Ljava/lang/Object;)V", true));
        placed.instructions.add(new InsnNode(RETURN));
        node.methods.add(placed);

        // Each bridge's return opcode matches its descriptor: ARETURN for the provider, RETURN for
        // the void setter and IRETURN for the int request.
        addBridge(node, "getPowerProvider", "()" + PROVIDER, "power",
                "(Ljava/lang/Object;)" + PROVIDER, ARETURN, false);
        addBridge(node, "setPowerProvider", "(" + PROVIDER + ")V", "setPower",
                "(Ljava/lang/Object;" + PROVIDER + ")V", RETURN, true);
        addBridge(node, "powerRequest", "()I", "request",
                "(Ljava/lang/Object;)I", IRETURN, false);
        // doWork has an empty body.
        MethodNode doWork = new MethodNode(ACC_PUBLIC, "doWork", "()V",
                null, null);
        doWork.instructions.add(new InsnNode(RETURN));
        node.methods.add(doWork);
    }

    /**
     * Adds a public method whose whole body is a forwarding hook call followed by returnOpcode;
     * hasArgument also forwards slot 1.
     */
    private static void addBridge(ClassNode node, String name, String desc,
                                  String hookName, String hookDesc,
                                  int returnOpcode, boolean hasArgument) {
        // Any existing method with this name blocks the bridge, whatever its descriptor.
        for (MethodNode existing : node.methods)
            require(!existing.name.equals(name), "existing bridge " + name);
        MethodNode bridge = new MethodNode(ACC_PUBLIC, name, desc, null, null);
        bridge.instructions.add(hook(hookName, hookDesc, hasArgument));
        bridge.instructions.add(new InsnNode(returnOpcode));
        node.methods.add(bridge);
    }

    /**
     * Counts the static canCraft gate calls in initFirst and, once an anchor cart field has been
     * seen, replaces each later gate with constant false.
     */
    private static void patchModule(ClassNode node) {
        MethodNode initFirst = method(node, "initFirst", "()V");
        boolean sawAnchorRecipe = false;
        int guardedAnchors = 0;
        int recipeGates = 0;
        int anchorRecipeRefs = 0;
        // The scan runs in instruction order, so a gate is replaced only if an anchor field
        // reference comes earlier in the method.
        for (AbstractInsnNode instruction : initFirst.instructions.toArray()) {
            if (instruction instanceof FieldInsnNode) {
                FieldInsnNode field = (FieldInsnNode) instruction;
                if (field.owner.equals("railcraft/common/carts/EnumCart")
                        && (field.name.equals("ANCHOR")
                        || field.name.equals("ANCHOR_PERSONAL"))) {
                    sawAnchorRecipe = true;
                    anchorRecipeRefs++;
                }
            }
            if (!(instruction instanceof MethodInsnNode)) continue;
            MethodInsnNode invoke = (MethodInsnNode) instruction;
            if (invoke.getOpcode() != INVOKESTATIC
                    || !invoke.owner.equals("railcraft/common/core/RailcraftConfig")
                    || (!invoke.name.equals("canCraftAnchors")
                    && !invoke.name.equals("canCraftPersonalAnchors"))
                    || !invoke.desc.equals("()Z")) continue;
            recipeGates++;
            if (!sawAnchorRecipe) continue;
            // ICONST_0 pushes an int just like the "()Z" call it replaces, so the stack shape and
            // any branch that follows stay valid.
            initFirst.instructions.set(invoke, new InsnNode(ICONST_0));
            guardedAnchors++;
        }
        // The expected shape is five gates in all, two of them after anchor references, and
        // exactly two anchor field references; any other count throws IllegalStateException with
        // the three counts.
        require(recipeGates == 5 && guardedAnchors == 2 && anchorRecipeRefs == 2,
                "unexpected cart recipe structure "
                        + recipeGates + '/' + guardedAnchors + '/'
                        + anchorRecipeRefs);
    }

    /**
     * Re-reads the written bytes and runs BasicVerifier on every method that has code; abstract
     * and native methods are skipped because they have no instructions.
     */
    public static void verify(byte[] bytes) throws AnalyzerException {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        for (MethodNode method : node.methods)
            if ((method.access & (ACC_ABSTRACT | ACC_NATIVE)) == 0)
                new Analyzer(new BasicVerifier())
                        .analyze(node.name, method);
    }
}
