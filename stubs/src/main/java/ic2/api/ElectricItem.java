// Stand-in for IC2's electric item API, as other mods reach the item charge.
package ic2.api;

import net.minecraft.src.qx;
import net.minecraft.src.ur;

public final class ElectricItem {
    private ElectricItem() {
    }

    public static boolean canUse(ur stack, int amount) {
        return ic2.core.item.ElectricItem.canUse(stack, amount);
    }

    public static boolean use(ur stack, int amount, qx player) {
        return ic2.core.item.ElectricItem.use(stack, amount, player);
    }
}
