// Stand-in for Forestry's electrical engine: turns stored EU into MJ, one cycle per burn.
package forestry.energy.gadgets;

public class EngineTin {
    public static class EuConfig {
        public int euForCycle = 6;
        public int mjPerCycle;
    }

    public EuConfig euConfig = new EuConfig();
    public int storedEU;
    public int currentOutput;
    public int energy;
    public int maxEnergy = 10000;

    public void addEnergy(int amount) {
        energy = Math.min(maxEnergy, energy + amount);
    }

    public void burn() {
        currentOutput = 0;
        EuConfig config = euConfig;
        if (storedEU >= config.euForCycle) {
            storedEU -= config.euForCycle;
            currentOutput = config.mjPerCycle;
            addEnergy(config.mjPerCycle);
        }
    }
}
