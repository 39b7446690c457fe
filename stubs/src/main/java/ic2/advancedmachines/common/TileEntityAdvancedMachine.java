// Stand-in for Advanced Machines' machine tile: spins up while it can work, spins down otherwise,
// and advances its progress by its speed while it works.
package ic2.advancedmachines.common;

public class TileEntityAdvancedMachine {
    public static final int MAX_SPEED = 10000;
    public int energy;
    public int energyConsume = 15;
    public int speed;
    public short progress;
    public boolean active;
    public boolean hasInput;

    public boolean canOperate() {
        return hasInput;
    }

    public void g() {
        boolean wasActive = active;
        int oldSpeed = speed;
        boolean canOperate = canOperate();
        if (energy > 0) {
            if (canOperate) {
                if (speed < MAX_SPEED) speed++;
                energy -= energyConsume;
            } else {
                if (speed > 0) speed--;
                energy -= AdvancedMachines.defaultEnergyConsume;
            }
        }
        if (canOperate) {
            progress = (short) (progress + speed / 30 + 1);
        }
        active = canOperate && (wasActive || speed > oldSpeed);
        if (progress >= 4000) progress = 0;
    }
}
