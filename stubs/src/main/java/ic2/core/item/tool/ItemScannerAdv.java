// Stand-in for IC2's advanced ore scanner: a wider scan at a higher cost.
package ic2.core.item.tool;

import ic2.core.item.ElectricItem;
import net.minecraft.src.qx;
import net.minecraft.src.ur;

public class ItemScannerAdv extends ItemScanner {
    @Override
    public boolean scanArea(ur stack, qx player) {
        if (!ElectricItem.use(stack, 250, player)) return false;
        scans++;
        return true;
    }
}
