// Stand-in for Logistics Pipes' soldering station: heats up, then solders, on BuildCraft power.
package logisticspipes.blocks;

import buildcraft.api.power.IPowerProvider;
import buildcraft.api.power.PowerFramework;

public class LogisticsSolderingTileEntity {
    public IPowerProvider powerProvider = PowerFramework.currentFramework.createPowerProvider();
    public boolean hasWork = true;
    public float heat;
    public float progress;

    public LogisticsSolderingTileEntity() {
        powerProvider.configure(10, 1, 100, 1, 1000);
    }

    public void g() {
        if (!hasWork || powerProvider.useEnergy(1, 1, false) < 1) return;
        if (heat < 100) heat += powerProvider.useEnergy(1, 10, true);
        else progress += powerProvider.useEnergy(1, 5, true);
    }
}
