// Stand-in for FML's load controller, handed to a container when it joins the mod event bus.
package cpw.mods.fml.common;

public class LoadController {
}
