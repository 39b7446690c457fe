// Stand-in for IC2's pump: while powered, pumps the liquid source below it into its tank.
package ic2.core.block.machine.tileentity;

import net.minecraft.src.TileEntity;

public class TileEntityPump extends TileEntity {
    public int energy;
    public int liquidId;
    public int liquidAmount;

    public void g() {
        if (energy > 0 && liquidAmount == 0) {
            int id = k.a(l, m - 1, n);
            if (id != 9 && id != 11) return;
            if (energy > 0) {
                energy -= 1;
                k.c(l, m - 1, n, 0, 0);
                liquidId = id;
                liquidAmount = 1000;
            }
        }
    }
}
