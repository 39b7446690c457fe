// Stand-in for FML's core mod loading plugin interface: the parts the host reads.
package cpw.mods.fml.relauncher;

public interface IFMLLoadingPlugin {
    String[] getASMTransformerClass();

    String getModContainerClass();
}
