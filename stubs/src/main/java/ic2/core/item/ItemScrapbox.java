// Stand-in for IC2's scrap box: a weighted drop table of rows with cumulative upper bounds.
package ic2.core.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.src.ur;
import net.minecraft.src.yc;

public class ItemScrapbox {
    public static final List<Drop> dropList = new ArrayList<Drop>();
    private static final Random random = new Random();

    public static class Drop {
        public final ur itemStack;
        public float upperChanceBound;

        Drop(ur itemStack, float upperChanceBound) {
            this.itemStack = itemStack;
            this.upperChanceBound = upperChanceBound;
        }
    }

    public static void addDrop(int id, float chance) {
        float last = dropList.isEmpty() ? 0F : dropList.get(dropList.size() - 1).upperChanceBound;
        dropList.add(new Drop(new ur(id, 1, 0), last + chance));
    }

    /**
     * Only six drops are registered here, while IC2's own scrap box table holds many more entries.
     * The cumulative bounds and the odds of each drop therefore differ from the mod's.
     */
    public static void init() {
        addDrop(280, 5.01F);
        addDrop(3, 5.0F);
        addDrop(263, 2.0F);
        addDrop(265, 0.5F);
        addDrop(264, 0.1F);
        addDrop(266, 0.3F);
    }

    public static ur getDrop(yc world) {
        float roll = random.nextFloat() * dropList.get(dropList.size() - 1).upperChanceBound;
        for (Drop drop : dropList) {
            if (roll < drop.upperChanceBound) return new ur(drop.itemStack.c, 1, 0);
        }
        return null;
    }

    public static List<Drop> getDropList() {
        return dropList;
    }
}
