// Stand-in for Advanced Solar Panels' solar helmet: its panel's output charges the player's worn
// armour first, then the items in the inventory.
package advsolar;

import ic2.core.item.ElectricItem;
import net.minecraft.src.qx;
import net.minecraft.src.ur;
import net.minecraft.src.yc;

public class ItemAdvSolarHelmet {
    public int genDay = 160;
    public int genNight = 1;
    public int chargedItems;
    public int inventoryCharges;
    public int lastSlot;
    public ur lastCharged;

    public void onArmorTickUpdate(yc world, qx player, ur stack) {
        if (world.I) return;
        int generated = world.isDaytime() ? genDay : genNight;
        int left = generated;
        lastSlot = -1;
        lastCharged = null;
        inventoryCharges = 0;
        for (int i = 0; i < player.armor.length && left > 0; i++) {
            ur armor = player.armor[i];
            if (armor == null || armor == stack) continue;
            left -= ElectricItem.charge(armor, left, 2, false, false);
            chargedItems++;
        }
        for (int i = 0; i < player.inventory.length && left > 0; i++) {
            ur item = player.inventory[i];
            if (item == null || item == stack) continue;
            left -= ElectricItem.charge(item, left, 2, false, false);
            chargedItems++;
            inventoryCharges++;
            lastCharged = item;
            lastSlot = i;
        }
    }
}
