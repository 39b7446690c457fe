// Stand-in for GraviSuite's gravitation chestplate: flight costs dischargeOnTick, boosted flight
// that times boostMultiplier.
package gravisuite;

import ic2.core.item.ElectricItem;
import net.minecraft.src.qx;
import net.minecraft.src.ur;

public class ItemGraviChestPlate {
    public static int dischargeOnTick = 416;
    public static int boostMultiplier = 3;

    public boolean fly(ur stack, qx player) {
        int cost = Keyboard.isBoostKeyDown(player) ? dischargeOnTick * boostMultiplier : dischargeOnTick;
        return ElectricItem.use(stack, cost, player);
    }
}
