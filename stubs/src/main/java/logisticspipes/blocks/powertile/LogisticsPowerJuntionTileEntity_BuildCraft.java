// Stand-in for Logistics Pipes' power junction: pipes draw their work from its internal storage.
package logisticspipes.blocks.powertile;

import java.util.List;

public class LogisticsPowerJuntionTileEntity_BuildCraft {
    public static int POWER_USAGE_MULTIPLIER = 5;
    public int internalStorage;

    public boolean canUseEnergy(int amount, List<Object> providersToIgnore) {
        return internalStorage >= amount * POWER_USAGE_MULTIPLIER;
    }

    public boolean useEnergy(int amount, List<Object> providersToIgnore) {
        int cost = amount * POWER_USAGE_MULTIPLIER;
        if (internalStorage < cost) return false;
        internalStorage -= cost;
        return true;
    }
}
