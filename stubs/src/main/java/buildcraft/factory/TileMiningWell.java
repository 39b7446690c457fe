// Stand-in for BuildCraft's mining well: each work cycle it digs one block down for 25 MJ.
package buildcraft.factory;

import buildcraft.api.power.IPowerProvider;
import buildcraft.api.power.PowerFramework;

public class TileMiningWell {
    public IPowerProvider powerProvider;
    public int dug;

    public TileMiningWell() {
        powerProvider = PowerFramework.currentFramework.createPowerProvider();
        powerProvider.configure(20, 1, 25, 25, 1000);
    }

    public void setPowerProvider(IPowerProvider provider) {
        powerProvider = provider;
    }

    public void doWork() {
        if (powerProvider.useEnergy(25, 25, true) < 25) return;
        // This only counts, where BuildCraft's well digs the block below.
        dug++;
    }
}
