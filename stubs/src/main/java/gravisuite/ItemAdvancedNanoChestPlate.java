// Stand-in for GraviSuite's advanced nano chestplate: a chestplate that flies as the jetpack does.
package gravisuite;

import net.minecraft.src.qx;
import net.minecraft.src.ur;
import net.minecraft.src.yc;

public class ItemAdvancedNanoChestPlate extends ItemAdvancedJetPack {
    public void onArmorTickUpdate(yc world, qx player, ur stack) {
        useJetpack(player, false);
    }
}
