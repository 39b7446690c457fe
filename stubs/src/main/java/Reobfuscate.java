// Build step of the stand-ins: moves net/minecraft/src/* to the unnamed package in every class.
// Method code keeps its instructions and local slots; only the names in them change.
import java.io.File;
import java.nio.file.Files;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.Remapper;
import org.objectweb.asm.commons.RemappingClassAdapter;

public final class Reobfuscate {
    private static final String PREFIX = "net/minecraft/src/";

    private static final Remapper NAMES = new Remapper() {
        @Override
        public String map(String name) {
            return name.startsWith(PREFIX) ? name.substring(PREFIX.length()) : name;
        }
    };

    public static void main(String[] args) throws Exception {
        File root = new File(args[0]);
        walk(root, root);
        new File(root, PREFIX).delete();
    }

    private static void walk(File root, File file) throws Exception {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) walk(root, child);
            return;
        }
        if (!file.getName().endsWith(".class")) return;
        ClassWriter writer = new ClassWriter(0);
        ClassVisitor remapper = new RemappingClassAdapter(writer, NAMES) {
            @Override
            protected MethodVisitor createRemappingMethodAdapter(int access, String desc, MethodVisitor next) {
                // Stands in for ASM's RemappingMethodAdapter, which passes locals through
                // LocalVariablesSorter; unlike that adapter, Code renames nothing in invokedynamic
                // instructions or method annotations, so those pass through as written.
                return new Code(next);
            }
        };
        new ClassReader(Files.readAllBytes(file.toPath())).accept(remapper, 0);
        String path = root.toPath().relativize(file.toPath()).toString();
        File target = path.startsWith(PREFIX) ? new File(root, path.substring(PREFIX.length())) : file;
        Files.write(target.toPath(), writer.toByteArray());
        if (target != file) file.delete();
    }

    /** Renames the types that instructions, frames and debug entries name. */
    private static final class Code extends MethodVisitor {
        Code(MethodVisitor next) {
            super(Opcodes.ASM5, next);
        }

        @Override
        public void visitTypeInsn(int opcode, String type) {
            super.visitTypeInsn(opcode, NAMES.mapType(type));
        }

        @Override
        public void visitFieldInsn(int opcode, String owner, String name, String desc) {
            super.visitFieldInsn(opcode, NAMES.mapType(owner), name, NAMES.mapDesc(desc));
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
            super.visitMethodInsn(opcode, NAMES.mapType(owner), name, NAMES.mapMethodDesc(desc), itf);
        }

        @Override
        public void visitLdcInsn(Object value) {
            super.visitLdcInsn(NAMES.mapValue(value));
        }

        @Override
        public void visitMultiANewArrayInsn(String desc, int dimensions) {
            super.visitMultiANewArrayInsn(NAMES.mapDesc(desc), dimensions);
        }

        @Override
        public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
            super.visitTryCatchBlock(start, end, handler, type == null ? null : NAMES.mapType(type));
        }

        @Override
        public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
            super.visitLocalVariable(name, NAMES.mapDesc(desc), NAMES.mapSignature(signature, true), start, end, index);
        }

        @Override
        public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
            super.visitFrame(type, nLocal, types(local), nStack, types(stack));
        }

        private static Object[] types(Object[] entries) {
            if (entries == null) return null;
            Object[] mapped = entries.clone();
            for (int i = 0; i < mapped.length; i++) {
                if (mapped[i] instanceof String) mapped[i] = NAMES.mapType((String) mapped[i]);
            }
            return mapped;
        }
    }
}
