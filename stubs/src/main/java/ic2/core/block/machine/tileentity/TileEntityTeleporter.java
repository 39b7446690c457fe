// Stand-in for IC2's teleporter: moves an entity to its target, paying weight times distance
// from the energy storage blocks beside it.
package ic2.core.block.machine.tileentity;

import ic2.api.IEnergyStorage;
import net.minecraft.src.TileEntity;
import net.minecraft.src.bq;
import net.minecraft.src.lq;
import net.minecraft.src.qx;

public class TileEntityTeleporter extends TileEntity {
    private static final int[][] SIDES = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
    public int targetX;
    public int targetY;
    public int targetZ;

    private TileEntity neighbour(int side) {
        return k.q(l + SIDES[side][0], m + SIDES[side][1], n + SIDES[side][2]);
    }

    public int getAvailableEnergy() {
        int energy = 0;
        for (int side = 0; side < 6; side++) {
            TileEntity tile = neighbour(side);
            if (tile instanceof IEnergyStorage) energy += ((IEnergyStorage) tile).getStored();
        }
        return energy;
    }

    public void consumeEnergy(int amount) {
        for (int side = 0; side < 6 && amount > 0; side++) {
            TileEntity tile = neighbour(side);
            if (tile instanceof IEnergyStorage) {
                IEnergyStorage storage = (IEnergyStorage) tile;
                int taken = Math.min(amount, storage.getStored());
                storage.setStored(storage.getStored() - taken);
                amount -= taken;
            }
        }
    }

    /** One for the entity, plus one for each item a player carries. */
    public int getWeightOf(lq entity) {
        int weight = 1;
        if (entity instanceof qx) {
            for (Object item : ((qx) entity).inventory) if (item != null) weight++;
        }
        return weight;
    }

    public void teleport(lq entity) {
        int weight = getWeightOf(entity);
        if (weight == 0) return;
        int distance = (int) Math.sqrt((double) (targetX - l) * (targetX - l) + (double) (targetY - m) * (targetY - m)
                + (double) (targetZ - n) * (targetZ - n));
        int available = getAvailableEnergy();
        int cost = weight * distance;
        if (cost > available) return;
        consumeEnergy(cost);
        entity.t = targetX + 0.5;
        entity.u = targetY + 1;
        entity.v = targetZ + 0.5;
    }

    public void a(bq tag) {
        targetX = tag.e("targetX");
        targetY = tag.e("targetY");
        targetZ = tag.e("targetZ");
    }

    public void b(bq tag) {
        tag.a("targetX", targetX);
        tag.a("targetY", targetY);
        tag.a("targetZ", targetZ);
    }
}
