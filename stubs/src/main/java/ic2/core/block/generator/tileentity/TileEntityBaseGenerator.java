// Stand-in for IC2's generator base: burns fuel into stored EU, one fuel unit per tick.
package ic2.core.block.generator.tileentity;

import net.minecraft.src.TileEntity;

public class TileEntityBaseGenerator extends TileEntity {
    public int fuel;
    public short storage;
    public int maxStorage;
    public int production;

    public boolean isConverting() {
        return fuel > 0 && storage + production <= maxStorage;
    }

    public boolean gainEnergy() {
        if (isConverting()) {
            storage = (short) (storage + production);
            fuel--;
            return true;
        }
        return false;
    }

    public void g() {
        gainEnergy();
    }
}
