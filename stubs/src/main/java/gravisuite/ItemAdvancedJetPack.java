// Stand-in for GraviSuite's advanced jetpack: each tick of flight or hover costs energyPerTick,
// and boosting adds energyPerTick times boostMultiplier.
package gravisuite;

import ic2.core.item.ElectricItem;
import net.minecraft.src.qx;
import net.minecraft.src.ur;

public class ItemAdvancedJetPack {
    public static int energyPerTick = 12;
    public static int boostMultiplier = 5;

    public static void use(ur stack, int amount) {
        ElectricItem.use(stack, amount, null);
    }

    public static boolean useJetpack(qx player, boolean hover) {
        ur jetpack = player.armor[2];
        if (jetpack == null || !ElectricItem.canUse(jetpack, 1)) return false;
        use(jetpack, energyPerTick);
        if (Keyboard.isBoostKeyDown(player)) use(jetpack, energyPerTick * boostMultiplier);
        return true;
    }
}
