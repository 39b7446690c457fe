// Stand-in for FML's relaunch class loader: loads the game, the mods and the core mods child-first
// and runs every registered transformer over each class it defines.
package cpw.mods.fml.relauncher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public class RelaunchClassLoader extends URLClassLoader {
    private static final String[] PARENT_PACKAGES = {"java.", "javax.", "sun.", "org.objectweb.asm.",
            "com.google.common.", "org.lwjgl.", "org.junit.", "cpw.mods.fml.relauncher."};

    private final List<IClassTransformer> transformers = new ArrayList<IClassTransformer>();

    public RelaunchClassLoader(URL[] sources) {
        super(sources, RelaunchClassLoader.class.getClassLoader());
    }

    /** Loads the transformer through this loader, so it sees the classes the game sees. */
    public void registerTransformer(String className) throws Exception {
        transformers.add((IClassTransformer) loadClass(className).newInstance());
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : PARENT_PACKAGES) {
            if (name.startsWith(prefix)) return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                try {
                    loaded = findClass(name);
                } catch (ClassNotFoundException notHere) {
                    return super.loadClass(name, resolve);
                }
            }
            if (resolve) resolveClass(loaded);
            return loaded;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        URL resource = findResource(name.replace('.', '/') + ".class");
        // A class with no file fails here before any transformer runs; FML's loader hands the
        // transformers null bytes instead, so a transformer there can supply a class that has no
        // file.
        if (resource == null) throw new ClassNotFoundException(name);
        try {
            byte[] bytes = read(resource);
            for (IClassTransformer transformer : new ArrayList<IClassTransformer>(transformers)) {
                bytes = transformer.transform(name, bytes);
            }
            return defineClass(name, bytes, 0, bytes.length);
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    public static byte[] read(URL resource) throws IOException {
        InputStream input = resource.openStream();
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) output.write(buffer, 0, n);
            return output.toByteArray();
        } finally {
            input.close();
        }
    }
}
