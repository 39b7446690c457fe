// Stand-in for BuildCraft's combustion engine fuels: the liquids the engine burns, by liquid id.
package buildcraft.api.fuels;

import java.util.HashMap;
import java.util.Map;

import net.minecraftforge.liquids.LiquidStack;

public class IronEngineFuel {
    public static final Map<Integer, IronEngineFuel> fuels = new HashMap<Integer, IronEngineFuel>();
    public final int liquidId;
    public final float powerPerCycle;
    public final int totalBurningTime;

    public IronEngineFuel(int liquidId, float powerPerCycle, int totalBurningTime) {
        this.liquidId = liquidId;
        this.powerPerCycle = powerPerCycle;
        this.totalBurningTime = totalBurningTime;
        fuels.put(liquidId, this);
    }

    public static IronEngineFuel getFuelForLiquid(LiquidStack liquid) {
        return liquid == null ? null : fuels.get(liquid.itemID);
    }

    static {
        // These fuels are registered when the class loads; in BuildCraft, its energy module adds
        // them.
        new IronEngineFuel(11, 1, 20000);
        new IronEngineFuel(1520, 3, 20000);
        new IronEngineFuel(1522, 6, 100000);
    }
}
