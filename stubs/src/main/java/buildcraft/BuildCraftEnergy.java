// Stand-in for BuildCraft Energy's mod class: its still oil block.
package buildcraft;

import net.minecraft.src.amq;

public class BuildCraftEnergy {
    public static amq oilStill = new amq(1520, 100.0F, false);
}
