// Stand-in for Railcraft's settings: whether anchors may be crafted.
package railcraft.common.core;

public class RailcraftConfig {
    public static boolean anchorsCraftable = true;
    public static boolean personalAnchorsCraftable = true;

    public static boolean canCraftAnchors() {
        return anchorsCraftable;
    }

    public static boolean canCraftPersonalAnchors() {
        return personalAnchorsCraftable;
    }
}
