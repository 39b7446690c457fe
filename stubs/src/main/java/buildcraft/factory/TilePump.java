// Stand-in for BuildCraft's pump: each work cycle it pumps one liquid block for 10 MJ.
package buildcraft.factory;

import buildcraft.api.power.IPowerProvider;
import buildcraft.api.power.PowerFramework;

public class TilePump {
    public IPowerProvider powerProvider;
    public int pumped;

    public TilePump() {
        powerProvider = PowerFramework.currentFramework.createPowerProvider();
        powerProvider.configure(20, 1, 25, 10, 1000);
    }

    public void setPowerProvider(IPowerProvider provider) {
        powerProvider = provider;
    }

    public void doWork() {
        if (powerProvider.useEnergy(10, 10, true) < 10) return;
        pumped++;
    }
}
