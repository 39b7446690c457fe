/*
 * Static hooks called from patched game classes, each touching game objects through reflection.
 * The teleporter hooks keep a per-tile fzo$nextTeleport tick. teleportWeight checks that tick,
 * teleported sets it on both ends, and readCooldown and writeCooldown persist it. The sprint hooks
 * share the synchronized sprint map: sprintMove marks a player as moving, and the next sprintReady
 * charges for horizontal distance since the previous tick. rebalanceLoot rewrites a
 * cumulative-chance loot list, skipping lists it has already handled, and the remaining methods
 * are cost formulas.
 */
package fzo.remaining;

import buildcraft.api.power.IPowerProvider;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class Hooks {
    /**
     * Per-player sprint state, weakly keyed so entries go with the player; every access takes the
     * map's lock.
     */
    private static final Map<Object, Sprint> sprint = new WeakHashMap<Object, Sprint>();
    /**
     * Last list rebalanced, with lootVersion as its size-and-last-bound fingerprint, so repeated
     * calls on an unchanged list return early.
     */
    private static WeakReference<List<?>> lootList = new WeakReference<List<?>>(null);
    private static String lootVersion = "";

    private static Field field(Class<?> type, String name) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f; }
            catch (NoSuchFieldException ignored) { }
        }
        throw new NoSuchFieldException(name);
    }

    private static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    /**
     * Current world tick from F(), the clock for both the cooldown and the sprint logic.
     */
    private static long tick(Object world) throws Exception {
        return ((Number) world.getClass().getMethod("F").invoke(world)).longValue();
    }

    /**
     * Three per unit of distance, with a floor of 250000 and a cap of Integer.MAX_VALUE; distance
     * 100000 gives 300000, while 10 or any negative distance gives 250000.
     */
    public static int teleportCost(int distance) {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(250000L, 3L * Math.max(0, distance)));
    }

    /**
     * Matches the named class or any subclass by comparing names up the superclass chain; null
     * gives false.
     */
    public static boolean isMFSU(Object tile) {
        for (Class<?> c = tile == null ? null : tile.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getName().equals("ic2.core.block.wiring.TileEntityElectricMFSU")) return true;
        }
        return false;
    }

    public static int teleportWeight(int charge, Object tile, Object entity) {
        try {
            Object world = get(tile, "k");
            return !((Boolean) get(world, "I")).booleanValue()
                && tick(world) >= field(tile.getClass(), "fzo$nextTeleport").getLong(tile) ? charge : 0;
        } catch (Exception e) {
            System.err.println("[FZO-v0.3.6] Teleporter gate failed: " + e);
            return 0;
        }
    }

    public static void teleported(Object tile, Object entity) {
        try {
            Object world = get(tile, "k");
            // A 100-tick cooldown is written on this tile and on the target when it has the same
            // class, so neither end fires before it expires; the entity's sprint state is also
            // dropped.
            long ready = tick(world) + 100L;
            field(tile.getClass(), "fzo$nextTeleport").setLong(tile, ready);
            Object target = world.getClass().getMethod("q", int.class, int.class, int.class).invoke(world,
                ((Number) get(tile, "targetX")).intValue(), ((Number) get(tile, "targetY")).intValue(), ((Number) get(tile, "targetZ")).intValue());
            if (target != null && target.getClass().getName().equals(tile.getClass().getName()))
                field(target.getClass(), "fzo$nextTeleport").setLong(target, ready);
            synchronized (sprint) { sprint.remove(entity); }
        } catch (Exception e) { throw new IllegalStateException("Teleporter cooldown failed", e); }
    }

    public static void readCooldown(Object tile, Object tag) {
        try {
            // Restores the tick saved by writeCooldown under the same key.
            long ready = ((Number) tag.getClass().getMethod("f", String.class).invoke(tag, "FZO-nextTeleport")).longValue();
            field(tile.getClass(), "fzo$nextTeleport").setLong(tile, ready);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    public static void writeCooldown(Object tile, Object tag) {
        try {
            tag.getClass().getMethod("a", String.class, long.class).invoke(tag,
                "FZO-nextTeleport", Long.valueOf(field(tile.getClass(), "fzo$nextTeleport").getLong(tile)));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * Ids 10 and 11 map to 0, and every other id passes through.
     */
    public static int fuelID(int id) { return id == 10 || id == 11 ? 0 : id; }

    /**
     * Two per level, saturating at Integer.MAX_VALUE; a negative count also returns
     * Integer.MAX_VALUE.
     */
    public static int lpCost(int levels) {
        return levels < 0 ? Integer.MAX_VALUE : (int) Math.min(Integer.MAX_VALUE, 2L * levels);
    }

    /**
     * Doubles both amounts requested from the provider and halves what it reports; a request for
     * 10 and 20 asks for 20 and 40, and a returned 30 becomes 15.
     */
    public static float solderEnergy(IPowerProvider provider, float x, float y, boolean doDrain) {
        return provider.useEnergy(x * 2.0f, y * 2.0f, doDrain) * 0.5f;
    }

    /**
     * 1500 per block, with negatives treated as 0 and the result saturating at Integer.MAX_VALUE.
     */
    public static int fallCost(int blocks) { return (int) Math.min(Integer.MAX_VALUE, 1500L * Math.max(0, blocks)); }

    public static int minerReserve(Object miner) {
        try {
            // Depth is field m minus targetY, floored at 0, and the reserve is 8 per level plus
            // 128 with a minimum of 400; depth 50 gives 528, and depth 10 gives 400.
            int depth = Math.max(0, ((Number) get(miner, "m")).intValue() - ((Number) get(miner, "targetY")).intValue());
            return Math.max(400, 8 * depth + 128);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * Charge above the reserve, never negative; stored 1000 at depth 50 gives 472.
     */
    public static int minerChargeBudget(int stored, Object miner) {
        return Math.max(0, stored - minerReserve(miner));
    }

    /**
     * Returns the first public method with this name and argument count; overloads with the same
     * count are not told apart.
     */
    private static Method electric(Object item, String name, int arguments) throws Exception {
        Class<?> type = Class.forName("ic2.core.item.ElectricItem", true, item.getClass().getClassLoader());
        for (Method method : type.getMethods())
            if (method.getName().equals(name) && method.getParameterTypes().length == arguments) return method;
        throw new NoSuchMethodException(name);
    }

    private static final class Sprint {
        double x, z, fraction;
        long time;
        WeakReference<Object> world;
        boolean active;
    }

    public static boolean sprintReady(Object item, int charge, Object player) {
        try {
            Object world = get(player, "p");
            if (((Boolean) get(world, "I")).booleanValue()) return ((Boolean) electric(item, "canUse", 2).invoke(null, item, 1)).booleanValue();
            long time = tick(world);
            double x = ((Number) get(player, "t")).doubleValue(), z = ((Number) get(player, "v")).doubleValue();
            synchronized (sprint) {
                Sprint state = sprint.get(player);
                if (state == null) { state = new Sprint(); state.world = new WeakReference<Object>(world); sprint.put(player, state); }
                // Accumulate horizontal distance moved since the previous tick, charged per block travelled
                if (state.active && state.world.get() == world && time == state.time + 1L) {
                    double dx = x - state.x, dz = z - state.z;
                    state.fraction += Math.sqrt(dx * dx + dz * dz) * 312.5;
                }
                // active is reset on every call, so a tick without sprintMove charges nothing on
                // the next call.
                state.x = x; state.z = z; state.time = time; state.world = new WeakReference<Object>(world); state.active = false;
                // Only whole units are debited and the remainder carries over, so 625.4 debits 625
                // and keeps 0.4; a failed use returns false and keeps the whole fraction.
                int debit = (int) Math.min(Integer.MAX_VALUE, Math.floor(state.fraction));
                if (debit > 0) {
                    if (!((Boolean) electric(item, "use", 3).invoke(null, item, debit, player)).booleanValue()) return false;
                    state.fraction -= debit;
                }
                // Sprint is allowed only while 313 more units could be used, just over one block's
                // worth.
                return ((Boolean) electric(item, "canUse", 2).invoke(null, item, 313)).booleanValue();
            }
        } catch (Exception e) { System.err.println("[FZO-v0.3.6] Quantum sprint gate failed: " + e); return false; }
    }

    public static boolean noSprintTickDebit(Object item, int charge, Object player) { return true; }

    /**
     * Only players that already have state from sprintReady are marked, so a player with no entry
     * is not charged.
     */
    public static void sprintMove(Object player, float strafe, float forward, float friction) {
        try {
            synchronized (sprint) { Sprint state = sprint.get(player); if (state != null) state.active = true; }
            player.getClass().getMethod("a", float.class, float.class, float.class).invoke(player, strafe, forward, friction);
        } catch (Exception e) { throw new IllegalStateException("Quantum movement failed", e); }
    }

    /**
     * With both rare rows present, the total is common / 0.9997, so a rare row gets exactly its
     * represented share; with common 100 and 0.0002, the weight is about 0.020006.
     */
    public static double rareWeight(double common, double represented) { return common * represented / 0.9997; }

    public static synchronized void rebalanceLoot(List<?> rows) {
        if (rows == null || rows.isEmpty()) return;
        try {
            Object reference = rows.get(rows.size() - 1);
            Field chance = field(reference.getClass(), "upperChanceBound");
            Field stack = field(reference.getClass(), "itemStack");
            // Fingerprint of the size and final bound, which the rebuilt list reproduces, so a
            // rerun on it returns early.
            String version = rows.size() + ":" + Float.floatToIntBits(chance.getFloat(reference));
            if (lootList.get() == rows && version.equals(lootVersion)) return;

            List<Object> working = new ArrayList<Object>(rows);
            // Per-row weights; -1.0 and -2.0 mark the diamond and emerald rows
            List<Double> weights = new ArrayList<Double>();
            double common = 0;
            double previous = 0;
            Object diamondRow = null, emeraldRow = null;
            // Bounds are cumulative, so each row's weight is its bound minus the previous one;
            // bounds 10 and 30 give weights 10 and 20, and the weights of rare rows are discarded.
            for (Object row : working) {
                double bound = chance.getFloat(row);
                double weight = bound - previous;
                previous = bound;
                Object result = stack.get(row);
                int itemID = ((Number) get(result, "c")).intValue();
                if (itemID == 264) { diamondRow = row; weights.add(-1.0); }
                else if (itemID == 388) { emeraldRow = row; weights.add(-2.0); }
                else { common += weight; weights.add(weight); }
            }
            int diamonds = 0, emeralds = 0;
            for (double weight : weights) { if (weight == -1.0) diamonds++; if (weight == -2.0) emeralds++; }
            // A second diamond or emerald row aborts instead of being merged.
            if (diamonds > 1 || emeralds > 1) throw new IllegalStateException("Duplicate rare loot rows");

            Class<?> mcStack = stack.get(reference).getClass();
            // Missing rare rows are built through the row type's (stack, float) constructor with
            // count 1 and damage 0, and appended at the end.
            Constructor<?> constructor = reference.getClass().getDeclaredConstructor(mcStack, Float.TYPE);
            constructor.setAccessible(true);
            if (diamondRow == null) {
                working.add(constructor.newInstance(mcStack.getConstructor(int.class, int.class, int.class)
                    .newInstance(Integer.valueOf(264), Integer.valueOf(1), Integer.valueOf(0)), Float.valueOf(0)));
                weights.add(-1.0);
            }
            if (emeraldRow == null) {
                working.add(constructor.newInstance(mcStack.getConstructor(int.class, int.class, int.class)
                    .newInstance(Integer.valueOf(388), Integer.valueOf(1), Integer.valueOf(0)), Float.valueOf(0)));
                weights.add(-2.0);
            }

            // Rebuild the cumulative upper bounds
            double total = 0;
            // Rare rows get their computed weight wherever they sit, so the final bound equals
            // common plus both rare weights.
            for (int i = 0; i < working.size(); i++) {
                double stored = weights.get(i);
                double weight = stored == -1.0 ? rareWeight(common, 0.0002)
                    : stored == -2.0 ? rareWeight(common, 0.0001) : stored;
                total += weight;
                chance.setFloat(working.get(i), (float) total);
            }
            // The caller's list is refilled in place and then remembered with its new fingerprint.
            rows.clear();
            ((List<Object>) rows).addAll(working);
            Object finished = working.get(working.size() - 1);
            lootList = new WeakReference<List<?>>(rows);
            lootVersion = rows.size() + ":" + Float.floatToIntBits(chance.getFloat(finished));
        } catch (Exception e) { throw new IllegalStateException("Scrap Box rebalance failed", e); }
    }

    public static void postInit() {
        System.out.println("[FZOIndustrialCompat-v0.3.6] Remaining server balance initialized; client tooltips/NEI require the client stage");
    }
}
