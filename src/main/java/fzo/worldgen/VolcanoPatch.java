/*
 * Rewrites one generator class with ASM so that its generate method becomes a single static call
 * to VolcanoHooks.generate. apply checks the class name and superclass, finds method a with the
 * expected descriptor, and confirms its body has a known shape before discarding it. The new body
 * passes the world, the random and three coordinates from locals 1 to 5, plus three int fields
 * read from the superclass, and returns the hook's boolean. The rewritten bytes go through
 * AnchorPatch.verify before being returned, and each failed check throws IllegalStateException.
 */
package fzo.worldgen;

import fzo.rail.AnchorPatch;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class VolcanoPatch implements Opcodes
{
    public static final String TARGET = "com.eloraam.redpower.world.WorldGenVolcano";

    public static byte[] apply(String name, byte[] data) throws Exception
    {
        if (!TARGET.equals(name))
        {
            throw new IllegalStateException("Wrong volcano target");
        }

        ClassNode node = new ClassNode();
        new ClassReader(data).accept(node, 0);
        if (!node.name.equals(TARGET.replace('.', '/'))
                || !node.superName.equals("com/eloraam/redpower/world/WorldGenCustomOre"))
        {
            throw new IllegalStateException("Unexpected volcano hierarchy");
        }

        MethodNode generate = null;
        // When several methods match, the last one found is patched.
        for (MethodNode candidate : node.methods)
        {
            if (candidate.name.equals("a")
                    && candidate.desc.equals("(Lyc;Ljava/util/Random;III)Z"))
            {
                generate = candidate;
            }
        }
        if (generate == null)
        {
            throw new IllegalStateException("Missing volcano generator");
        }

        int trees = 0;
        int blocks = 0;
        for (AbstractInsnNode instruction : generate.instructions.toArray())
        {
            if (instruction instanceof MethodInsnNode
                    && ((MethodInsnNode) instruction).name.equals("eatTree"))
            {
                trees++;
            }
            if (instruction instanceof FieldInsnNode
                    && ((FieldInsnNode) instruction).name.equals("numberOfBlocks"))
            {
                blocks++;
            }
        }
        // The body must contain exactly one eatTree call and exactly three numberOfBlocks field
        // accesses; any other count leaves the class unpatched.
        if (trees != 1 || blocks != 3)
        {
            throw new IllegalStateException("Unexpected volcano structure: "
                    + trees + "/" + blocks);
        }

        // Replace the generator body with a call into VolcanoHooks passing world, random, position and ore fields
        generate.instructions.clear();
        // Try-catch entries and local variable entries refer to labels of the removed code, so
        // they must go with it.
        generate.tryCatchBlocks.clear();
        if (generate.localVariables != null)
        {
            generate.localVariables.clear();
        }
        generate.instructions.add(new VarInsnNode(ALOAD, 1));
        generate.instructions.add(new VarInsnNode(ALOAD, 2));
        for (int i = 3; i <= 5; i++)
        {
            generate.instructions.add(new VarInsnNode(ILOAD, i));
        }
        for (String field : new String[] {"minableBlockId", "minableBlockMeta",
                "numberOfBlocks"})
        {
            generate.instructions.add(new VarInsnNode(ALOAD, 0));
            // The fields are referenced on the superclass, whose name the hierarchy check has
            // already pinned.
            generate.instructions.add(new FieldInsnNode(GETFIELD,
                    node.superName, field, "I"));
        }
        generate.instructions.add(new MethodInsnNode(INVOKESTATIC,
                "fzo/worldgen/VolcanoHooks", "generate",
                "(Ljava/lang/Object;Ljava/util/Random;IIIIII)Z"));
        generate.instructions.add(new InsnNode(IRETURN));
        // Six slots hold this, the world, the random and the three coordinates.
        generate.maxLocals = 6;

        // COMPUTE_MAXS recomputes the stack size for the new, shorter body.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        byte[] patched = writer.toByteArray();
        AnchorPatch.verify(patched);
        return patched;
    }
}
