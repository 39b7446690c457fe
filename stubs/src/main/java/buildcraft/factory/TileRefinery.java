// Stand-in for BuildCraft's refinery: each work cycle it refines one unit for 1 MJ.
package buildcraft.factory;

import buildcraft.api.power.IPowerProvider;
import buildcraft.api.power.PowerFramework;

public class TileRefinery {
    public IPowerProvider powerProvider;
    public int refined;

    public TileRefinery() {
        powerProvider = PowerFramework.currentFramework.createPowerProvider();
        powerProvider.configure(20, 1, 25, 1, 1000);
    }

    public void setPowerProvider(IPowerProvider provider) {
        powerProvider = provider;
    }

    public void doWork() {
        if (powerProvider.useEnergy(1, 1, true) < 1) return;
        refined++;
    }
}
