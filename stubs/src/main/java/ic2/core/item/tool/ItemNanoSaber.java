// Stand-in for IC2's nano saber: drains while held active every 16 ticks, and on each hit.
package ic2.core.item.tool;

import ic2.core.item.ElectricItem;
import net.minecraft.src.lq;
import net.minecraft.src.md;
import net.minecraft.src.qx;
import net.minecraft.src.ur;
import net.minecraft.src.yc;

public class ItemNanoSaber {
    public static int ticker;

    public static void drainSaber(ur stack, int amount, qx player) {
        ElectricItem.use(stack, amount, player);
    }

    public void a(ur stack, yc world, lq entity, int slot, boolean selected) {
        if (ticker % 16 == 0 && selected && entity instanceof qx) drainSaber(stack, 512, (qx) entity);
        ticker++;
    }

    public boolean a(ur stack, md target, md attacker) {
        if (attacker instanceof qx) {
            drainSaber(stack, 400, (qx) attacker);
            drainSaber(stack, 100, (qx) attacker);
        }
        return true;
    }
}
