// Stand-in for Railcraft's chunk loading module: registers the anchor recipes the settings allow.
package railcraft.common.modules;

import java.util.ArrayList;
import java.util.List;

import railcraft.common.carts.EnumCart;
import railcraft.common.core.RailcraftConfig;

public class ModuleChunkLoading {
    public static final List<String> recipes = new ArrayList<String>();

    public void initFirst() {
        if (RailcraftConfig.canCraftAnchors()) recipes.add("world anchor");
        if (RailcraftConfig.canCraftPersonalAnchors()) recipes.add("personal anchor");
        if (RailcraftConfig.canCraftPersonalAnchors()) recipes.add("personal anchor from world anchor");
        EnumCart worldCart = EnumCart.ANCHOR;
        EnumCart personalCart = EnumCart.ANCHOR_PERSONAL;
        if (RailcraftConfig.canCraftAnchors()) recipes.add("cart " + worldCart);
        if (RailcraftConfig.canCraftPersonalAnchors()) recipes.add("cart " + personalCart);
    }
}
