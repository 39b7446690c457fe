// Stand-in for IC2's mining laser: a shot in the mode stored in the stack's tag costs that mode's
// energy; a horizontal shot at a clicked block has its own cost.
package ic2.core.item.tool;

import ic2.core.item.ElectricItem;
import net.minecraft.src.qx;
import net.minecraft.src.ur;
import net.minecraft.src.yc;

public class ItemToolMiningLaser {
    public int shots;

    public ur a(ur stack, yc world, qx player) {
        int[] costs = new int[] {1250, 100, 5000, 0, 2500, 10000, 5000};
        int mode = stack.d == null ? 0 : stack.d.e("laserSetting");
        if (ElectricItem.use(stack, costs[mode], player)) shots++;
        return stack;
    }

    public boolean onItemUseFirst(ur stack, qx player, yc world, int x, int y, int z, int side, float hitX, float hitY, float hitZ) {
        if (!ElectricItem.use(stack, 3000, player)) return false;
        shots++;
        return true;
    }
}
