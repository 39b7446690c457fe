/*
 * Places an underground pocket of oil, roughly spherical, in at most one chunk per 20x20 chunk
 * region, and sometimes adds a shaft up to the surface. populate takes a world object through
 * reflection, reads its seed and picks the candidate chunk. It then checks the environment, reads
 * the oil block id from the BuildCraftEnergy class and passes a world adapter to generate.
 * candidate and the per-chunk Random are both seeded from the world seed through mix, so a given
 * seed always yields the same deposits. generate checks every condition before it writes anything,
 * so a rejected site leaves the world unchanged.
 */
package fzo.worldgen;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class OilHooks
{
    public static void populate(Object world, Random random, int blockX, int blockZ)
    {
        try
        {
            Object bukkitWorld = world.getClass().getMethod("getWorld").invoke(world);
            long seed = ((Number) bukkitWorld.getClass().getMethod("getSeed").invoke(bukkitWorld)).longValue();
            // An arithmetic shift is a floor division by 16, so block -1 falls in chunk -1 and not
            // chunk 0.
            int cx = blockX >> 4;
            int cz = blockZ >> 4;
            if (!candidate(seed, cx, cz))
                return;

            // Only the overworld (environment id 0) gets oil deposits
            Object environment = bukkitWorld.getClass().getMethod("getEnvironment").invoke(bukkitWorld);
            int environmentId = ((Number) environment.getClass().getMethod("getId").invoke(environment)).intValue();
            if (environmentId != 0)
                return;

            // The class is loaded and initialised through the world's own class loader, because it
            // may not be visible from this class's loader.
            Class<?> buildCraft = Class.forName("buildcraft.BuildCraftEnergy", true, world.getClass().getClassLoader());
            Object oilBlock = buildCraft.getField("oilStill").get(null);
            int oilId = ((Number) oilBlock.getClass().getField("cm").get(oilBlock)).intValue();
            // The Random here depends only on the seed and the chunk coordinates, not on the
            // caller's random, so the result can be reproduced. The deposit is centred 8 blocks
            // into the chunk.
            generate(new VolcanoHooks.Adapter(world), new Random(mix(seed ^ ((long) cx << 32) ^ cz)),
                blockX + 8, blockZ + 8, oilId);
        }
        catch (Exception e)
        {
            // Any failure in reflection or generation is rethrown as an unchecked exception that
            // keeps the original cause.
            throw new IllegalStateException("FZO oil generation", e);
        }
    }

    /**
     * Scrambles every bit of the input so that nearby seeds and coordinates give unrelated Random
     * seeds.
     */
    static long mix(long value)
    {
        value = (value ^ (value >>> 33)) * 0xff51afd7ed558ccdL;
        value = (value ^ (value >>> 33)) * 0xc4ceb9fe1a85ec53L;
        return value ^ (value >>> 33);
    }

    /**
     * Rounds toward negative infinity, which Java's / does not do. For floor(-1, 20), the quotient
     * 0 becomes -1 because the remainder is -1. floor(-20, 20) stays at -1.
     */
    static int floor(int value, int divisor)
    {
        int result = value / divisor;
        return value < 0 && value % divisor != 0 ? result - 1 : result;
    }

    // One deposit per 20x20 chunk region, placed at a seeded offset near the region's middle
    public static boolean candidate(long seed, int chunkX, int chunkZ)
    {
        // Region -1 covers chunks -20 to -1, so its candidate chunk falls between -12 and -9 on
        // each axis.
        int regionX = floor(chunkX, 20);
        int regionZ = floor(chunkZ, 20);
        Random random = new Random(mix(seed ^ (((long) regionX) << 32) ^ regionZ ^ 0x4f494cL));
        return chunkX == regionX * 20 + 8 + random.nextInt(4)
            && chunkZ == regionZ * 20 + 8 + random.nextInt(4);
    }

    static boolean rock(int id)
    {
        return id == 1 || id == 2 || id == 3 || id == 12 || id == 13 || id == 24 || id == 82;
    }

    public static int generate(VolcanoHooks.WorldView world, Random random, int x, int z, int oilId)
    {
        // The radius is 5 or 6 and the centre height ranges from 24 to 32.
        int radius = 5 + random.nextInt(2);
        int centerY = 24 + random.nextInt(9);
        int radius2 = radius * radius;
        List<int[]> chamber = new ArrayList<int[]>();
        for (int dx = -radius; dx <= radius; dx++)
            for (int dy = -radius; dy <= radius; dy++)
                for (int dz = -radius; dz <= radius; dz++)
                    if (dx * dx + dy * dy + dz * dz <= radius2)
                    {
                        // The first cell in the ball that is not rock returns 0 before anything
                        // has been written.
                        if (!rock(world.id(x + dx, centerY + dy, z + dz)))
                            return 0;
                        chamber.add(new int[] { x + dx, centerY + dy, z + dz });
                    }

        // The chamber must be fully enclosed by rock
        int[][] neighbours = { { 1, 0, 0 }, { -1, 0, 0 }, { 0, 1, 0 }, { 0, -1, 0 }, { 0, 0, 1 }, { 0, 0, -1 } };
        // Only the six face neighbours are tested. Neighbours that lie inside the ball pass again
        // because they already passed.
        for (int[] cell : chamber)
            for (int[] neighbour : neighbours)
                if (!rock(world.id(cell[0] + neighbour[0], cell[1] + neighbour[1], cell[2] + neighbour[2])))
                    return 0;

        // Skip foliage and snow layers down to the real ground
        int surface = world.height(x, z) - 1;
        while (surface > centerY && (world.leaf(x, surface, z) || world.wood(x, surface, z)
            || world.plant(x, surface, z) || world.id(x, surface, z) == 78))
            surface--;

        // A shaft to the surface is only added on flat, dry ground
        boolean roof = surface >= centerY + radius + 3 && surface < 110;
        // A shaft needs at least 3 blocks between the chamber top and the surface, and a surface
        // below 110. Every column in the 15x15 area must then have its top within -1 to +2 of the
        // surface, with none of ids 8 to 11 or oil from surface-3 upward.
        for (int dx = -7; dx <= 7 && roof; dx++)
            for (int dz = -7; dz <= 7 && roof; dz++)
            {
                int top = world.height(x + dx, z + dz) - 1;
                if (top < surface - 1 || top > surface + 2)
                {
                    roof = false;
                    // This break only leaves the dz loop. The outer loop's roof condition stops
                    // the rest.
                    break;
                }
                for (int y = surface - 3; y <= Math.max(surface + 2, top); y++)
                {
                    int id = world.id(x + dx, y, z + dz);
                    if (id == 8 || id == 9 || id == 10 || id == 11 || id == oilId)
                    {
                        roof = false;
                        break;
                    }
                }
            }

        List<int[]> shaft = new ArrayList<int[]>();
        if (roof)
            for (int dx = -2; dx <= 2; dx++)
                for (int dz = -2; dz <= 2; dz++)
                    if (!rock(world.id(x + dx, surface, z + dz)))
                        roof = false;

        if (roof)
        {
            // The shaft column runs from just above the chamber up to below the surface. Any cell
            // that is not rock cancels the whole shaft.
            for (int y = centerY + radius + 1; y < surface; y++)
            {
                if (!rock(world.id(x, y, z)))
                {
                    roof = false;
                    break;
                }
                shaft.add(new int[] { x, y, z });
            }
            // The 3x3 cap needs rock at the surface and one block below it, and id 0 directly
            // above.
            for (int dx = -1; dx <= 1 && roof; dx++)
                for (int dz = -1; dz <= 1; dz++)
                {
                    if (!rock(world.id(x + dx, surface, z + dz))
                        || !rock(world.id(x + dx, surface - 1, z + dz))
                        || world.id(x + dx, surface + 1, z + dz) != 0)
                    {
                        roof = false;
                        break;
                    }
                    shaft.add(new int[] { x + dx, surface, z + dz });
                }
        }

        // The chamber is written only now, after every check. Shaft cells gathered before a failed
        // check are dropped, because roof is then false.
        for (int[] cell : chamber)
            world.set(cell[0], cell[1], cell[2], oilId, 0);
        if (roof)
            for (int[] cell : shaft)
                world.set(cell[0], cell[1], cell[2], oilId, 0);
        // Returns the number of blocks set to oil, and 0 when the site is rejected.
        return chamber.size() + (roof ? shaft.size() : 0);
    }
}
