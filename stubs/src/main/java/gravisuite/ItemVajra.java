// Stand-in for GraviSuite's vajra: each block it breaks costs energyPerOperation.
package gravisuite;

import ic2.core.item.ElectricItem;
import net.minecraft.src.qx;
import net.minecraft.src.ur;

public class ItemVajra {
    public int energyPerOperation;

    public ItemVajra() {
        energyPerOperation = 3333;
    }

    public boolean breakBlock(ur stack, qx player) {
        return ElectricItem.use(stack, energyPerOperation, player);
    }
}
