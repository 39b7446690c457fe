/*
 * Builds a volcano cone around a vent block, reading and writing every block through the WorldView
 * interface; Adapter supplies that view by reflection on a world object. The Object overload only
 * checks the vent and then hands a random seed and its arguments to VolcanoQueue.enqueue. The
 * WorldView overload does the shaping: it measures ground, rejects uneven sites, collects Column
 * records inside a wobbly outline, clears wood, lets leaves decay, fills the columns and a trunk,
 * then drops plants and vine pieces that lost support. All passes share one set of changed
 * positions, and each cleanup pass starts its search from what earlier passes recorded, so the
 * order of calls matters.
 */
package fzo.worldgen;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public final class VolcanoHooks
{
    public static boolean generate(Object world, Random random, int x, int y, int z,
                                   int minerBlock, int minerMeta, int count)
    {
        // Building the Adapter resolves its reflective handles first, so a world without the
        // expected methods throws IllegalStateException here, before the vent is even checked.
        Adapter view = new Adapter(world);
        if (y < 1 || y >= view.ceiling() - 2 || count <= 0
                || view.id(x, y, z) != 10 && view.id(x, y, z) != 11)
        {
            return false;
        }
        // random.nextLong() is drawn only after the checks pass, so a rejected call leaves the
        // Random state untouched; the result is whatever enqueue returns.
        return VolcanoQueue.enqueue(world, random.nextLong(), x, y, z, minerBlock, minerMeta, count);
    }

    /**
     * Id 0, the listed ids and anything the view reports as wood, leaf or plant count as cover
     * rather than ground, so ground() walks down past them.
     */
    private static boolean vegetation(WorldView view, int x, int y, int z)
    {
        int id = view.id(x, y, z);
        return id == 0 || id == 8 || id == 9 || id == 10 || id == 11 || id == 6
                || id == 31 || id == 32 || id == 37 || id == 38 || id == 39 || id == 40
                || id == 78 || id == 106 || view.wood(x, y, z) || view.leaf(x, y, z)
                || view.plant(x, y, z);
    }

    /**
     * Starts one below the view's height (capped at ceiling - 2) and steps down while vegetation()
     * matches; returns 0 if it reaches the bottom. Example: height 70, with a leaf at 69, id 31 at
     * 68 and id 1 at 67, gives 67.
     */
    private static int ground(WorldView view, int x, int z)
    {
        int y = Math.min(view.ceiling() - 2, view.height(x, z) - 1);
        while (y > 0 && vegetation(view, x, y, z))
        {
            y--;
        }
        return y;
    }

    /**
     * The mineral itself counts as natural ground, so a site already covered by an earlier cone of
     * minerBlock is still accepted.
     */
    private static boolean naturalGround(int id, int mineral)
    {
        return id == 1 || id == 2 || id == 3 || id == 12 || id == 13 || id == 24
                || id == 82 || id == 87 || id == mineral;
    }

    public static boolean generate(WorldView view, Random random, int x, int y, int z,
                                   int minerBlock, int minerMeta, int count)
    {
        if (y < 1 || y >= view.ceiling() - 2 || count <= 0
                || view.id(x, y, z) != 11 && view.id(x, y, z) != 10)
        {
            return false;
        }

        int ground = ground(view, x, z);
        // The vent must sit at or below the surface block of its own column, and that surface must
        // be natural ground.
        if (ground < y || !naturalGround(view.id(x, ground, z), minerBlock))
        {
            return false;
        }

        // Cube root of count * 0.2, clamped to 14..19: any count up to 13720 gives 14, count 20000
        // gives about 15.87, and counts from about 34300 up give 19.
        double radius = Math.max(14D, Math.min(19D, Math.cbrt(count * 0.2D)));
        // round(radius * 0.58) already gives 8 at radius 14 and 11 at radius 19, so the clamp only
        // pins the ends.
        int trunk = Math.max(8, Math.min(11, (int) Math.round(radius * 0.58D)));
        // Three random phases for the outline ripples, a random rotation, and a stretch between
        // 0.94 and 1.06 that squashes one axis.
        double p1 = random.nextDouble() * Math.PI * 2D;
        double p2 = random.nextDouble() * Math.PI * 2D;
        double p3 = random.nextDouble() * Math.PI * 2D;
        double turn = random.nextDouble() * Math.PI * 2D;
        double stretch = 0.94D + random.nextDouble() * 0.12D;
        double cosTurn = Math.cos(turn);
        double sinTurn = Math.sin(turn);
        // Half-width of the square scan; radius 14 gives ceil(17.36) = 18.
        int extent = (int) Math.ceil(radius * 1.24D);

        // Collect columns inside a rotated, stretched and wobbly outline around the vent
        List<Column> columns = new ArrayList<Column>();
        for (int dx = -extent; dx <= extent; dx++)
        {
            for (int dz = -extent; dz <= extent; dz++)
            {
                // Rotate the offset by turn, then divide one axis and multiply the other by
                // stretch, which turns the circle into a tilted ellipse.
                double ex = (dx * cosTurn - dz * sinTurn) / stretch;
                double ez = (dx * sinTurn + dz * cosTurn) * stretch;
                double angle = Math.atan2(ez, ex);
                // The three ripple amplitudes sum to 0.20, so the edge lies between 0.8 and 1.2
                // times the radius depending on the angle.
                double edge = radius * (1D + 0.10D * Math.sin(angle * 3D + p1)
                        + 0.06D * Math.sin(angle * 5D + p2) + 0.04D * Math.sin(angle * 7D + p3));
                // Normalised so 0 is the vent and anything at 1 or beyond is outside the outline.
                double distance = Math.sqrt(ex * ex + ez * ez) / edge;
                if (distance >= 1D)
                {
                    continue;
                }

                int wx = x + dx;
                int wz = z + dz;
                int g = ground(view, wx, wz);
                // Columns whose ground descent reached 0 or ended on a block that is not natural
                // ground get no fill.
                if (g < 1 || !naturalGround(view.id(wx, g, wz), minerBlock))
                {
                    continue;
                }

                // The cone height is measured from each column's own ground so that every column
                // aims at the same peak height ground + trunk; higher columns rise less, and a
                // column already above it gets 0.
                int cone = Math.max(0, ground + trunk - g);
                // Example: trunk 8, column ground equal to the vent's ground, distance 0.5 gives
                // 0.5^1.2 ≈ 0.435, 8 * 0.435 = 3.48, floored to 3 above ground.
                int top = Math.min(view.ceiling() - 3,
                        g + (int) Math.floor(cone * Math.pow(1D - distance, 1.2D)));
                columns.add(new Column(wx, wz, g, top));
            }
        }

        int minimumGround = ground;
        int maximumGround = ground;
        for (Column column : columns)
        {
            minimumGround = Math.min(minimumGround, column.ground);
            maximumGround = Math.max(maximumGround, column.ground);
        }
        // Rejects the site when the column grounds, including the vent's own column, span more
        // than 10 blocks, or when any column lies more than 8 below the vent column's ground.
        if (maximumGround - minimumGround > 10 || ground - minimumGround > 8)
        {
            return false;
        }

        // Every position changed from here on is recorded in this one set, which each later
        // cleanup pass reads to find where to look.
        Set<Pos> removed = new HashSet<Pos>();
        for (Column column : columns)
        {
            // Scans each column from just above its ground up to its height value; each wood block
            // found starts a flood fill limited to extent + 16 blocks sideways from the vent.
            int last = Math.min(view.ceiling() - 1, view.height(column.x, column.z));
            for (int yy = column.ground + 1; yy <= last; yy++)
            {
                if (view.wood(column.x, yy, column.z))
                {
                    clearWood(view, new Pos(column.x, yy, column.z), removed, x, z, extent + 16);
                }
            }
        }
        // Runs after all wood is cleared and before any fill, so leaf support is judged against
        // the wood that is left.
        cleanupLeaves(view, removed, x, z, extent + 16);

        for (Column column : columns)
        {
            // Fills from one below the ground (never below 1) up to the column top; id 7 and any
            // block that is neither natural ground nor cover keep their place.
            for (int yy = Math.max(1, column.ground - 1); yy <= column.top; yy++)
            {
                int id = view.id(column.x, yy, column.z);
                if (id == 7)
                {
                    continue;
                }
                if (naturalGround(id, minerBlock) || vegetation(view, column.x, yy, column.z))
                {
                    view.set(column.x, yy, column.z, minerBlock, minerMeta);
                    removed.add(new Pos(column.x, yy, column.z));
                }
            }
        }

        // The trunk runs from the vent up to the cone peak; the eight surrounding blocks follow
        // the same replace rules as the fill, while the centre becomes id 10 whatever it held.
        int trunkTop = Math.min(view.ceiling() - 3, ground + trunk);
        for (int yy = y; yy <= trunkTop; yy++)
        {
            for (int dx = -1; dx <= 1; dx++)
            {
                for (int dz = -1; dz <= 1; dz++)
                {
                    if (dx == 0 && dz == 0)
                    {
                        continue;
                    }
                    int id = view.id(x + dx, yy, z + dz);
                    if (id == 7)
                    {
                        continue;
                    }
                    if (naturalGround(id, minerBlock) || vegetation(view, x + dx, yy, z + dz))
                    {
                        view.set(x + dx, yy, z + dz, minerBlock, minerMeta);
                        removed.add(new Pos(x + dx, yy, z + dz));
                    }
                }
            }
            view.set(x, yy, z, 10, 0);
            removed.add(new Pos(x, yy, z));
        }

        // Plants are cleaned before vines because removed plants are added to the changed set that
        // cleanupVines starts from.
        cleanupPlants(view, removed, x, z, extent + 16);
        cleanupVines(view, removed, x, z, extent + 16);
        return true;
    }

    /**
     * Breadth-first fill over all 26 neighbours that sets each wood block to 0 and records it. The
     * 8192 limit counts the shared changed set, so entries added by earlier fills from other
     * columns also count against it.
     */
    private static void clearWood(WorldView view, Pos start, Set<Pos> changed, int centerX,
                                  int centerZ, int horizontalRadius)
    {
        ArrayDeque<Pos> pending = new ArrayDeque<Pos>();
        pending.add(start);
        while (!pending.isEmpty() && changed.size() < 8192)
        {
            Pos pos = pending.removeFirst();
            // Positions outside the height range or the horizontal square, already cleared, or not
            // wood are skipped without expanding.
            if (pos.y < 1 || pos.y >= view.ceiling()
                    || Math.abs(pos.x - centerX) > horizontalRadius
                    || Math.abs(pos.z - centerZ) > horizontalRadius
                    || changed.contains(pos)
                    || !view.wood(pos.x, pos.y, pos.z))
            {
                continue;
            }
            changed.add(pos);
            view.set(pos.x, pos.y, pos.z, 0, 0);
            for (int dx = -1; dx <= 1; dx++)
            {
                for (int dy = -1; dy <= 1; dy++)
                {
                    for (int dz = -1; dz <= 1; dz++)
                    {
                        if (dx != 0 || dy != 0 || dz != 0)
                        {
                            pending.add(new Pos(pos.x + dx, pos.y + dy, pos.z + dz));
                        }
                    }
                }
            }
        }
    }

    /**
     * Calls decay on every reachable leaf. Leaves that are no longer near wood or a seed are then
     * removed and added to changed.
     */
    private static void cleanupLeaves(WorldView view, Set<Pos> changed, int centerX, int centerZ,
                                      int horizontalRadius)
    {
        Set<Pos> leaves = new HashSet<Pos>();
        Set<Pos> seeds = new HashSet<Pos>();
        ArrayDeque<Pos> pending = new ArrayDeque<Pos>();
        // The search starts from the six face neighbours of every changed position, so only leaves
        // touching cleared blocks or connected to them are visited.
        for (Pos source : changed)
        {
            for (int[] d : DIR)
            {
                pending.add(new Pos(source.x + d[0], source.y + d[1], source.z + d[2]));
            }
        }
        while (!pending.isEmpty() && leaves.size() < 32768)
        {
            Pos pos = pending.removeFirst();
            if (pos.y < 1 || pos.y >= view.ceiling()
                    || Math.abs(pos.x - centerX) > horizontalRadius
                    || Math.abs(pos.z - centerZ) > horizontalRadius
                    || leaves.contains(pos) || !view.leaf(pos.x, pos.y, pos.z))
            {
                continue;
            }
            leaves.add(pos);
            // Each visited leaf has beginLeavesDecay called on it before the seed test, whether or
            // not it is later removed.
            view.decay(pos.x, pos.y, pos.z);
            // A leaf counts as a seed when it is id 18 with meta bit 4 set, or when it lies
            // exactly on the edge of the search square, so leaves cut off by that edge are kept
            // instead of being judged without what lies beyond.
            if (view.id(pos.x, pos.y, pos.z) == 18
                    && (view.meta(pos.x, pos.y, pos.z) & 4) != 0
                    || Math.abs(pos.x - centerX) == horizontalRadius
                    || Math.abs(pos.z - centerZ) == horizontalRadius)
            {
                seeds.add(pos);
            }
            for (int[] d : DIR)
            {
                pending.add(new Pos(pos.x + d[0], pos.y + d[1], pos.z + d[2]));
            }
        }
        // If the 32768-leaf limit stopped the search before the queue emptied, the method returns
        // without removing any leaf.
        if (!pending.isEmpty())
        {
            return;
        }

        // Leaves within four steps of a seed or remaining wood survive; the rest are removed
        Map<Pos, Integer> distance = new HashMap<Pos, Integer>();
        pending.clear();
        for (Pos leaf : leaves)
        {
            boolean seed = seeds.contains(leaf);
            // A leaf with wood on any face is also a seed.
            for (int[] d : DIR)
            {
                if (view.wood(leaf.x + d[0], leaf.y + d[1], leaf.z + d[2]))
                {
                    seed = true;
                }
            }
            if (seed)
            {
                distance.put(leaf, 1);
                pending.add(leaf);
            }
        }
        // Breadth-first distances start at 1 on seeds and stop expanding at 4. Example: seed 1,
        // then 2, 3, 4 along a chain; the leaf at 4 is kept and the next one in the chain gets no
        // distance.
        while (!pending.isEmpty())
        {
            Pos at = pending.removeFirst();
            int value = distance.get(at).intValue();
            if (value >= 4)
            {
                continue;
            }
            for (int[] d : DIR)
            {
                Pos next = new Pos(at.x + d[0], at.y + d[1], at.z + d[2]);
                if (leaves.contains(next) && !distance.containsKey(next))
                {
                    distance.put(next, Integer.valueOf(value + 1));
                    pending.add(next);
                }
            }
        }
        // Unreached leaves are set to 0 and added to changed so the plant and vine passes also
        // check around them.
        for (Pos leaf : leaves)
        {
            if (!distance.containsKey(leaf))
            {
                view.set(leaf.x, leaf.y, leaf.z, 0, 0);
                changed.add(leaf);
            }
        }
    }

    /**
     * Removes plants next to changed positions that can no longer stay. Each removal adds the
     * removed plant to changed for the vine pass.
     */
    private static void cleanupPlants(WorldView view, Set<Pos> changed, int centerX, int centerZ,
                                      int horizontalRadius)
    {
        ArrayDeque<Pos> pending = new ArrayDeque<Pos>();
        Set<Pos> checked = new HashSet<Pos>();
        for (Pos source : changed)
        {
            for (int[] d : DIR)
            {
                pending.add(new Pos(source.x + d[0], source.y + d[1], source.z + d[2]));
            }
        }
        Set<Pos> removed = new HashSet<Pos>();
        // The search stops once 131072 distinct positions have been checked.
        while (!pending.isEmpty() && checked.size() < 131072)
        {
            Pos pos = pending.removeFirst();
            // checked.add both marks a position as seen and skips repeats; positions that are not
            // plants, or where plantStay says the plant can stay, are dropped here.
            if (pos.y < 1 || pos.y >= view.ceiling()
                    || Math.abs(pos.x - centerX) > horizontalRadius
                    || Math.abs(pos.z - centerZ) > horizontalRadius
                    || !checked.add(pos)
                    || !view.plant(pos.x, pos.y, pos.z) || view.plantStay(pos.x, pos.y, pos.z))
            {
                continue;
            }
            view.set(pos.x, pos.y, pos.z, 0, 0);
            removed.add(pos);
            // The block above is removed from checked and queued again, so a plant stacked on a
            // removed plant is tested anew even if it was checked earlier while its support still
            // stood.
            Pos up = new Pos(pos.x, pos.y + 1, pos.z);
            checked.remove(up);
            pending.add(up);
        }
        // Removals are added only after the loop, so changed is not modified while the search
        // runs.
        changed.addAll(removed);
    }

    private static void cleanupVines(WorldView view, Set<Pos> changed, int centerX, int centerZ,
                                     int horizontalRadius)
    {
        // Index i pairs meta bit i with a side: bit 0 is +z, bit 1 is -x, bit 2 is -z, bit 3 is
        // +x.
        int[][] sides = {{0, 0, 1}, {-1, 0, 0}, {0, 0, -1}, {1, 0, 0}};
        ArrayDeque<Pos> pending = new ArrayDeque<Pos>();
        // queued keeps a position from sitting in the queue twice; it is cleared on dequeue so the
        // same position can be queued again after a change nearby.
        Set<Pos> queued = new HashSet<Pos>();
        for (Pos source : changed)
        {
            for (int[] d : DIR)
            {
                Pos next = new Pos(source.x + d[0], source.y + d[1], source.z + d[2]);
                if (queued.add(next))
                {
                    pending.add(next);
                }
            }
        }
        int checked = 0;
        // At most 131072 positions are dequeued in total.
        while (!pending.isEmpty() && checked++ < 131072)
        {
            Pos pos = pending.removeFirst();
            queued.remove(pos);
            if (pos.y < 1 || pos.y >= view.ceiling()
                    || Math.abs(pos.x - centerX) > horizontalRadius
                    || Math.abs(pos.z - centerZ) > horizontalRadius
                    || view.id(pos.x, pos.y, pos.z) != 106)
            {
                continue;
            }
            int old = view.meta(pos.x, pos.y, pos.z);
            int mask = old;
            // The meta of an id 106 block directly above, or 0 when there is none, so side bits
            // the block above also carries are kept.
            int attachedAbove = pos.y + 1 < view.ceiling()
                    && view.id(pos.x, pos.y + 1, pos.z) == 106
                    ? view.meta(pos.x, pos.y + 1, pos.z) : 0;
            // Example: old 0b0101 with the +z neighbour gone, the -z side supported and 0b0001
            // above keeps both bits, so mask equals old and nothing is written.
            for (int i = 0; i < 4; i++)
            {
                if ((old & 1 << i) != 0
                        && !view.vineSupport(pos.x + sides[i][0], pos.y, pos.z + sides[i][2])
                        && (attachedAbove & 1 << i) == 0)
                {
                    mask &= ~(1 << i);
                }
            }
            // The block is removed only when no side bit remains and the block above offers no
            // support; otherwise a changed mask is written back with the same id.
            if (mask == 0 && !view.vineSupport(pos.x, pos.y + 1, pos.z))
            {
                view.set(pos.x, pos.y, pos.z, 0, 0);
            }
            else if (mask != old)
            {
                view.set(pos.x, pos.y, pos.z, 106, mask);
            }
            else
            {
                continue;
            }
            // After any change the block below is queued, since its support may have depended on
            // this one.
            Pos below = new Pos(pos.x, pos.y - 1, pos.z);
            if (queued.add(below))
            {
                pending.add(below);
            }
        }
    }

    /**
     * The six face neighbours used by every breadth-first pass.
     */
    private static final int[][] DIR = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0},
            {0, 0, 1}, {0, 0, -1}};

    /**
     * Immutable coordinate key compared on all three values so it works in the HashSet and HashMap
     * lookups of the cleanup passes.
     */
    private static final class Pos
    {
        final int x;
        final int y;
        final int z;

        Pos(int x, int y, int z)
        {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public boolean equals(Object other)
        {
            if (!(other instanceof Pos))
            {
                return false;
            }
            Pos pos = (Pos) other;
            return x == pos.x && y == pos.y && z == pos.z;
        }

        @Override
        public int hashCode()
        {
            // Mixes the three coordinates by multiplication and XOR; equal positions always
            // produce equal hashes, as equals() requires.
            return x * 73428767 ^ y * 912931 ^ z * 438289;
        }
    }

    /**
     * One column inside the outline: its x and z, the ground level found by ground(), and the
     * highest y the fill reaches.
     */
    private static final class Column
    {
        int x;
        int z;
        int ground;
        int top;

        Column(int x, int z, int ground, int top)
        {
            this.x = x;
            this.z = z;
            this.ground = ground;
            this.top = top;
        }
    }

    /**
     * Every block read and write of the shaping code goes through this interface; Adapter is its
     * only implementation here.
     */
    public interface WorldView
    {
        int id(int x, int y, int z);

        int meta(int x, int y, int z);

        int height(int x, int z);

        int ceiling();

        void set(int x, int y, int z, int id, int meta);

        boolean wood(int x, int y, int z);

        boolean leaf(int x, int y, int z);

        void decay(int x, int y, int z);

        boolean vineSupport(int x, int y, int z);

        boolean plant(int x, int y, int z);

        boolean plantStay(int x, int y, int z);
    }

    /**
     * Resolves the world's methods once in the constructor and then forwards each WorldView call
     * to them by reflection; methods on individual blocks are looked up on each call.
     */
    static final class Adapter implements WorldView
    {
        final Object world;
        final Method get;
        final Method metadata;
        final Method put;
        final Method height;
        final Method vineAnchor;
        final Object[] blocks;
        final Class<?> worldType;
        final Class<?> plantType;
        final int ceiling;

        Adapter(Object world)
        {
            this.world = world;
            try
            {
                Class<?> type = world.getClass();
                get = type.getMethod("a", Integer.TYPE, Integer.TYPE, Integer.TYPE);
                metadata = type.getMethod("h", Integer.TYPE, Integer.TYPE, Integer.TYPE);
                put = type.getMethod("c", Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE);
                height = type.getMethod("f", Integer.TYPE, Integer.TYPE);
                // The ceiling is read once here, so every later ceiling() call returns this cached
                // value.
                ceiling = ((Number) type.getMethod("O").invoke(world)).intValue();

                ClassLoader loader = type.getClassLoader();
                worldType = Class.forName("yc", false, loader);
                plantType = Class.forName("net.minecraftforge.common.IPlantable", false, loader);
                // The static array read here is indexed by block id; every per-block lookup below
                // first checks the id against its length and for null.
                blocks = (Object[]) Class.forName("amq", false, loader).getField("p").get(null);
                // Taken from the block at index 106 and made accessible because getDeclaredMethod
                // can return a non-public method.
                vineAnchor = blocks[106].getClass().getDeclaredMethod("e", Integer.TYPE);
                vineAnchor.setAccessible(true);
            }
            catch (Exception error)
            {
                throw new IllegalStateException("Volcano world API mismatch", error);
            }
        }

        /**
         * Any reflective failure, including an exception thrown by the invoked method, is rethrown
         * as IllegalStateException.
         */
        Object call(Method method, Object... arguments)
        {
            try
            {
                return method.invoke(world, arguments);
            }
            catch (Exception error)
            {
                throw new IllegalStateException("Volcano world access failed", error);
            }
        }

        @Override
        public int id(int x, int y, int z)
        {
            return ((Number) call(get, x, y, z)).intValue();
        }

        @Override
        public int meta(int x, int y, int z)
        {
            return ((Number) call(metadata, x, y, z)).intValue();
        }

        @Override
        public int height(int x, int z)
        {
            return ((Number) call(height, x, z)).intValue();
        }

        @Override
        public int ceiling()
        {
            return ceiling;
        }

        @Override
        public void set(int x, int y, int z, int id, int meta)
        {
            call(put, x, y, z, id, meta);
        }

        /**
         * Returns false for id 0, negative or out-of-range ids and empty array slots; otherwise
         * finds the named method taking the world type and three ints on the block's class and
         * requires it to return a Boolean.
         */
        boolean block(String name, int x, int y, int z)
        {
            int id = id(x, y, z);
            if (id <= 0 || id >= blocks.length || blocks[id] == null)
            {
                return false;
            }
            try
            {
                Method method = blocks[id].getClass().getMethod(name,
                        worldType, Integer.TYPE, Integer.TYPE, Integer.TYPE);
                return ((Boolean) method.invoke(blocks[id], world, x, y, z)).booleanValue();
            }
            catch (Exception error)
            {
                throw new IllegalStateException("Volcano block API mismatch: " + name, error);
            }
        }

        @Override
        public boolean plant(int x, int y, int z)
        {
            int id = id(x, y, z);
            // Id 106 is never reported as a plant, so those blocks are handled only by
            // cleanupVines.
            if (id <= 0 || id >= blocks.length || blocks[id] == null || id == 106)
            {
                return false;
            }
            if (id == 6 || id == 31 || id == 32 || id == 37 || id == 38 || id == 39
                    || id == 40 || id == 59 || id == 78 || id == 81 || id == 83
                    || id == 104 || id == 105 || id == 111 || id == 115 || id == 127)
            {
                return true;
            }
            // Blocks outside the fixed id list count as plants when they implement Forge's
            // IPlantable or have one of the two listed sapling class names.
            String name = blocks[id].getClass().getName();
            return plantType.isInstance(blocks[id])
                    || name.equals("forestry.arboriculture.gadgets.BlockSapling")
                    || name.equals("forestry.cultivation.gadgets.BlockSaplings");
        }

        @Override
        public boolean plantStay(int x, int y, int z)
        {
            // Id 78 asks the block's method b, id 127 checks the block it faces, and every other
            // id asks method d.
            if (id(x, y, z) == 78)
            {
                return block("b", x, y, z);
            }
            if (id(x, y, z) == 127)
            {
                int[] dx = {0, -1, 0, 1};
                int[] dz = {1, 0, -1, 0};
                // The low two meta bits pick an offset from the arrays; example: meta 2 gives dx 0
                // and dz -1, so the block at z - 1 must be id 17 with low meta bits 3.
                int direction = meta(x, y, z) & 3;
                return id(x + dx[direction], y, z + dz[direction]) == 17
                        && (meta(x + dx[direction], y, z + dz[direction]) & 3) == 3;
            }
            return block("d", x, y, z);
        }

        @Override
        public boolean vineSupport(int x, int y, int z)
        {
            // Heights outside 0..ceiling - 1 count as no support without reading the world.
            if (y < 0 || y >= ceiling)
            {
                return false;
            }
            int id = id(x, y, z);
            if (id <= 0 || id >= blocks.length || blocks[id] == null)
            {
                return false;
            }
            try
            {
                // The neighbour's id, not its position, is passed to the method on the block at
                // index 106.
                return ((Boolean) vineAnchor.invoke(blocks[106], Integer.valueOf(id))).booleanValue();
            }
            catch (Exception error)
            {
                throw new IllegalStateException("Volcano vine support API mismatch", error);
            }
        }

        @Override
        public boolean wood(int x, int y, int z)
        {
            return block("isWood", x, y, z);
        }

        @Override
        public boolean leaf(int x, int y, int z)
        {
            return block("isLeaves", x, y, z);
        }

        @Override
        public void decay(int x, int y, int z)
        {
            // Positions holding id 0 or an id with no block entry are skipped without calling
            // decay.
            int id = id(x, y, z);
            if (id <= 0 || id >= blocks.length || blocks[id] == null)
            {
                return;
            }
            try
            {
                Method method = blocks[id].getClass().getMethod("beginLeavesDecay",
                        worldType, Integer.TYPE, Integer.TYPE, Integer.TYPE);
                method.invoke(blocks[id], world, x, y, z);
            }
            catch (Exception error)
            {
                throw new IllegalStateException("Volcano leaves API mismatch", error);
            }
        }
    }
}
