// Stand-in for IC2's electric item helper: the charge an item holds, kept in its tag as "charge".
package ic2.core.item;

import net.minecraft.src.bq;
import net.minecraft.src.qx;
import net.minecraft.src.ur;

public final class ElectricItem {
    private ElectricItem() {
    }

    private static bq tag(ur stack) {
        if (stack.d == null) stack.d = new bq();
        return stack.d;
    }

    /** Adds up to amount, at most the tier's transfer limit (32, 128, 512) per call; returns what was added. */
    public static int charge(ur stack, int amount, int tier, boolean ignoreTransferLimit, boolean simulate) {
        // Nothing caps the stored charge here, whereas IC2 stops charging at the item's capacity.
        int added = Math.max(0, ignoreTransferLimit ? amount : Math.min(amount, 8 << (2 * tier)));
        if (!simulate) tag(stack).a("charge", tag(stack).e("charge") + added);
        return added;
    }

    public static boolean canUse(ur stack, int amount) {
        return tag(stack).e("charge") >= amount;
    }

    public static boolean use(ur stack, int amount, qx player) {
        if (!canUse(stack, amount)) return false;
        tag(stack).a("charge", tag(stack).e("charge") - amount);
        return true;
    }
}
