// Stand-in for FML's post-initialization event, posted on the mod event bus.
package cpw.mods.fml.common.event;

public class FMLPostInitializationEvent {
}
