/*
 * Tests the energy costs of the quantum armour and of the teleporter, as made from
 * RemainingPatch.QUANTUM and RemainingPatch.TELE. The leggings tests move the player with tick,
 * which sets the position and then runs a world tick before the armour tick, so the cost follows
 * the distance between calls. The teleporter tests place teleporters and storage blocks next to
 * each other at two z values. They then check how energy is drawn, the cooldown at both ends, and
 * that the cooldown survives a tag round trip.
 */
package fzo.remaining;

import static fzo.Host.call;
import static fzo.Host.charge;
import static fzo.Host.get;
import static fzo.Host.set;
import static org.junit.Assert.assertEquals;

import fzo.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QuantumTeleporterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Host host;
    private Object world, player;

    public QuantumTeleporterTest() throws Exception {
        host = new Host();
    }

    private void setUpWorld() throws Exception {
        world = host.make("yc", folder.newFolder(), 1L, 0);
        player = host.make("qx");
        set(player, "p", world);
    }

    /** One world tick with the leggings worn, the player at x. */
    private void tick(Object legs, Object stack, double x) throws Exception {
        set(player, "t", x);
        call(world, "tick");
        call(legs, "onArmorTickUpdate", world, player, stack);
    }

    private void use(Object stack, int amount) throws Exception {
        call(host.type("ic2.core.item.ElectricItem"), "use", stack, amount, null);
    }

    @Test
    public void sprintingInQuantumLeggingsCostsPerBlockMoved() throws Exception {
        setUpWorld();
        Object legs = host.make(RemainingPatch.QUANTUM, "QuantumLeggings");
        Object stack = host.stack(10000);
        set(player, "sprinting", true);
        // The first tick only records the starting point. One block then costs 312 and two blocks
        // 625 in total, which is 312.5 per block.
        tick(legs, stack, 0);
        tick(legs, stack, 1);
        assertEquals(10000 - 312, charge(stack));
        tick(legs, stack, 2);
        assertEquals(10000 - 625, charge(stack));
        set(player, "sprinting", false);
        // Without sprint, the move from 2 to 5 costs nothing.
        tick(legs, stack, 2);
        tick(legs, stack, 5);
        assertEquals(10000 - 625, charge(stack));
        set(player, "sprinting", true);
        tick(legs, stack, 5);
        // Leaves 100, less than one block's cost, so the move to 6 takes nothing.
        use(stack, charge(stack) - 100);
        tick(legs, stack, 6);
        assertEquals(100, charge(stack));
        // After topping up to 1000, a tick with no movement takes 312. The unpaid block is charged
        // once the stack can pay for it.
        call(host.type("ic2.core.item.ElectricItem"), "charge", stack, 900, 0, true, false);
        tick(legs, stack, 6);
        assertEquals(1000 - 312, charge(stack));
    }

    @Test
    public void clientWorldTakesThePlainPath() throws Exception {
        setUpWorld();
        set(world, "I", true);
        Object legs = host.make(RemainingPatch.QUANTUM, "QuantumLeggings");
        Object stack = host.stack(10000);
        set(player, "sprinting", true);
        for (int x = 0; x < 5; x++) tick(legs, stack, x);
        assertEquals(10000, charge(stack));
        assertEquals(5 * 0.22, (Double) get(player, "motionZ"), 1e-6);
    }

    @Test
    public void fallCosts1500PerDamageAndJumpNeeds5000() throws Exception {
        setUpWorld();
        Object boots = host.make(RemainingPatch.QUANTUM, "QuantumBoots");
        Object stack = host.stack(20000);
        ((Object[]) get(player, "armor"))[0] = stack;
        // A fall of 10 costs 20000 - 9500, which is 7 × 1500, and the event ends up cancelled.
        Object fall = host.make("net.minecraftforge.event.entity.living.LivingFallEvent", player, 10F);
        call(boots, "onEntityLivingFallEvent", fall);
        assertEquals(20000 - 7 * 1500, charge(stack));
        assertEquals(true, get(fall, "canceled"));
        set(player, "jumping", true);
        // Leaves 4999, one short of 5000, so u stays 0.0. One more unit of charge lets u become
        // 1.0 and spends all 5000.
        use(stack, charge(stack) - 4999);
        call(boots, "onArmorTickUpdate", world, player, stack);
        assertEquals(0.0, get(player, "u"));
        call(host.type("ic2.core.item.ElectricItem"), "charge", stack, 1, 0, true, false);
        call(boots, "onArmorTickUpdate", world, player, stack);
        assertEquals(1.0, get(player, "u"));
        assertEquals(0, charge(stack));
    }

    private Object teleporter(int z, int targetZ) throws Exception {
        Object teleporter = host.make(RemainingPatch.TELE);
        // The teleporter sits at 0, 64, z and its target at y 64, targetZ.
        call(world, "a", 0, 64, z, teleporter);
        set(teleporter, "targetY", 64);
        set(teleporter, "targetZ", targetZ);
        return teleporter;
    }

    private Object storage(String name, int z) throws Exception {
        Object storage = host.make("ic2.core.block.wiring." + name);
        // The storage goes beside the teleporter, at 1, 64, z, filled to 1,000,000.
        call(world, "a", 1, 64, z, storage);
        set(storage, "energy", 1000000);
        return storage;
    }

    @Test
    public void teleporterDrawsFromAnMfsuWithMinimumCostAndCooldownAtBothEnds() throws Exception {
        setUpWorld();
        Object here = teleporter(0, 100000), there = teleporter(100000, 0);
        Object mfsu = storage("TileEntityElectricMFSU", 0);
        storage("TileEntityElectricBlock", 100000);
        Object mfsuThere = storage("TileEntityElectricMFSU", 100000);
        assertEquals(1000000, call(here, "getAvailableEnergy"));
        // The 100000-block jump draws 300000 from the MFSU at the sending end.
        call(here, "teleport", player);
        assertEquals(700000, get(mfsu, "energy"));
        assertEquals(100000.5, get(player, "v"));
        // 99 ticks is one short of the 100-tick cooldown, which also holds at the arrival
        // teleporter, so the next call leaves the player where it is. After one more tick the jump
        // back works and draws from mfsuThere.
        for (int tick = 0; tick < 99; tick++) call(world, "tick");
        call(there, "teleport", player);
        assertEquals(100000.5, get(player, "v"));
        call(world, "tick");
        call(there, "teleport", player);
        assertEquals(0.5, get(player, "v"));
        assertEquals(700000, get(mfsuThere, "energy"));
        Object tag = host.make("bq");
        // Writing the tag with b and reading it into a new teleporter with a keeps
        // fzo$nextTeleport, which is world time F plus 100.
        call(there, "b", tag);
        Object restored = host.make(RemainingPatch.TELE);
        call(restored, "a", tag);
        assertEquals(get(there, "fzo$nextTeleport"), get(restored, "fzo$nextTeleport"));
        assertEquals((Long) call(world, "F") + 100, get(restored, "fzo$nextTeleport"));
        for (int tick = 0; tick < 100; tick++) call(world, "tick");
        set(here, "targetZ", 1000);
        call(here, "teleport", player);
        assertEquals(450000, get(mfsu, "energy"));
    }

    @Test
    public void teleportDropsTheSprintState() throws Exception {
        setUpWorld();
        Object legs = host.make(RemainingPatch.QUANTUM, "QuantumLeggings");
        Object stack = host.stack(10000);
        set(player, "sprinting", true);
        tick(legs, stack, 0);
        storage("TileEntityElectricMFSU", 0);
        // The teleport comes between two sprint ticks at the same x, and the charge stays 10000,
        // so the jump leaves no movement to bill.
        call(teleporter(0, 100000), "teleport", player);
        tick(legs, stack, 0);
        assertEquals(10000, charge(stack));
    }
}
