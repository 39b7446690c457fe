/*
 * Rewrites four BuildCraft factory tile classes as they load, so that each store into their
 * powerProvider field passes through a static wrap method in FZOBCPowerHooks. For the quarry, it
 * also inserts a per-tick hook call at the start of its update method. transform picks a target
 * kind from the class name and checks the incoming bytes against a fixed SHA-256 digest. Only then
 * does it hand them to patch, which drives the ASM tree API entirely through reflection. A digest
 * mismatch, a wrong count of edits or any exception returns the original array, so the class loads
 * unpatched.
 */
package fzo.bc3;

import cpw.mods.fml.relauncher.IClassTransformer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.List;

public final class FZOBCTransformer implements IClassTransformer {
    private static final String TARGET_QUARRY = "buildcraft.factory.TileQuarry";
    private static final String TARGET_PUMP = "buildcraft.factory.TilePump";
    private static final String TARGET_REFINERY = "buildcraft.factory.TileRefinery";
    private static final String TARGET_MINING_WELL = "buildcraft.factory.TileMiningWell";
    /**
     * These digests pin the exact byte content each patch was built against; transform refuses any
     * other content for that class.
     */
    private static final String HASH_QUARRY = "decdca1fd128fc0431d0c23131156d00425e1d1980bd9af44c3d653bac073b3e";
    private static final String HASH_PUMP = "12336aea6b9137a849d75a915cc443771d01866242581ddae1b4c0e49c1c3992";
    private static final String HASH_REFINERY = "74c2fd537c5081288f31e8b567d5547b7cd42f597bdd7fc82c4bcab55beae2fd";
    private static final String HASH_MINING_WELL = "b5a97f77007590f2c038154cc6a87ca654b94c8e8f568e98b9f2ec6d44739630";

    @Override
    public byte[] transform(String name, byte[] bytes) {
        // A null name or null bytes passes straight through untouched.
        if (bytes == null || name == null) return bytes;
        // Kinds 1 to 4 stand for quarry, pump, refinery and mining well in patch, hookName and
        // expectedHash, and 0 means the class is not a target.
        int kind = targetKind(name);
        if (kind == 0) return bytes;

        String hash = sha256(bytes);
        String expected = expectedHash(kind);
        // If sha256 failed it returns "unavailable", which never equals a hex digest, so that case
        // also ends in the fail-safe branch.
        if (expected != null && !expected.equals(hash)) {
            System.err.println("[FZOIndustrialCompat-v0.3.1] FAIL-SAFE: " + name
                    + " SHA-256 mismatch; expected=" + expected + ", actual=" + hash
                    + "; class left untouched");
            return bytes;
        }

        try {
            byte[] patched = patch(name, bytes, kind);
            // patch returns the very same array reference when it refuses, so reference inequality
            // tells a rewritten class from a rejected one.
            if (patched != bytes) {
                System.out.println("[FZOIndustrialCompat-v0.3.1] Patched " + name
                        + "; input SHA-256=" + hash);
            } else {
                System.err.println("[FZOIndustrialCompat-v0.3.1] FAIL-SAFE: " + name
                        + " left untouched; input SHA-256=" + hash);
            }
            return patched;
        } catch (Throwable t) {
            System.err.println("[FZOIndustrialCompat-v0.3.1] FAIL-SAFE: exception while patching " + name
                    + "; class left untouched; input SHA-256=" + hash);
            t.printStackTrace();
            return bytes;
        }
    }

    private static int targetKind(String name) {
        if (TARGET_QUARRY.equals(name)) return 1;
        if (TARGET_PUMP.equals(name)) return 2;
        if (TARGET_REFINERY.equals(name)) return 3;
        if (TARGET_MINING_WELL.equals(name)) return 4;
        return 0;
    }

    /**
     * All ASM types are reached through Class.forName and reflective calls, so ASM is needed only
     * at run time. The work runs in three phases: parse the bytes into a ClassNode, edit each
     * method's InsnList, then serialize again only if the expected number of edits was made.
     */
    private static byte[] patch(String name, byte[] bytes, int kind) throws Exception {
        Class<?> reader = Class.forName("org.objectweb.asm.ClassReader");
        Class<?> writer = Class.forName("org.objectweb.asm.ClassWriter");
        Class<?> cv = Class.forName("org.objectweb.asm.ClassVisitor");
        Class<?> cn = Class.forName("org.objectweb.asm.tree.ClassNode");
        Class<?> insn = Class.forName("org.objectweb.asm.tree.AbstractInsnNode");
        Class<?> list = Class.forName("org.objectweb.asm.tree.InsnList");
        Class<?> in = Class.forName("org.objectweb.asm.tree.InsnNode");
        Class<?> varInsn = Class.forName("org.objectweb.asm.tree.VarInsnNode");
        Class<?> fieldInsn = Class.forName("org.objectweb.asm.tree.FieldInsnNode");
        Class<?> methodInsn = Class.forName("org.objectweb.asm.tree.MethodInsnNode");
        Class<?> typeInsn = Class.forName("org.objectweb.asm.tree.TypeInsnNode");

        Object r = reader.getConstructor(byte[].class).newInstance(new Object[]{bytes});
        Object node = cn.newInstance();
        // Parse flags 0 keep debug information and stack map frames as they were read.
        reader.getMethod("accept", cv, int.class).invoke(r, node, 0);
        String owner = (String) cn.getField("name").get(node);
        List<?> methods = (List<?>) cn.getField("methods").get(node);

        Method toArray = list.getMethod("toArray");
        Method insertBefore = list.getMethod("insertBefore", insn, list);
        Method insert = list.getMethod("insert", list);
        Method add = list.getMethod("add", insn);
        Method getOpcode = insn.getMethod("getOpcode");

        Constructor<?> inC = in.getConstructor(int.class);
        Constructor<?> varC = varInsn.getConstructor(int.class, int.class);
        Constructor<?> fieldC = fieldInsn.getConstructor(int.class, String.class, String.class, String.class);
        Constructor<?> typeC = typeInsn.getConstructor(int.class, String.class);
        Constructor<?> methodC;
        // Some ASM releases have only the five-argument MethodInsnNode constructor with an
        // interface flag; whichever form exists is kept here, and newMethodInsn picks the one that
        // is not null.
        Constructor<?> methodCInterface = null;
        try {
            methodC = methodInsn.getConstructor(int.class, String.class, String.class, String.class);
        } catch (NoSuchMethodException e) {
            methodC = null;
            methodCInterface = methodInsn.getConstructor(int.class, String.class, String.class, String.class, boolean.class);
        }

        Field mName = Class.forName("org.objectweb.asm.tree.MethodNode").getField("name");
        Field mDesc = Class.forName("org.objectweb.asm.tree.MethodNode").getField("desc");
        Field mInstructions = Class.forName("org.objectweb.asm.tree.MethodNode").getField("instructions");
        Field fName = fieldInsn.getField("name");
        Field fDesc = fieldInsn.getField("desc");
        Field fOwner = fieldInsn.getField("owner");
        Field miName = methodInsn.getField("name");
        Field miOwner = methodInsn.getField("owner");

        int changed = 0;
        int quarryHooks = 0;
        String hook = hookName(kind);
        for (Object method : methods) {
            Object instructions = mInstructions.get(method);
            // The list is copied to an array before editing, so insertions made below do not
            // disturb this walk and are never revisited.
            Object[] array = (Object[]) toArray.invoke(instructions);
            boolean wrappedQuarry = false;

            // The quarry tick method is recognised by shape as well as by name: a no-argument void
            // method named g or updateEntity that both touches a field named inProcess and calls
            // useEnergy on an IPowerProvider owner.
            if (kind == 1 && "()V".equals(mDesc.get(method))) {
                String methodName = (String) mName.get(method);
                if ("g".equals(methodName) || "updateEntity".equals(methodName)) {
                    boolean hasInProcess = false;
                    boolean hasUseEnergy = false;
                    for (Object insnNode : array) {
                        if (fieldInsn.isInstance(insnNode) && "inProcess".equals(fName.get(insnNode))) {
                            hasInProcess = true;
                        }
                        if (methodInsn.isInstance(insnNode)) {
                            String calledName = (String) miName.get(insnNode);
                            String calledOwner = (String) miOwner.get(insnNode);
                            if ("useEnergy".equals(calledName)
                                    && calledOwner.indexOf("buildcraft/api/power/IPowerProvider") >= 0) {
                                hasUseEnergy = true;
                            }
                        }
                    }
                    if (hasInProcess && hasUseEnergy) {
                        wrappedQuarry = true;
                    }
                }
            }

            // Wrap every assignment this.powerProvider = value into this.powerProvider = hook(value, this)
            for (Object ins : array) {
                if ((Integer) getOpcode.invoke(ins) != 181) continue; // putfield
                // Only stores into this class's own powerProvider field with the IPowerProvider
                // descriptor are wrapped; a same-named field of another owner is skipped.
                if (!fieldInsn.isInstance(ins)) continue;
                String fname = (String) fName.get(ins);
                String fdesc = (String) fDesc.get(ins);
                String fowner = (String) fOwner.get(ins);
                if (!"powerProvider".equals(fname) || !"Lbuildcraft/api/power/IPowerProvider;".equals(fdesc)) continue;
                if (!owner.equals(fowner)) continue;

                // Before putfield the stack is [this, value]; swap gives [value, this], and dup_x1
                // gives [this, value, this]. The hook then consumes (value, this) and checkcast
                // restores the interface type, leaving [this, wrapped] for the original putfield.
                Object bridge = list.newInstance();
                add.invoke(bridge, inC.newInstance(95));                                  // swap
                add.invoke(bridge, inC.newInstance(90));                               // dup_x1
                // Opcode 184 is INVOKESTATIC, and the owner is a class, so the interface flag is
                // false.
                add.invoke(bridge, newMethodInsn(methodC, methodCInterface, 184, "fzo/bc3/FZOBCPowerHooks", hook,
                        "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", false));
                add.invoke(bridge, typeC.newInstance(192, "buildcraft/api/power/IPowerProvider"));
                insertBefore.invoke(instructions, ins, bridge);
                changed++;
            }

            if (wrappedQuarry) {
                Object tickHook = list.newInstance();
                add.invoke(tickHook, varC.newInstance(25, 0));                               // aload_0
                add.invoke(tickHook, fieldC.newInstance(180, owner, "powerProvider", "Lbuildcraft/api/power/IPowerProvider;"));
                add.invoke(tickHook, newMethodInsn(methodC, methodCInterface, 184, "fzo/bc3/FZOBCPowerHooks", "tickQuarry",
                        "(Ljava/lang/Object;)V", false));
                // insert with a single list prepends it, so tickQuarry(this.powerProvider) runs
                // before any of the original body on each tick; 25 is ALOAD and 180 is GETFIELD.
                insert.invoke(instructions, tickHook);
                quarryHooks++;
                System.out.println("[FZOIndustrialCompat-v0.3.1] Quarry tick method detected as "
                        + mName.get(method) + mDesc.get(method));
            }
        }
        // Each target must have exactly two wrapped assignments, and the quarry must also have
        // exactly one tick hook. Any other count discards the edited node by returning the input
        // array.
        boolean okStructure = changed == 2
                && (kind != 1 || quarryHooks == 1);
        if (!okStructure) {
            System.err.println("[FZOIndustrialCompat-v0.3.1] Structural mismatch in " + name
                    + ": powerProvider assignments=" + changed + ", quarryTickHooks=" + quarryHooks
                    + "; expected assignments=2" + (kind == 1 ? ", tickHooks=1" : ""));
            return bytes;
        }

        // Writer flag 1 asks ASM to recompute max stack and locals, which is needed because dup_x1
        // raises the stack depth by one.
        Object writerObj = writer.getConstructor(int.class).newInstance(Integer.valueOf(1));
        cn.getMethod("accept", cv).invoke(node, writerObj);
        byte[] out = (byte[]) writer.getMethod("toByteArray").invoke(writerObj);
        System.out.println("[FZOIndustrialCompat-v0.3.1] Structure OK for " + name
                + ": powerProvider assignments=" + changed
                + (kind == 1 ? ", tickHooks=" + quarryHooks : ""));
        return out;
    }

    /**
     * Builds a MethodInsnNode with whichever constructor was found; iface is used only by the
     * five-argument form.
     */
    private static Object newMethodInsn(Constructor<?> classic, Constructor<?> withInterface, int opcode, String owner,
                                        String name, String desc, boolean iface) throws Exception {
        if (classic != null) return classic.newInstance(opcode, owner, name, desc);
        return withInterface.newInstance(opcode, owner, name, desc, iface);
    }

    /**
     * Any kind other than 1 to 3 maps to wrapMiningWell; patch is only reached for kinds 1 to 4.
     */
    private static String hookName(int kind) {
        if (kind == 1) return "wrapQuarry";
        if (kind == 2) return "wrapPump";
        if (kind == 3) return "wrapRefinery";
        return "wrapMiningWell";
    }

    private static String expectedHash(int kind) {
        if (kind == 1) return HASH_QUARRY;
        if (kind == 2) return HASH_PUMP;
        if (kind == 3) return HASH_REFINERY;
        if (kind == 4) return HASH_MINING_WELL;
        return null;
    }

    /**
     * Gives the lowercase hex digest, two characters per byte and 64 in all; for example byte 0x0a
     * gives v = 10, which is below 16, so "0a" is written.
     */
    private static String sha256(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(bytes);
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < hash.length; i++) {
                int v = hash[i] & 255;
                if (v < 16) out.append('0');
                out.append(Integer.toHexString(v));
            }
            return out.toString();
        } catch (Throwable t) {
            return "unavailable";
        }
    }
}
