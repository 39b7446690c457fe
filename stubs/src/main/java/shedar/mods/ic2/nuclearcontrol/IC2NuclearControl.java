// Stand-in for Nuclear Control's mod class: its energy setting.
package shedar.mods.ic2.nuclearcontrol;

public class IC2NuclearControl {
    public static IC2NuclearControl instance = new IC2NuclearControl();
    public int remoteThermalMonitorEnergyConsumption = 1;
}
