/*
 * Checks the BuildCraft power changes. With the plain Host, the quarry's input hash check fails
 * and the class loads with its own provider. With BehindPin added, the quarry, pump, refinery and
 * mining well get the provider limits set by FZOBCPowerHooks. The wrapper tests call those hooks
 * directly, outside Host, to check that wrapping never nests and that configure cannot undo the
 * set limits.
 */
package fzo.bc3;

import static fzo.Host.call;
import static fzo.Host.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import buildcraft.api.power.IPowerProvider;
import buildcraft.api.power.PowerProvider;

import fzo.Host;
import fzo.unified.BehindPin;

import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;

import org.junit.Test;

public class FactoryPowerTest {
    private static final String QUARRY = "buildcraft.factory.TileQuarry";

    private static Object down(Host host) throws Exception {
        // Passes the first ForgeDirection constant as the side the energy arrives from.
        return host.type("net.minecraftforge.common.ForgeDirection").getEnumConstants()[0];
    }

    @Test
    public void standInIsRefusedByThePinsAndLoadsUnpatched() throws Exception {
        final Host host = new Host();
        String printed = Host.output(new Callable<Object>() {
            public Object call() throws Exception {
                return host.type(QUARRY);
            }
        });
        // A refused pin still lets the class load, so the console message is the only sign, and
        // the next line checks that the provider was left unwrapped.
        assertTrue(printed, printed.contains("FAIL-SAFE " + QUARRY + ": input SHA-256 mismatch"));
        assertFalse(Proxy.isProxyClass(get(host.make(QUARRY), "powerProvider").getClass()));
    }

    @Test
    public void quarryTakesAtMost48PerTickAndWorksOnceTheAverageReaches18() throws Exception {
        Host host = new Host("fzo.unified.BehindPin");
        Object quarry = host.make(QUARRY);
        Object provider = get(quarry, "powerProvider");
        for (int tick = 1; tick <= 15; tick++) {
            float before = (Float) call(provider, "getEnergyStored");
            call(provider, "receiveEnergy", 100F, down(host));
            call(provider, "receiveEnergy", 100F, down(host));
            // Each tick offers 200 and stored energy rises by exactly 48, which makes 48 the
            // per-tick cap.
            assertEquals(48F, (Float) call(provider, "getEnergyStored") - before, 0F);
            call(quarry, "g");
            // headTravel must stay at 0 for ticks 1 to 14 and become positive on tick 15.
            assertEquals("tick " + tick, tick == 15, (Float) get(quarry, "headTravel") > 0F);
        }
    }

    @Test
    public void pumpRefineryAndMiningWellLimitsBehindThePins() throws Exception {
        Host host = new Host("fzo.unified.BehindPin");
        Object pump = get(host.make("buildcraft.factory.TilePump"), "powerProvider");
        assertEquals(1, call(pump, "getMinEnergyReceived"));
        Object refinery = get(host.make("buildcraft.factory.TileRefinery"), "powerProvider");
        assertEquals(3, call(refinery, "getMinEnergyReceived"));
        assertEquals(10, call(refinery, "getMaxEnergyReceived"));
        Object well = host.make("buildcraft.factory.TileMiningWell");
        Object provider = get(well, "powerProvider");
        call(provider, "receiveEnergy", 150F, down(host));
        call(well, "doWork");
        assertEquals(1, get(well, "dug"));
        // From 150, one dig leaves 50, so a dig costs 100.
        assertEquals(50F, call(provider, "getEnergyStored"));
        call(well, "doWork");
        assertEquals(1, get(well, "dug"));
        // With only 50 stored, the second doWork digs nothing and spends nothing.
        assertEquals(50F, call(provider, "getEnergyStored"));
    }

    @Test
    public void wrappingDoesNotNestAndConfigureKeepsTheOverrides() throws Exception {
        PowerProvider delegate = new PowerProvider();
        Object quarry = FZOBCPowerHooks.wrapQuarry(delegate, null);
        // Wrapping a wrapped quarry returns the same proxy, and wrapPump reaches through it to the
        // original delegate instead of wrapping the proxy.
        assertSame(quarry, FZOBCPowerHooks.wrapQuarry(quarry, null));
        IPowerProvider pump = (IPowerProvider) FZOBCPowerHooks.wrapPump(quarry, null);
        assertSame(delegate, get(Proxy.getInvocationHandler(pump), "delegate"));
        // Whatever configure passes, the delegate keeps min received 1 and max stored 100
        // afterwards.
        pump.configure(20, 5, 25, 25, 0);
        assertEquals(1, delegate.getMinEnergyReceived());
        assertEquals(100, delegate.getMaxEnergyStored());
    }

    @Test
    public void classWithoutTheTwoStoresComesBackUnchanged() throws Exception {
        byte[] input = new Host().bytes("buildcraft.api.power.PowerProvider");
        // PowerProvider lacks the two field stores BehindPin looks for, so the exact same array
        // object comes back, not a copy.
        assertSame(input, BehindPin.buildCraft("buildcraft.factory.TilePump", input, 2));
    }
}
