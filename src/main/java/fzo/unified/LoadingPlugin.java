/*
 * Tells FML, during early loading, which two class transformers to install and which class to
 * build as the mod container.
 */
package fzo.unified;

import cpw.mods.fml.relauncher.IFMLLoadingPlugin;

/** Named by the jar manifest's FMLCorePlugin entry; tells FML which transformers and container to use. */
public final class LoadingPlugin implements IFMLLoadingPlugin {
    @Override
    public String[] getASMTransformerClass() {
        return new String[] {"fzo.unified.Transformer", "fzo.camerafix.Transformer"};
    }

    @Override
    public String getModContainerClass() {
        return "fzo.unified.CompatContainer";
    }
}
