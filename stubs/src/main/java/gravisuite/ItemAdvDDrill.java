// Stand-in for GraviSuite's advanced diamond drill: fast on what it can harvest while charged,
// each broken block or hit costs energyPerOperation.
package gravisuite;

import ic2.api.ElectricItem;
import net.minecraft.src.amq;
import net.minecraft.src.md;
import net.minecraft.src.qx;
import net.minecraft.src.up;
import net.minecraft.src.ur;
import net.minecraft.src.yc;

public class ItemAdvDDrill extends up {
    public int energyPerOperation = 200;
    public float efficiency = 16.0F;

    public ItemAdvDDrill(int id) {
        super(id);
    }

    @Override
    public boolean a(amq block) {
        return block != null && block.solid;
    }

    public float a(ur stack, amq block) {
        return getStrVsBlock(stack, block, 0);
    }

    public float getStrVsBlock(ur stack, amq block, int meta) {
        return ElectricItem.canUse(stack, energyPerOperation) && a(block) ? efficiency : 1.0F;
    }

    @Override
    public boolean a(ur stack, yc world, int blockId, int x, int y, int z, md entity) {
        if (ElectricItem.canUse(stack, energyPerOperation)) {
            ElectricItem.use(stack, energyPerOperation, entity instanceof qx ? (qx) entity : null);
        }
        return true;
    }

    public boolean a(ur stack, md target, md attacker) {
        ElectricItem.use(stack, energyPerOperation, attacker instanceof qx ? (qx) attacker : null);
        return true;
    }
}
