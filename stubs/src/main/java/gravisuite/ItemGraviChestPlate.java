// Stand-in for GraviSuite's gravitation chestplate: flight costs dischargeOnTick, boosted flight
// three times that; while boosting, boostMultiplier speeds up the player's motion.
package gravisuite;

import ic2.core.item.ElectricItem;
import net.minecraft.src.qx;
import net.minecraft.src.ur;

public class ItemGraviChestPlate {
    public static int dischargeOnTick = 416;
    public static int boostMultiplier = 3;

    public boolean fly(ur stack, qx player) {
        boolean boost = Keyboard.isBoostKeyDown(player);
        if (!ElectricItem.use(stack, boost ? dischargeOnTick * 3 : dischargeOnTick, player)) return false;
        if (boost) {
            player.motionX *= boostMultiplier;
            player.motionZ *= boostMultiplier;
        }
        return true;
    }
}
