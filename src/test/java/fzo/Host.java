/*
 * Rebuilds the host's class loading for tests: a RelaunchClassLoader over the main and stub code
 * locations, with every transformer that LoadingPlugin names and then any extras. Tests load
 * classes through type and build objects with make. They reach members with call, get and set,
 * which find methods, constructors and fields by name and argument count up the superclass chain
 * and open them with setAccessible. bytes, renamed and output supply raw class files, altered
 * class files and captured console text for checks below the object level.
 */
package fzo;

import cpw.mods.fml.relauncher.IClassTransformer;
import cpw.mods.fml.relauncher.RelaunchClassLoader;

import fzo.unified.LoadingPlugin;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/** Loads classes as the host does: a new relaunch loader with the transformers LoadingPlugin names. */
public final class Host {
    public final RelaunchClassLoader loader;

    /** Extra transformers run after the plugin's, as test stand-ins for a pin that passed. */
    public Host(String... extraTransformers) throws Exception {
        URL main = LoadingPlugin.class.getProtectionDomain().getCodeSource().getLocation();
        URL stubs = IClassTransformer.class.getProtectionDomain().getCodeSource().getLocation();
        loader = new RelaunchClassLoader(new URL[] {main, stubs});
        // The plugin's transformers are registered first, so any extra transformer sees bytes they
        // have already changed.
        for (String transformer : new LoadingPlugin().getASMTransformerClass()) loader.registerTransformer(transformer);
        for (String transformer : extraTransformers) loader.registerTransformer(transformer);
    }

    public Class<?> type(String name) throws Exception {
        // Initializing through loader sends the class, and the classes it references, through the
        // registered transformers.
        return Class.forName(name, true, loader);
    }

    /** An item stack of the stand-in item id 1 holding this much charge. */
    public Object stack(int charge) throws Exception {
        Object stack = make("ur", 1, 1, 0);
        call(type("ic2.core.item.ElectricItem"), "charge", stack, charge, 0, true, false);
        return stack;
    }

    public static int charge(Object stack) throws Exception {
        return (Integer) call(get(stack, "d"), "e", "charge");
    }

    /** The class file as the host reads it. */
    public byte[] bytes(String name) throws Exception {
        // Reads by resource name through getResource, so the bytes have not passed any
        // transformer; only dots are replaced, so a nested class name must already contain its $.
        return RelaunchClassLoader.read(loader.getResource(name.replace('.', '/') + ".class"));
    }

    /** The class file with one method renamed, or dropped when newName is null. */
    public byte[] renamed(String name, String method, String newName) throws Exception {
        ClassNode node = new ClassNode();
        new ClassReader(bytes(name)).accept(node, 0);
        // Iterates over a copy because removing from node.methods while iterating over it would
        // throw ConcurrentModificationException; every overload with that name is renamed or
        // dropped.
        for (MethodNode m : (List<MethodNode>) (List) new java.util.ArrayList<Object>(node.methods)) {
            if (!m.name.equals(method)) continue;
            if (newName == null) node.methods.remove(m);
            else m.name = newName;
        }
        ClassWriter writer = new ClassWriter(0);
        node.accept(writer);
        return writer.toByteArray();
    }

    /** A new instance by the constructor with this many arguments. */
    public Object make(String name, Object... args) throws Exception {
        // Constructors are tried in the order getDeclaredConstructors returns them, and the first
        // whose parameter types accept the arguments wins, so among overloads of equal arity the
        // order decides.
        for (Constructor<?> c : type(name).getDeclaredConstructors()) {
            if (c.getParameterTypes().length != args.length) continue;
            c.setAccessible(true);
            try {
                return c.newInstance(args);
            } catch (IllegalArgumentException wrongTypes) {
                continue;
            } catch (InvocationTargetException e) {
                throw rethrow(e);
            }
        }
        throw new NoSuchMethodException(name + ".<init>");
    }

    /** Calls a method found by name and argument count; a Class target means a static call. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        // A Class target selects a static lookup on that class, so a Class object can never be the
        // receiver of an instance call.
        return invoke(target instanceof Class ? (Class<?>) target : target.getClass(), name, target, args);
    }

    private static Object invoke(Class<?> type, String name, Object target, Object[] args) throws Exception {
        // Walks from the runtime class up to Object, so private and inherited methods are found
        // too; a subclass method whose arguments don't fit falls through to the superclass.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterTypes().length != args.length) continue;
                method.setAccessible(true);
                try {
                    return method.invoke(target instanceof Class ? null : target, args);
                } catch (IllegalArgumentException wrongTypes) {
                    continue;
                } catch (InvocationTargetException e) {
                    throw rethrow(e);
                }
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    private static Exception rethrow(InvocationTargetException e) {
        Throwable cause = e.getCause();
        // Errors such as assertion failures pass through unchanged; any other cause is handed back
        // for the caller to throw.
        if (cause instanceof Error) throw (Error) cause;
        return (Exception) cause;
    }

    public static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof Class ? null : target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    private static Field field(Object target, String name) throws Exception {
        // Takes the first declared field of that name from the class upward, so a subclass field
        // hides a superclass field with the same name.
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Runs the work and returns what it printed to standard output and error. */
    public static String output(Callable<?> work) throws Exception {
        // Both streams go into one UTF-8 buffer so that output and error lines interleave in print
        // order. They are restored in finally even when work throws, and in that case no text is
        // returned.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        PrintStream into = new PrintStream(captured, true, "UTF-8");
        System.setOut(into);
        System.setErr(into);
        try {
            work.call();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return captured.toString("UTF-8");
    }
}
