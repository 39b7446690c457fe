// Stand-in for IC2's miner: charges the drill and scanner it holds, and while it can operate it
// lowers its pipe below itself, digging out the block in the way; without a drill it withdraws
// the pipe.
package ic2.core.block.machine.tileentity;

import ic2.core.item.ElectricItem;
import net.minecraft.src.TileEntity;
import net.minecraft.src.ur;

public class TileEntityMiner extends TileEntity {
    public int energy;
    public int maxEnergy;
    public int maxInput;
    public int targetY;
    public ur drill;
    public ur scanner;
    public boolean diamondDrill;
    public int mined;

    public TileEntityMiner() {
        maxInput = 32;
        maxEnergy = 1000;
    }

    /** Takes up to the input limit, as far as the buffer has room; returns what is left over. */
    public int injectEnergy(int amount) {
        int taken = Math.max(0, Math.min(Math.min(amount, maxInput), maxEnergy - energy));
        energy += taken;
        return amount - taken;
    }

    public boolean isOperating() {
        return energy >= 100 && drill != null;
    }

    public void g() {
        if (drill != null) energy -= ElectricItem.charge(drill, energy, 2, false, false);
        if (scanner != null) energy -= ElectricItem.charge(scanner, energy, 2, false, false);
        if (!isOperating()) {
            if (drill == null && targetY < m - 1 && energy >= 2) {
                energy -= 2;
                targetY++;
            }
            return;
        }
        energy -= 1;
        mine();
    }

    public boolean mine() {
        if (targetY <= 1) return false;
        int below = k.a(l, targetY - 1, n);
        if (below == 7) return false;
        if (below != 0) {
            mineBlock();
            return true;
        }
        energy -= 3;
        targetY--;
        return true;
    }

    public void mineBlock() {
        int id = k.a(l, targetY - 1, n);
        if (id == 8 || id == 9 || id == 10 || id == 11) energy -= 20;
        else if (diamondDrill) energy -= 8;
        else energy -= 6;
        k.c(l, targetY - 1, n, 0, 0);
        mined++;
    }
}
