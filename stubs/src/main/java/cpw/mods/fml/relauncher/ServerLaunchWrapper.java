// Stand-in for FML's server launcher: finds the core mod by its jar's FMLCorePlugin attribute,
// registers its transformers in a relaunch class loader and starts the server through it.
package cpw.mods.fml.relauncher;

import java.io.File;
import java.net.URL;
import java.util.jar.JarFile;

public final class ServerLaunchWrapper {
    private ServerLaunchWrapper() {
    }

    public static void main(String[] args) throws Exception {
        // Only this one jar is searched; FML scans its coremods folder for jars whose manifest
        // names an FMLCorePlugin.
        File coreMod = new File(args[0]);
        JarFile jar = new JarFile(coreMod);
        String pluginName;
        try {
            pluginName = jar.getManifest().getMainAttributes().getValue("FMLCorePlugin");
        } finally {
            jar.close();
        }
        if (pluginName == null) throw new IllegalStateException("No FMLCorePlugin in " + coreMod);
        URL host = ServerLaunchWrapper.class.getProtectionDomain().getCodeSource().getLocation();
        RelaunchClassLoader loader = new RelaunchClassLoader(new URL[] {coreMod.toURI().toURL(), host});
        System.out.println("[FML] Loading core mod plugin " + pluginName + " from " + coreMod.getName());
        IFMLLoadingPlugin plugin = (IFMLLoadingPlugin) loader.loadClass(pluginName).newInstance();
        for (String transformer : plugin.getASMTransformerClass()) {
            System.out.println("[FML] Registering transformer " + transformer);
            loader.registerTransformer(transformer);
        }
        Thread.currentThread().setContextClassLoader(loader);
        loader.loadClass("net.minecraft.server.MinecraftServer").getMethod("main", String[].class)
                .invoke(null, (Object) new String[] {plugin.getModContainerClass()});
    }
}
