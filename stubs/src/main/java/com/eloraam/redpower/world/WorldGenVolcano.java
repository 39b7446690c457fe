// Stand-in for RedPower's volcano generator: over a lava vent it clears the tree above, raises a
// mineral cone sized by numberOfBlocks and runs a lava column up its middle, all at once.
package com.eloraam.redpower.world;

import java.util.Random;

import net.minecraft.src.yc;

public class WorldGenVolcano extends WorldGenCustomOre {
    public WorldGenVolcano(int id, int meta, int number) {
        super(id, meta, number);
    }

    /** Removes the logs and leaves standing on this column from y up. */
    public void eatTree(yc world, int x, int y, int z) {
        for (int yy = y; yy < world.O(); yy++) {
            int id = world.a(x, yy, z);
            if (id == 17 || id == 18) world.c(x, yy, z, 0, 0);
        }
    }

    public boolean a(yc world, Random random, int x, int y, int z) {
        if (world.a(x, y, z) != 10 && world.a(x, y, z) != 11) return false;
        int ground = world.f(x, z) - 1;
        eatTree(world, x, ground + 1, z);
        int radius = 2 + numberOfBlocks / 2000;
        int height = Math.min(world.O() - ground - 2, 2 + numberOfBlocks / 1500);
        int placed = 0;
        for (int layer = 0; layer <= height && placed < numberOfBlocks; layer++) {
            int r = radius * (height - layer) / Math.max(1, height);
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (dx * dx + dz * dz > r * r + random.nextInt(2)) continue;
                    world.c(x + dx, ground + layer, z + dz, minableBlockId, minableBlockMeta);
                    placed++;
                }
            }
        }
        for (int yy = y; yy <= ground + height; yy++) world.c(x, yy, z, 10, 0);
        return placed > 0;
    }
}
