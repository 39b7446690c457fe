/*
 * Checks the balance changes RemainingPatch makes to machines, tools, fuels and the scrap loot
 * table. Each test sets fields by reflection through one Host per test instance, calls one method,
 * and compares energy, charge, storage or loot shares with the new numbers. placed builds a flat
 * one-chunk world before placing a tile, for tiles that need a world around them.
 */
package fzo.remaining;

import static fzo.Host.call;
import static fzo.Host.charge;
import static fzo.Host.get;
import static fzo.Host.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fzo.Host;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BalanceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Host host;

    public BalanceTest() throws Exception {
        host = new Host();
    }

    /** A tile placed at x 8, y 64, z 8 of a flat one-chunk world. */
    private Object placed(String name) throws Exception {
        Object world = host.make("yc", folder.newFolder(), 1L, 0);
        call(host.type("net.minecraft.server.MinecraftServer"), "flatChunk", world, 0, 0);
        Object tile = host.make(name);
        call(world, "a", 8, 64, 8, tile);
        return tile;
    }

    @Test
    public void minerTakes128Holds4000KeepsItsReserveAndDebitsFourTimes() throws Exception {
        Object miner = placed(RemainingPatch.MINER);
        // Injecting 1000 returns 872 unused, so the miner takes 128 per call.
        assertEquals(872, call(miner, "injectEnergy", 1000));
        set(miner, "energy", 3990);
        call(miner, "injectEnergy", 100);
        // 3990 + 100 is capped at 4000.
        assertEquals(4000, get(miner, "energy"));
        set(miner, "drill", host.stack(0));
        set(miner, "targetY", 10);
        set(miner, "energy", 559);
        assertEquals(false, call(miner, "isOperating"));
        set(miner, "energy", 560);
        // With targetY 10, 559 is not enough to operate, and 560 is.
        assertEquals(true, call(miner, "isOperating"));
        set(miner, "targetY", 64);
        set(miner, "energy", 3000);
        call(miner, "g");
        assertEquals(128, charge(get(miner, "drill")));
        // From 3000, 128 is charged into the drill, then 4 and 24 are debited, leaving 2844.
        assertEquals(3000 - 128 - 4 - 24, get(miner, "energy"));
        set(miner, "drill", host.stack(0));
        set(miner, "energy", 450);
        call(miner, "g");
        assertEquals(50, charge(get(miner, "drill")));
        // From 450, the drill gets only 50 so that 400 stays in reserve, then 4 and 12 are
        // debited, leaving 384.
        assertEquals(400 - 4 - 12, get(miner, "energy"));
    }

    @Test
    public void minerWithdrawsOnlyWithEightStored() throws Exception {
        Object miner = placed(RemainingPatch.MINER);
        set(miner, "targetY", 40);
        set(miner, "energy", 7);
        call(miner, "g");
        // With 7 stored, nothing moves.
        assertEquals(40, get(miner, "targetY"));
        set(miner, "energy", 8);
        call(miner, "g");
        assertEquals(41, get(miner, "targetY"));
        // With 8 stored, targetY moves from 40 to 41 and all 8 are spent.
        assertEquals(0, get(miner, "energy"));
    }

    @Test
    public void pumpNeedsAndDebits4() throws Exception {
        Object pump = placed(RemainingPatch.PUMP);
        call(get(pump, "k"), "c", 8, 63, 8, 9, 0);
        set(pump, "energy", 3);
        call(pump, "g");
        // At 3, nothing is pumped.
        assertEquals(0, get(pump, "liquidAmount"));
        set(pump, "energy", 4);
        call(pump, "g");
        assertEquals(1000, get(pump, "liquidAmount"));
        // At 4, 1000 is pumped and all 4 are spent.
        assertEquals(0, get(pump, "energy"));
    }

    @Test
    public void geothermalTurnsTwoFuelIntoItsProductionAndLavaCountsOne() throws Exception {
        Object generator = host.make(RemainingPatch.GEO);
        set(generator, "fuel", 3);
        call(generator, "g");
        assertEquals((short) 20, get(generator, "storage"));
        // Fuel 3 allows one conversion of 2 fuel into 20 storage; the 1 left over is too little
        // for a second.
        assertEquals(1, get(generator, "fuel"));
        call(generator, "g");
        assertEquals((short) 20, get(generator, "storage"));
        call(generator, "distributeLava", 10);
        // 10 lava adds exactly 10 fuel, taking 1 to 11.
        assertEquals(11, get(generator, "fuel"));
    }

    @Test
    public void scannersCost300And750() throws Exception {
        Object player = host.make("qx");
        Object stack = host.stack(1000);
        call(host.make(RemainingPatch.SCANNER), "scanBlock", stack, player);
        assertEquals(700, charge(stack));
        stack = host.stack(1000);
        call(host.make(RemainingPatch.ADVSCAN), "scanArea", stack, player);
        // From 1000, scanBlock leaves 700 (a cost of 300) and scanArea leaves 250 (a cost of 750).
        assertEquals(250, charge(stack));
    }

    @Test
    public void laserModesAndHorizontalShotCostTheNewAmounts() throws Exception {
        Object laser = host.make(RemainingPatch.LASER);
        // The cost for each laserSetting from 0 to 6 in order; mode 3 costs nothing.
        int[] costs = {2500, 500, 10000, 0, 5000, 20000, 10000};
        for (int mode = 0; mode < 7; mode++) {
            Object stack = host.stack(100000);
            call(get(stack, "d"), "a", "laserSetting", mode);
            call(laser, "a", stack, null, null);
            assertEquals("mode " + mode, 100000 - costs[mode], charge(stack));
        }
        Object stack = host.stack(100000);
        call(laser, "onItemUseFirst", stack, null, null, 0, 0, 0, 0, 0F, 0F, 0F);
        // The onItemUseFirst shot costs 2500.
        assertEquals(100000 - 2500, charge(stack));
    }

    @Test
    public void scrapBoxHasOneDiamondAndOneEmeraldRowAtTheirShares() throws Exception {
        Class<?> box = host.type(RemainingPatch.SCRAP);
        call(box, "init");
        List<?> rows = (List<?>) call(box, "getDropList");
        // Rows hold cumulative upper bounds, so the last bound is the total, and a row's share is
        // its bound minus the previous bound, divided by the total.
        float total = (Float) get(rows.get(rows.size() - 1), "upperChanceBound");
        float previous = 0F;
        int rare = 0;
        for (Object row : rows) {
            float bound = (Float) get(row, "upperChanceBound");
            int id = (Integer) get(get(row, "itemStack"), "c");
            if (id == 264 || id == 388) {
                // The shares must be 0.0002 for id 264 and 0.0001 for id 388.
                assertEquals(id == 264 ? 0.0002 : 0.0001, (bound - previous) / total, 1e-6);
                rare++;
            }
            previous = bound;
        }
        assertEquals(2, rare);
        call(box, "getDrop", (Object) null);
        assertEquals(total, (Float) get(rows.get(rows.size() - 1), "upperChanceBound"), 0F);
        // getDrop must leave the table as it was, with the same total and the same row count.
        assertEquals(rows.size(), ((List<?>) call(box, "getDropList")).size());
        call(box, "addDrop", 264, 1F);
        try {
            call(box, "getDropList");
            fail();
        } catch (IllegalStateException expected) {
            // A second row for 264 makes the next getDropList fail, and the message sits on the
            // cause, not on the thrown exception.
            assertEquals("Duplicate rare loot rows", expected.getCause().getMessage());
        }
    }

    @Test
    public void junctionLavaFuelAndSolderingStation() throws Exception {
        Object junction = host.make(RemainingPatch.LP);
        set(junction, "internalStorage", 100);
        assertEquals(true, call(junction, "useEnergy", 10, null));
        // useEnergy 10 takes 20 from 100, so each use costs double.
        assertEquals(80, get(junction, "internalStorage"));
        // With 80 left, 41 would need 82, so it is refused.
        assertEquals(false, call(junction, "canUseEnergy", 41, null));
        Class<?> fuel = host.type(RemainingPatch.FUEL);
        assertNull(call(fuel, "getFuelForLiquid", host.make("net.minecraftforge.liquids.LiquidStack", 11, 1000)));
        // Liquid id 11 gets no fuel entry, and 1520 does.
        assertNotNull(call(fuel, "getFuelForLiquid", host.make("net.minecraftforge.liquids.LiquidStack", 1520, 1000)));
        Object station = host.make(RemainingPatch.SOLDER);
        Object provider = get(station, "powerProvider");
        call(provider, "receiveEnergy", 100F, host.type("net.minecraftforge.common.ForgeDirection").getEnumConstants()[0]);
        call(station, "g");
        assertEquals(80F, call(provider, "getEnergyStored"));
        // From 100, one g spends 20, leaving 80, and raises heat to 10.
        assertEquals(10F, get(station, "heat"));
    }

    @Test
    public void layoutWithTheWrongCountIsRefusedWhole() throws Exception {
        // Dropping scanBlock removes one of the cost sites, so the count check fails and the whole
        // class is refused.
        byte[] scanner = host.renamed(RemainingPatch.SCANNER, "scanBlock", null);
        try {
            RemainingPatch.apply(RemainingPatch.SCANNER, scanner);
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("scanner cost count", expected.getMessage());
        }
        // Transformer returns the same array rather than a partly patched copy.
        assertTrue(scanner == new fzo.unified.Transformer().transform(RemainingPatch.SCANNER, scanner));
        // That array still differs from the file on disk, because renamed removed the method.
        assertFalse(java.util.Arrays.equals(scanner, host.bytes(RemainingPatch.SCANNER)));
    }
}
