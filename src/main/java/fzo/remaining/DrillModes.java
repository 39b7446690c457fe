/*
 * Keeps a three-state drill mode as an integer in a stack's tag under KEY, reaching every game
 * object through reflection, and serves the hooks injected into the drill class. rightClick cycles
 * the mode with a per-player debounce and reports it, speed caps dig speed in mode 1, and tooltip
 * shows the mode. In mode 2, afterBlock breaks up to eight neighbours in the plane that offsets
 * chooses. The AREA thread-local spans that pass so the nested breaks do not start passes of their
 * own.
 */
package fzo.remaining;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class DrillModes {
    /**
     * Tag key shared by mode and setMode; stacks without it read as mode 0.
     */
    private static final String KEY = "FZO-drill-mode";
    // Set while the 3x3 pass breaks neighbours, so their own destroy hooks do not recurse
    private static final ThreadLocal<Boolean> AREA = new ThreadLocal<Boolean>();
    // Last mode switch per player, used to debounce repeated right-clicks
    private static final Map<Object, Long> SWITCH = new WeakHashMap<Object, Long>();
    /**
     * The stored mode is an index into this array, so its length bounds both the cycle in
     * rightClick and the range check in mode.
     */
    public static final String[] NAMES = { "Обычный", "Точный", "3x3" };

    /**
     * Walks up through superclasses so inherited private fields are found, and throws only when no
     * class in the chain declares the name.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        for (Class<?> t = type; t != null; t = t.getSuperclass()) {
            try { Field f = t.getDeclaredField(name); f.setAccessible(true); return f; }
            catch (NoSuchFieldException ignored) { }
        }
        throw new NoSuchFieldException(name);
    }

    private static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    /**
     * Resolves the name through the loader of the given instance's class, so it binds to the same
     * classes as the objects passed in.
     */
    private static Class<?> type(Object instance, String name) throws Exception {
        return Class.forName(name, true, instance.getClass().getClassLoader());
    }

    /**
     * A missing tag or a stored value outside 0..2 reads as 0, so a stored 5 gives 0; reflection
     * failures are rethrown unchecked.
     */
    public static int mode(Object stack) {
        try {
            Object tag = get(stack, "d");
            if (tag == null) return 0;
            int mode = ((Number) tag.getClass().getMethod("e", String.class).invoke(tag, KEY)).intValue();
            return mode >= 0 && mode < NAMES.length ? mode : 0;
        } catch (Exception e) { throw new IllegalStateException("Cannot read drill mode", e); }
    }

    /**
     * A stack without a tag gets a new one attached, so the first switch on a fresh stack still
     * persists.
     */
    public static void setMode(Object stack, int mode) throws Exception {
        if (mode < 0 || mode > 2) throw new IllegalArgumentException("mode");
        Object tag = get(stack, "d");
        if (tag == null) {
            tag = type(stack, "bq").newInstance();
            field(stack.getClass(), "d").set(stack, tag);
        }
        tag.getClass().getMethod("a", String.class, int.class).invoke(tag, KEY, mode);
    }

    public static Object rightClick(Object drill, Object world, Object player) {
        try {
            if (((Boolean) get(world, "I")).booleanValue()) return drill;
            Class<?> keys = type(drill, "gravisuite.Keyboard");
            if (!((Boolean) keys.getMethod("isModeKeyDown", type(drill, "qx")).invoke(null, player)).booleanValue()) return drill;
            // Switches by the same player within 300,000,000 ns (0.3 s) are ignored; the lock is
            // needed because WeakHashMap is not thread-safe.
            long now = System.nanoTime();
            synchronized (SWITCH) {
                Long last = SWITCH.get(player);
                if (last != null && now - last.longValue() < 300000000L) return drill;
                SWITCH.put(player, Long.valueOf(now));
            }
            // Cycles 0, 1, 2, then back to 0.
            int next = (mode(drill) + 1) % NAMES.length;
            setMode(drill, next);
            type(drill, "gravisuite.ServerProxy").getMethod("sendPlayerMessage", type(drill, "qx"), String.class)
                .invoke(null, player, "Режим бура: " + NAMES[next]);
            return drill;
        } catch (Exception e) { throw new IllegalStateException("Cannot change drill mode", e); }
    }

    /**
     * Mode 1 clamps the speed to at most 8.0, so base 12.0 gives 8.0 and base 5.0 stays 5.0.
     */
    public static float speed(float base, Object stack) {
        return mode(stack) == 1 ? Math.min(base, 8.0f) : base;
    }

    public static void tooltip(Object stack, Object world, List lines, boolean advanced) {
        lines.add("Режим: " + NAMES[mode(stack)]);
        lines.add("M + ПКМ в воздух: сменить режим");
    }

    // The eight neighbours in the plane facing the player's dominant look axis
    public static int[][] offsets(float yaw, float pitch) {
        // The largest absolute component of the look vector picks the facing axis, with ties going
        // to y and then x; pitch 90 gives y=1 (offsets vary x and z), while yaw 90 with pitch 0
        // gives x=1 (offsets vary y and z).
        double radPitch = Math.toRadians(pitch);
        double radYaw = Math.toRadians(yaw);
        double x = Math.abs(Math.sin(radYaw) * Math.cos(radPitch));
        double y = Math.abs(Math.sin(radPitch));
        double z = Math.abs(Math.cos(radYaw) * Math.cos(radPitch));
        int depth = y >= x && y >= z ? 1 : x >= z ? 0 : 2;
        int[][] offsets = new int[8][3];
        int n = 0;
        // Skipping the centre leaves exactly eight offsets, always in this order.
        for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++) {
            if (a == 0 && b == 0) continue;
            offsets[n++] = depth == 1 ? new int[] { a, 0, b } : depth == 0 ? new int[] { 0, a, b } : new int[] { a, b, 0 };
        }
        return offsets;
    }

    public static void afterBlock(Object stack, Object world, int id, int x, int y, int z, Object player) {
        // Breaks made by this method's own loop re-enter here and return at once.
        if (Boolean.TRUE.equals(AREA.get())) return;
        try {
            if (((Boolean) get(world, "I")).booleanValue() || mode(stack) != 2) return;
            if (!type(stack, "iq").isInstance(player)) return;
            Object controller = get(player, "c");
            if (((Boolean) controller.getClass().getMethod("d").invoke(controller)).booleanValue()) return;

            Class<?> worldClass = type(stack, "yc");
            Class<?> block = type(stack, "amq");
            Class<?> entity = type(stack, "qx");
            // The origin id must be in range, registered and harvestable, and the origin must have
            // no tile entity; otherwise no area pass runs.
            Object[] blocks = (Object[]) block.getField("p").get(null);
            Object harvest = stack.getClass().getMethod("b").invoke(stack);
            Method canHarvest = harvest.getClass().getMethod("a", block);
            if (id <= 0 || id >= blocks.length || blocks[id] == null || !((Boolean) canHarvest.invoke(harvest, blocks[id])).booleanValue()) return;
            Method getTile = world.getClass().getMethod("q", int.class, int.class, int.class);
            if (getTile.invoke(world, x, y, z) != null) return;

            Method getBlock = world.getClass().getMethod("a", int.class, int.class, int.class);
            Method hardness = block.getMethod("m", worldClass, int.class, int.class, int.class);
            Method canBreak = world.getClass().getMethod("a", entity, int.class, int.class, int.class);
            Object chunks = world.getClass().getMethod("getWorld").invoke(world);
            Method loaded = chunks.getClass().getMethod("isChunkLoaded", int.class, int.class);
            Method destroy = controller.getClass().getMethod("b", int.class, int.class, int.class);
            Method canUse = type(stack, "ic2.api.ElectricItem").getMethod("canUse", type(stack, "ur"), int.class);
            // Set only after all lookups and cleared in finally, so an exception anywhere still
            // removes the flag for this thread.
            AREA.set(Boolean.TRUE);
            for (int[] offset : offsets(field(player.getClass(), "B").getFloat(player),
                    field(player.getClass(), "A").getFloat(player))) {
                // The whole pass stops as soon as the stack cannot cover 160, so only some
                // neighbours may be broken.
                if (!((Boolean) canUse.invoke(null, stack, 160)).booleanValue()) break;
                int tx = x + offset[0], ty = y + offset[1], tz = z + offset[2];
                // tx >> 4 turns a block coordinate into a chunk coordinate, e.g. -1 gives chunk -1
                // and 17 gives chunk 1.
                if (ty < 0 || ty >= 256 || !((Boolean) loaded.invoke(chunks, tx >> 4, tz >> 4)).booleanValue()) continue;
                // Each neighbour must pass the permission check, have no tile entity, be
                // registered, have hardness above 0 and be harvestable before the controller
                // breaks it.
                if (!((Boolean) canBreak.invoke(world, player, tx, ty, tz)).booleanValue()) continue;
                if (getTile.invoke(world, tx, ty, tz) != null) continue;
                int current = ((Number) getBlock.invoke(world, tx, ty, tz)).intValue();
                if (current <= 0 || current >= blocks.length || blocks[current] == null) continue;
                Object candidate = blocks[current];
                if (((Number) hardness.invoke(candidate, world, tx, ty, tz)).floatValue() <= 0.0f) continue;
                if (((Boolean) canHarvest.invoke(harvest, candidate)).booleanValue()) destroy.invoke(controller, tx, ty, tz);
            }
        } catch (Exception e) {
            System.err.println("[FZO Drill] Area mining stopped: " + e);
        } finally { AREA.remove(); }
    }
}
