/*
 * Checks the mod's start-up and its pass-through for unknown classes. The first test registers
 * CompatContainer on a Guava EventBus, posts post-init, and then reads the printed balance line,
 * the tick handlers and the Forge listeners this leaves behind. The second test checks that both
 * transformers hand back the same array for a class they don't handle.
 */
package fzo.unified;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.common.eventbus.EventBus;

import fzo.Host;

import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

public class StartTest {
    @Test
    public void postInitPrintsBalanceAndRegistersTickHandlerAndListeners() throws Exception {
        final Host host = new Host();
        final Object container = host.make("fzo.unified.CompatContainer");
        final EventBus bus = new EventBus();
        String printed = Host.output(new Callable<Object>() {
            public Object call() throws Exception {
                // registerBus must return true before the post-init event, sent on the same bus,
                // reaches the container; this runs inside output so the print is captured.
                assertEquals(true, Host.call(container, "registerBus", bus, host.make("cpw.mods.fml.common.LoadController")));
                bus.post(host.make("cpw.mods.fml.common.event.FMLPostInitializationEvent"));
                return null;
            }
        });
        assertTrue(printed, printed.contains("[FZOIndustrialCompat-v0.3.6] Remaining server balance initialized;"));
        Class<?> side = host.type("cpw.mods.fml.relauncher.Side");
        List<?> handlers = (List<?>) Host.call(host.type("cpw.mods.fml.common.registry.TickRegistry"), "handlers",
                side.getField("SERVER").get(null));
        assertEquals(1, handlers.size());
        // Exactly one server tick handler is registered, and it runs on WORLD ticks only.
        assertEquals("[WORLD]", String.valueOf((EnumSet<?>) Host.call(handlers.get(0), "ticks")));
        Object forgeBus = Host.get(host.type("net.minecraftforge.common.MinecraftForge"), "EVENT_BUS");
        // Post-init leaves two listeners on the Forge event bus.
        assertEquals(2, ((List<?>) Host.get(forgeBus, "listeners")).size());
    }

    @Test
    public void classInNoManifestOrAllowlistComesBackAsIs() {
        byte[] input = {(byte) 0xca, (byte) 0xfe, 1, 2, 3};
        // assertSame checks identity, so an unknown class gets back the very array it passed in,
        // not a copy.
        assertSame(input, new Transformer().transform("some.other.ModClass", input));
        assertSame(input, new fzo.camerafix.Transformer().transform("some.other.ModClass", input));
    }
}
