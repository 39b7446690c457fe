// Stand-in for BuildCraft's quarry: while in process, each tick it spends power to move its head.
package buildcraft.factory;

import buildcraft.api.power.IPowerProvider;
import buildcraft.api.power.PowerFramework;

public class TileQuarry {
    public IPowerProvider powerProvider;
    public boolean inProcess = true;
    public float headTravel;

    public TileQuarry() {
        powerProvider = PowerFramework.currentFramework.createPowerProvider();
        powerProvider.configure(20, 1, 100, 25, 15000);
    }

    public void setPowerProvider(IPowerProvider provider) {
        powerProvider = provider;
    }

    public void g() {
        if (!inProcess) return;
        float energy = 2 + powerProvider.getEnergyStored() / 1000;
        headTravel += powerProvider.useEnergy(energy, energy, true) / 20;
    }
}
