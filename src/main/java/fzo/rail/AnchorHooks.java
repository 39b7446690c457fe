/*
 * Static hooks that make Railcraft anchors pay BuildCraft power on each server tick and respect
 * owner limits kept by AnchorRegistry. Each anchor gets a State in a weak map holding its lazily
 * created power provider, the world and tick last paid, the registry key it claimed, and a sticky
 * failure flag. tick pays the cost once per world tick or releases the anchor's ticket, and
 * allowed reports whether the current tick is paid or payable. placed, removed, read and write
 * keep the registry and stored energy in step. Game objects are reached only by reflection on
 * named members, and exceptions go to failure, which marks the anchor failed and releases its
 * ticket.
 */
package fzo.rail;

import buildcraft.api.power.IPowerProvider;
import buildcraft.api.power.IPowerReceptor;
import buildcraft.api.power.PowerFramework;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import net.minecraftforge.common.ForgeDirection;

public final class AnchorHooks {
    /**
     * Keys are held weakly, so a state disappears once its anchor is unreferenced; removed also
     * drops it explicitly.
     */
    private static final Map<Object, State> states = new WeakHashMap<Object, State>();
    private static AnchorRegistry registry;
    private static final String ENERGY_TAG = "FZOAnchorMJ";

    private static final class State {
        IPowerProvider power;
        WeakReference<Object> paidWorld;
        /**
         * Long.MIN_VALUE together with a null paidWorld means no tick has been paid.
         */
        long paidTick = Long.MIN_VALUE;
        String key;
        String lastWarning;
        boolean failed;
    }

    private AnchorHooks() {
    }

    private static State state(Object anchor) {
        State state = states.get(anchor);
        if (state == null) {
            state = new State();
            states.put(anchor, state);
        }
        return state;
    }

    /**
     * Matches by class name up the hierarchy, so subclasses of the personal anchor also count as
     * personal.
     */
    private static boolean personal(Object anchor) {
        Class<?> klass = anchor.getClass();
        while (klass != null) {
            if (klass.getName().equals("railcraft.common.blocks.machine.alpha.TileAnchorPersonal")) {
                return true;
            }
            klass = klass.getSuperclass();
        }
        return false;
    }

    private static int cost(Object anchor) throws Exception {
        // Cost per tick is 3 for personal anchors and 6 for the rest; configure scales the
        // provider's limits from it.
        return personal(anchor) ? 3 : 6;
    }

    private static Object world(Object anchor) throws Exception {
        return field(anchor, "k").get(anchor);
    }

    private static boolean server(Object world) throws Exception {
        return world != null && !field(world, "I").getBoolean(world);
    }

    private static long time(Object world) throws Exception {
        return ((Long) invoke(world, "F")).longValue();
    }

    private static String key(Object anchor) throws Exception {
        // Joins getDimension and the int fields l, m and n with colons, for example 0:100:64:-20.
        return invoke(anchor, "getDimension") + ":"
                + field(anchor, "l").getInt(anchor) + ":"
                + field(anchor, "m").getInt(anchor) + ":"
                + field(anchor, "n").getInt(anchor);
    }

    /**
     * Built once and then cached. The fzo.anchorRegistry system property names the file directly;
     * otherwise the file sits in the level-name directory from server.properties, defaulting to
     * world. A missing server.properties throws, and callers turn that into a failure.
     */
    private static AnchorRegistry registry() throws IOException {
        if (registry == null) {
            String property = System.getProperty("fzo.anchorRegistry");
            File file;
            if (property != null) {
                file = new File(property);
            } else {
                Properties properties = new Properties();
                FileInputStream input = new FileInputStream("server.properties");
                try {
                    properties.load(input);
                } finally {
                    input.close();
                }
                file = new File(properties.getProperty("level-name", "world"), "FZO-anchor-limits.properties");
            }
            registry = new AnchorRegistry(file);
        }
        return registry;
    }

    private static boolean claim(Object anchor, State state) throws Exception {
        String nextKey = key(anchor);
        // If the key changed since the last claim, the old entry is removed before the new one is
        // claimed, so the anchor does not hold two entries.
        if (state.key != null && !state.key.equals(nextKey)) {
            registry().remove(state.key);
        }
        state.key = nextKey;
        String owner = (String) invoke(anchor, "getOwner");
        boolean allowed = registry().claim(nextKey, owner, personal(anchor));
        if (!allowed) {
            warning(state, "Anchor inactive (missing owner or 2-per-type limit): " + nextKey + " owner=" + owner);
        }
        return allowed;
    }

    private static boolean ownerOnline(Object anchor) throws Exception {
        if (!personal(anchor)) {
            return true;
        }
        Class<?> tools = Class.forName("railcraft.common.util.misc.MiscTools");
        // Personal anchors only count while their owner is connected, checked through
        // MiscTools.isPlayerConnected.
        return ((Boolean) tools.getMethod("isPlayerConnected", String.class)
                .invoke(null, invoke(anchor, "getOwner"))).booleanValue();
    }

    public static IPowerProvider power(Object anchor) {
        State state = state(anchor);
        try {
            // The provider is created on first use; if the framework is not initialised, the
            // anchor goes into failure and null is returned.
            if (state.power == null) {
                if (PowerFramework.currentFramework == null) {
                    throw new IllegalStateException("BuildCraft power framework not initialized");
                }
                state.power = PowerFramework.currentFramework.createPowerProvider();
                configure(anchor, state.power);
            }
            return state.power;
        } catch (Exception unexpected) {
            failure(anchor, state, unexpected);
            return null;
        }
    }

    private static void configure(Object anchor, IPowerProvider provider) throws Exception {
        int cost = cost(anchor);
        // With cost 6 this gives minimum receive 1, maximum receive 240, activation 6 and storage
        // 240, which is 40 ticks of upkeep; personal anchors get half of each cost-based value.
        provider.configure(0, 1, cost * 40, cost, cost * 40);
        provider.configurePowerPerdition(0, 100);
    }

    public static void setPower(Object anchor, IPowerProvider provider) {
        try {
            if (provider == null) {
                throw new IllegalArgumentException("Null provider");
            }
            // A provider supplied from outside is reconfigured to the anchor's cost before it
            // replaces the stored one.
            configure(anchor, provider);
            state(anchor).power = provider;
        } catch (Exception unexpected) {
            failure(anchor, state(anchor), unexpected);
        }
    }

    public static int request(Object anchor) {
        IPowerProvider provider = power(anchor);
        if (provider == null) {
            return 0;
        }
        // Free space is rounded up, floored at 0 and capped by the maximum receive rate: max 240
        // and stored 235.5 give ceil(4.5) = 5, and a full store gives 0.
        int capacity = (int) Math.ceil(provider.getMaxEnergyStored() - provider.getEnergyStored());
        return Math.min(provider.getMaxEnergyReceived(), Math.max(0, capacity));
    }

    public static void tick(Object anchor) {
        State state = state(anchor);
        try {
            Object world = world(anchor);
            if (!server(world)) {
                return;
            }
            long currentTick = time(world);
            // A second call in the same world tick returns early, so the cost is paid at most once
            // per tick.
            if (state.paidWorld != null && state.paidWorld.get() == world && state.paidTick == currentTick) {
                return;
            }
            // The paid marker is cleared before the checks, so any early return or exception
            // leaves the tick unpaid.
            state.paidWorld = null;
            state.paidTick = Long.MIN_VALUE;

            IPowerProvider provider = power(anchor);
            // Because && binds tighter than ||, the last condition is no fuel together with a
            // positive refuel time; any listed condition releases the ticket instead of paying.
            if (provider == null || state.failed || !claim(anchor, state)
                    || !ownerOnline(anchor) || ((Boolean) invoke(anchor, "isPowered")).booleanValue()
                    || !((Boolean) invoke(anchor, "hasFuel")).booleanValue()
                    && ((Integer) invoke(anchor, "getRefuelTime")).intValue() > 0) {
                release(anchor);
                return;
            }

            provider.update((IPowerReceptor) anchor);
            int cost = cost(anchor);
            // Energy is taken only when the full cost can be drawn; a smaller amount counts as
            // unpaid and releases the ticket.
            if (provider.useEnergy(cost, cost, true) != cost) {
                release(anchor);
                return;
            }
            // The world is held weakly and compared by identity, so a different world object with
            // the same tick number does not count as paid.
            state.paidWorld = new WeakReference<Object>(world);
            state.paidTick = currentTick;
        } catch (Exception unexpected) {
            failure(anchor, state, unexpected);
        }
    }

    /**
     * A false existingPermission always wins; otherwise the same server, failure, claim and owner
     * checks as tick run first.
     */
    public static boolean allowed(Object anchor, boolean existingPermission) {
        if (!existingPermission) {
            return false;
        }
        State state = state(anchor);
        try {
            Object world = world(anchor);
            if (!server(world) || state.failed || !claim(anchor, state) || !ownerOnline(anchor)) {
                return false;
            }
            // An unpaid tick is still allowed if the cost could be drawn now, tested with doUse
            // false so nothing is consumed.
            if (state.paidWorld != null && state.paidWorld.get() == world && state.paidTick == time(world)) {
                return true;
            }
            IPowerProvider provider = power(anchor);
            int cost = cost(anchor);
            return provider != null && provider.useEnergy(cost, cost, false) == cost;
        } catch (Exception unexpected) {
            failure(anchor, state, unexpected);
            return false;
        }
    }

    public static void placed(Object anchor, Object player) {
        State state = state(anchor);
        try {
            if (!server(world(anchor))) {
                return;
            }
            // The claim is made either way, but the chat message is sent only when the claim is
            // refused and a player is known.
            if (!claim(anchor, state) && player != null) {
                method(player.getClass(), "b", String.class)
                        .invoke(player, "[FZO] Anchor inactive: limit is 2 World + 2 Personal per player.");
            }
        } catch (Exception unexpected) {
            failure(anchor, state, unexpected);
        }
    }

    public static void removed(Object anchor) {
        try {
            if (server(world(anchor))) {
                State state = state(anchor);
                // A stale key from an earlier claim and the current key are both removed before
                // the state is dropped.
                if (state.key != null && !state.key.equals(key(anchor))) {
                    registry().remove(state.key);
                }
                registry().remove(key(anchor));
                states.remove(anchor);
            }
        } catch (Exception unexpected) {
            failure(anchor, state(anchor), unexpected);
        }
    }

    public static void read(Object anchor, Object tag) {
        try {
            State state = state(anchor);
            // Reading clears the paid marker, so the anchor must pay again before it counts as
            // paid.
            state.paidWorld = null;
            state.paidTick = Long.MIN_VALUE;
            IPowerProvider provider = power(anchor);
            Method get = method(tag.getClass(), "g", String.class);
            float energy = ((Float) get.invoke(tag, ENERGY_TAG)).floatValue();
            if (provider != null) {
                // The provider is drained first and then refilled from the saved value, capped at
                // its capacity; zero, negative, NaN or infinite values leave it empty.
                provider.useEnergy(0F, provider.getMaxEnergyStored(), true);
                if (energy > 0 && !Float.isInfinite(energy) && !Float.isNaN(energy)) {
                    provider.receiveEnergy(Math.min(energy, provider.getMaxEnergyStored()), ForgeDirection.DOWN);
                }
            }
        } catch (Exception unexpected) {
            failure(anchor, state(anchor), unexpected);
        }
    }

    public static void write(Object anchor, Object tag) {
        try {
            // Reads the stored provider directly instead of calling power, so saving never creates
            // one; an anchor with no provider saves 0.
            IPowerProvider provider = state(anchor).power;
            Method set = method(tag.getClass(), "a", String.class, Float.TYPE);
            set.invoke(tag, ENERGY_TAG, Float.valueOf(provider == null ? 0F : provider.getEnergyStored()));
        } catch (Exception unexpected) {
            failure(anchor, state(anchor), unexpected);
        }
    }

    private static void release(Object anchor) throws Exception {
        invoke(anchor, "releaseTicket");
    }

    /**
     * The failed flag stays set until removed drops the state, so tick and allowed keep refusing
     * the anchor. If releasing the ticket also throws, an IllegalStateException escapes the hook.
     */
    private static void failure(Object anchor, State state, Exception unexpected) {
        state.failed = true;
        warning(state, "RUNTIME FAIL-SAFE: " + unexpected);
        try {
            release(anchor);
        } catch (Exception releaseFailure) {
            throw new IllegalStateException("Unable to stop unsafe anchor", releaseFailure);
        }
    }

    private static void warning(State state, String message) {
        // A message is printed only if it differs from the last one for this anchor, so the same
        // refusal repeated every tick is logged once.
        if (!message.equals(state.lastWarning)) {
            System.err.println("[FZOIndustrialCompat-v0.3.3] " + message);
            state.lastWarning = message;
        }
    }

    private static Object invoke(Object target, String name) throws Exception {
        return method(target.getClass(), name).invoke(target);
    }

    /**
     * Searches declared methods from the given class up through its superclasses with exact
     * parameter types and makes the match accessible; the exception names the starting class.
     */
    private static Method method(Class<?> klass, String name, Class<?>... args) throws Exception {
        Class<?> current = klass;
        while (current != null) {
            try {
                Method result = current.getDeclaredMethod(name, args);
                result.setAccessible(true);
                return result;
            } catch (NoSuchMethodException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchMethodException(klass.getName() + "." + name);
    }

    /**
     * Same search for fields, starting from the target's runtime class.
     */
    private static Field field(Object target, String name) throws Exception {
        Class<?> klass = target.getClass();
        while (klass != null) {
            try {
                Field result = klass.getDeclaredField(name);
                result.setAccessible(true);
                return result;
            } catch (NoSuchFieldException ignored) {
                klass = klass.getSuperclass();
            }
        }
        throw new NoSuchFieldException(target.getClass().getName() + "." + name);
    }
}
