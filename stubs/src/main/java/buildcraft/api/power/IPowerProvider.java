// Stand-in for BuildCraft's power provider interface: an energy buffer with receive limits.
package buildcraft.api.power;

import net.minecraftforge.common.ForgeDirection;

public interface IPowerProvider {
    int getLatency();

    int getMinEnergyReceived();

    int getMaxEnergyReceived();

    int getActivationEnergy();

    int getMaxEnergyStored();

    float getEnergyStored();

    void configure(int latency, int minEnergyReceived, int maxEnergyReceived, int minActivationEnergy, int maxStoredEnergy);

    void configurePowerPerdition(int powerLoss, int powerLossRegularity);

    void update(IPowerReceptor receptor);

    float useEnergy(float min, float max, boolean doUse);

    void receiveEnergy(float quantity, ForgeDirection from);
}
