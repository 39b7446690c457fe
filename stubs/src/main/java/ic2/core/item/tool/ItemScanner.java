// Stand-in for IC2's ore scanner: each scan costs energy from the scanner.
package ic2.core.item.tool;

import ic2.core.item.ElectricItem;
import net.minecraft.src.qx;
import net.minecraft.src.ur;

public class ItemScanner {
    public int scans;

    public boolean scanArea(ur stack, qx player) {
        if (!ElectricItem.use(stack, 50, player)) return false;
        scans++;
        return true;
    }

    public boolean scanColumn(ur stack, qx player) {
        if (!ElectricItem.use(stack, 50, player)) return false;
        scans++;
        return true;
    }

    public boolean scanBlock(ur stack, qx player) {
        if (!ElectricItem.use(stack, 50, player)) return false;
        scans++;
        return true;
    }
}
