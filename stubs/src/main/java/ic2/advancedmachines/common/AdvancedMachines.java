// Stand-in for the Advanced Machines mod class: its energy setting.
package ic2.advancedmachines.common;

public class AdvancedMachines {
    public static int defaultEnergyConsume = 3;
}
