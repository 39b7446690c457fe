// Stand-in for Nuclear Control's remote thermal monitor: works while it can pay its consumption.
package shedar.mods.ic2.nuclearcontrol.tileentities;

import shedar.mods.ic2.nuclearcontrol.IC2NuclearControl;

public class TileEntityRemoteThermo {
    public int energy;
    public boolean powered;

    public int getConsumption() {
        return IC2NuclearControl.instance.remoteThermalMonitorEnergyConsumption;
    }

    public void g() {
        powered = energy >= getConsumption();
        if (powered) energy -= IC2NuclearControl.instance.remoteThermalMonitorEnergyConsumption;
    }
}
