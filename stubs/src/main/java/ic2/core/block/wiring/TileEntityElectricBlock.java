// Stand-in for IC2's energy storage block (BatBox and its kind): stored EU.
package ic2.core.block.wiring;

import ic2.api.IEnergyStorage;
import net.minecraft.src.TileEntity;

public class TileEntityElectricBlock extends TileEntity implements IEnergyStorage {
    public int energy;

    public int getStored() {
        return energy;
    }

    public void setStored(int energy) {
        this.energy = energy;
    }
}
