// Stand-in for IC2's quantum suit: the leggings speed up a sprinting player, the boots pay for
// boosted jumps and absorb fall damage, all from the piece's charge.
package ic2.core.item.armor;

import ic2.core.item.ElectricItem;
import net.minecraft.src.qx;
import net.minecraft.src.ur;
import net.minecraft.src.yc;
import net.minecraftforge.event.entity.living.LivingFallEvent;

public class ItemArmorQuantumSuit {
    public final String name;

    public ItemArmorQuantumSuit(String name) {
        this.name = name;
    }

    public int getEnergyPerDamage() {
        return 900;
    }

    public void onEntityLivingFallEvent(LivingFallEvent event) {
        if (!(event.entityLiving instanceof qx)) return;
        qx player = (qx) event.entityLiving;
        ur boots = player.armor[0];
        int damage = (int) event.distance - 3;
        if (boots == null || damage <= 0) return;
        int cost = getEnergyPerDamage() * damage;
        if (ElectricItem.use(boots, cost, player)) event.canceled = true;
    }

    public void onArmorTickUpdate(yc world, qx player, ur stack) {
        if (name.equals("QuantumLeggings")) {
            if (ElectricItem.canUse(stack, 50) && player.sprinting) {
                player.a(0.0F, 1.0F, 0.22F);
                ElectricItem.use(stack, 50, player);
            }
        }
        if (name.equals("QuantumBoots")) {
            if (player.jumping && ElectricItem.canUse(stack, 1000)) {
                ElectricItem.use(stack, 1000, player);
                player.u += 1.0;
            }
        }
    }
}
