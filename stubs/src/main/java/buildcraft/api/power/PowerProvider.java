// Stand-in for BuildCraft's power provider: stores what it receives up to its capacity, loses
// powerLoss every powerLossRegularity updates, and pays out between min and max on use.
package buildcraft.api.power;

import net.minecraftforge.common.ForgeDirection;

public class PowerProvider implements IPowerProvider {
    private int latency;
    private int minEnergyReceived;
    private int maxEnergyReceived;
    private int minActivationEnergy;
    private int maxEnergyStored;
    private int powerLoss = 1;
    private int powerLossRegularity = 100;
    private int updates;
    private float energyStored;

    public int getLatency() { return latency; }

    public int getMinEnergyReceived() { return minEnergyReceived; }

    public int getMaxEnergyReceived() { return maxEnergyReceived; }

    public int getActivationEnergy() { return minActivationEnergy; }

    public int getMaxEnergyStored() { return maxEnergyStored; }

    public float getEnergyStored() { return energyStored; }

    public void configure(int latency, int minEnergyReceived, int maxEnergyReceived, int minActivationEnergy, int maxStoredEnergy) {
        this.latency = latency;
        this.minEnergyReceived = minEnergyReceived;
        this.maxEnergyReceived = maxEnergyReceived;
        this.minActivationEnergy = minActivationEnergy;
        this.maxEnergyStored = maxStoredEnergy;
    }

    public void configurePowerPerdition(int powerLoss, int powerLossRegularity) {
        this.powerLoss = powerLoss;
        this.powerLossRegularity = powerLossRegularity;
    }

    /**
     * The receptor is ignored and doWork never runs, unlike BuildCraft, where update calls doWork
     * once stored energy reaches the activation energy; only the loss applies here, 1 on every
     * 100th call by default.
     */
    public void update(IPowerReceptor receptor) {
        if (powerLossRegularity > 0 && ++updates % powerLossRegularity == 0) {
            energyStored = Math.max(0F, energyStored - powerLoss);
        }
    }

    public float useEnergy(float min, float max, boolean doUse) {
        if (energyStored < min) return 0F;
        float used = Math.min(max, energyStored);
        if (doUse) energyStored -= used;
        return used;
    }

    public void receiveEnergy(float quantity, ForgeDirection from) {
        energyStored = Math.min(maxEnergyStored, energyStored + quantity);
    }
}
