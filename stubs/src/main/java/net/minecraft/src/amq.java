// Stand-in for Minecraft's Block (obfuscated amq): the block table p and the block questions the
// hooks ask (hardness, wood, leaves, plants that can stay, snow, vine support).
package net.minecraft.src;

import net.minecraftforge.common.IPlantable;

public class amq {
    public static final amq[] p = new amq[4096];

    public final int cm;
    /** A full opaque cube that vines and snow can rest on. */
    public final boolean solid;
    private final float hardness;

    public amq(int id, float hardness, boolean solid) {
        cm = id;
        this.hardness = hardness;
        this.solid = solid;
        p[id] = this;
    }

    static boolean solid(yc world, int x, int y, int z) {
        amq block = p[world.a(x, y, z)];
        return block != null && block.solid;
    }

    public float m(yc world, int x, int y, int z) {
        return hardness;
    }

    public boolean isWood(yc world, int x, int y, int z) {
        return false;
    }

    public boolean isLeaves(yc world, int x, int y, int z) {
        return false;
    }

    public void beginLeavesDecay(yc world, int x, int y, int z) {
    }

    /** Whether the block can stay where it is. */
    public boolean d(yc world, int x, int y, int z) {
        return true;
    }

    /** Whether the block can be placed here. */
    public boolean b(yc world, int x, int y, int z) {
        // Always true here, whereas Minecraft's also requires the spot to hold air or a
        // replaceable block.
        return true;
    }

    public static class Log extends amq {
        Log(int id) {
            super(id, 2.0F, true);
        }

        @Override
        public boolean isWood(yc world, int x, int y, int z) {
            return true;
        }
    }

    /** Meta bit 4 marks leaves a player placed; bit 8 marks leaves due to check their decay. */
    public static class Leaves extends amq {
        Leaves(int id) {
            super(id, 0.2F, false);
        }

        @Override
        public boolean isLeaves(yc world, int x, int y, int z) {
            return true;
        }

        @Override
        public void beginLeavesDecay(yc world, int x, int y, int z) {
            world.c(x, y, z, cm, world.h(x, y, z) | 8);
        }
    }

    /** Grows on grass or dirt. */
    public static class Plant extends amq implements IPlantable {
        Plant(int id) {
            super(id, 0.0F, false);
        }

        @Override
        public boolean d(yc world, int x, int y, int z) {
            int below = world.a(x, y - 1, z);
            return below == 2 || below == 3;
        }
    }

    /** Rests on a solid block. */
    public static class Snow extends amq {
        Snow(int id) {
            super(id, 0.1F, false);
        }

        @Override
        public boolean b(yc world, int x, int y, int z) {
            return solid(world, x, y - 1, z);
        }
    }

    public static class Vine extends amq {
        Vine(int id) {
            super(id, 0.2F, false);
        }

        /** Whether a vine can hang on the block with this id. */
        private boolean e(int id) {
            return p[id] != null && p[id].solid;
        }
    }

    static {
        new amq(1, 1.5F, true);
        new amq(2, 0.6F, true);
        new amq(3, 0.5F, true);
        new amq(4, 2.0F, true);
        new Plant(6);
        new amq(7, -1.0F, true);
        for (int id = 8; id <= 11; id++) new amq(id, 100.0F, false);
        new amq(12, 0.5F, true);
        new amq(13, 0.6F, true);
        new Log(17);
        new Leaves(18);
        new amq(24, 0.8F, true);
        new Plant(31);
        new Plant(37);
        new Plant(38);
        new Snow(78);
        new amq(82, 0.6F, true);
        new amq(87, 0.4F, true);
        new Vine(106);
    }
}
