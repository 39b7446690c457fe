/*
 * Checks the balance values of the legacy item patches. The first test uses the default Host,
 * where the pin refuses ItemVajra and prints a FAIL-SAFE line. The others load every class through
 * BehindPin and then read patched fields or call the patched methods, comparing the charge taken
 * from a stack.
 */
package fzo.unified;

import static fzo.Host.call;
import static fzo.Host.charge;
import static fzo.Host.get;
import static fzo.Host.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fzo.Host;

import java.util.concurrent.Callable;

import org.junit.Test;

public class LegacyPatchTest {
    @Test
    public void standInIsRefusedByThePinAndLoadsUnpatched() throws Exception {
        final Host host = new Host();
        // Host.output returns what was printed while the callable ran, and loading the class there
        // triggers the hash check.
        String printed = Host.output(new Callable<Object>() {
            public Object call() throws Exception {
                return host.type("gravisuite.ItemVajra");
            }
        });
        assertTrue(printed, printed.contains("FAIL-SAFE gravisuite.ItemVajra: input SHA-256 mismatch"));
        // The refused class keeps its own 3333, where the patched one has 7500.
        assertEquals(3333, get(host.make("gravisuite.ItemVajra"), "energyPerOperation"));
    }

    @Test
    public void itemBalanceBehindThePin() throws Exception {
        Host host = new Host("fzo.unified.BehindPin");
        Object fabricator = host.make("ic2.core.block.machine.tileentity.TileEntityMatter");
        // receive with 2,000,000 returns 1,600,000, and one g call then yields one uuMatter. At
        // 750,000 energy, getProgress reads 50.
        assertEquals(1600000, call(fabricator, "receive", 2000000));
        call(fabricator, "g");
        assertEquals(1, get(fabricator, "uuMatter"));
        set(fabricator, "energy", 750000);
        assertEquals(50, call(fabricator, "getProgress"));
        assertEquals(8000000, call(host.make("gravisuite.ItemUltimateLappack"), "getMaxCharge", (Object) null));
        assertEquals(7500, get(host.make("gravisuite.ItemVajra"), "energyPerOperation"));
        Class<?> chest = host.type("gravisuite.ItemGraviChestPlate");
        assertEquals(768, get(chest, "dischargeOnTick"));
        assertEquals(1, get(chest, "boostMultiplier"));
        Object stack = host.stack(10000);
        set(host.type("gravisuite.Keyboard"), "boostKeyDown", true);
        // With the boost key held, one fly call takes 2304, which is 3 × 768, even though
        // boostMultiplier reads 1.
        assertEquals(true, call(host.make("gravisuite.ItemGraviChestPlate"), "fly", stack, host.make("qx")));
        assertEquals(10000 - 2304, charge(stack));
    }

    @Test
    public void jetpackFlightHoverAndBoostCostsBehindThePin() throws Exception {
        Host host = new Host("fzo.unified.BehindPin");
        Class<?> jetpack = host.type("gravisuite.ItemAdvancedJetPack");
        assertEquals(80, get(jetpack, "energyPerTick"));
        assertEquals(4, get(jetpack, "boostMultiplier"));
        Object player = host.make("qx");
        Object stack = host.stack(10000);
        ((Object[]) get(player, "armor"))[2] = stack;
        // Boost is held from pass 2 on, and the second argument is true on odd passes. The charge
        // taken is 80 for a plain pass, 40 with the flag, and 400 with boost whether or not the
        // flag is set.
        int[] expected = {80, 40, 400, 400};
        for (int i = 0; i < 4; i++) {
            set(host.type("gravisuite.Keyboard"), "boostKeyDown", i >= 2);
            int before = charge(stack);
            call(jetpack, "useJetpack", player, i % 2 == 1);
            assertEquals(expected[i], before - charge(stack));
        }
    }

    @Test
    public void saberDrainsEveryFourTicksWhileActiveAndNothingOnHit() throws Exception {
        Host host = new Host("fzo.unified.BehindPin");
        Object saber = host.make("ic2.core.item.tool.ItemNanoSaber");
        Object player = host.make("qx");
        Object stack = host.stack(100000);
        // Eight active ticks give two drains of 512, one every four ticks. The hit call returns
        // true and takes nothing.
        for (int tick = 0; tick < 8; tick++) call(saber, "a", stack, null, player, 0, true);
        assertEquals(100000 - 2 * 512, charge(stack));
        assertEquals(true, call(saber, "a", stack, player, player));
        assertEquals(100000 - 2 * 512, charge(stack));
    }

    @Test
    public void solarHelmetsChargeWornArmourOnly() throws Exception {
        Host host = new Host("fzo.unified.BehindPin");
        for (String name : new String[] {"advsolar.ItemAdvSolarHelmet", "advsolar.ItemHSolarHelmet"}) {
            Object player = host.make("qx");
            Object armour = host.stack(0), item = host.stack(0);
            ((Object[]) get(player, "armor"))[1] = armour;
            ((Object[]) get(player, "inventory"))[0] = item;
            call(host.make(name), "onArmorTickUpdate", host.make("yc", null, 0L, 0), player, host.stack(0));
            assertTrue(name, charge(armour) > 0);
            assertEquals(name, 0, charge(item));
        }
    }
}
