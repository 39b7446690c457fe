/*
 * Checks the anchor changes on the two tile types. Each test points the fzo.anchorRegistry
 * property at a file in a temporary folder, builds a fresh Host and a world object, and places
 * anchors with owners. It then feeds power, runs ticks and reads the ticket, stored energy or
 * registry file. Other tests cover the recipe list, the claim limit per player and type, registry
 * persistence and format errors, saving and loading stored energy through a tag, power requests,
 * and release on failure.
 */
package fzo.rail;

import static fzo.Host.call;
import static fzo.Host.get;
import static fzo.Host.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fzo.Host;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AnchorTest {
    private static final String WORLD = "TileAnchorWorld", PERSONAL = "TileAnchorPersonal";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File registry;
    private Host host;
    private Object world;

    @Before
    public void setUp() throws Exception {
        registry = new File(folder.getRoot(), "anchors.properties");
        // Set before Host and any anchor exist, so every claim in this test goes to this test's
        // own file.
        System.setProperty("fzo.anchorRegistry", registry.getPath());
        host = new Host();
        world = host.make("yc", folder.newFolder(), 1L, 0);
    }

    private Object anchor(String type, int x, String owner) throws Exception {
        Object anchor = host.make("railcraft.common.blocks.machine.alpha." + type);
        call(world, "a", x, 64, 0, anchor);
        set(anchor, "owner", owner);
        return anchor;
    }

    private Object feed(Object anchor, float amount) throws Exception {
        Object provider = call(anchor, "getPowerProvider");
        call(provider, "receiveEnergy", amount, host.type("net.minecraftforge.common.ForgeDirection").getEnumConstants()[0]);
        return provider;
    }

    private static float stored(Object anchor) throws Exception {
        return (Float) call(call(anchor, "getPowerProvider"), "getEnergyStored");
    }

    private static boolean holds(Object anchor) throws Exception {
        Object ticket = get(anchor, "ticket");
        // Holding means a ticket exists, is not released and still covers at least one chunk; if
        // any of the three fails, the anchor counts as released.
        return ticket != null && !(Boolean) get(ticket, "released") && !((Set<?>) get(ticket, "chunks")).isEmpty();
    }

    private void tick(Object... anchors) throws Exception {
        // The world ticks first, then each anchor gets one g call in the order given.
        call(world, "tick");
        for (Object anchor : anchors) call(anchor, "g");
    }

    @SuppressWarnings("unchecked")
    private Set<String> connected() throws Exception {
        return (Set<String>) get(host.type("railcraft.common.util.misc.MiscTools"), "connected");
    }

    @Test
    public void paidAnchorsKeepTheirTicketAndPayOncePerTick() throws Exception {
        Object anchor = anchor(WORLD, 0, "alice"), personal = anchor(PERSONAL, 32, "bob");
        feed(anchor, 240F);
        feed(personal, 120F);
        set(personal, "fuel", 100);
        connected().add("bob");
        // The personal anchor holds only while its owner bob is in connected and it has fuel.
        tick(anchor, personal);
        // The extra g comes within the same world tick, and the world anchor ends at 234, not 228,
        // so it is charged once per world tick.
        call(anchor, "g");
        assertTrue(holds(anchor) && holds(personal));
        assertEquals(234F, stored(anchor), 0F);
        // The world anchor pays 6 per tick (240 to 234) and the personal one pays 3 (120 to 117).
        assertEquals(117F, stored(personal), 0F);
        tick(anchor, personal);
        assertEquals(228F, stored(anchor), 0F);
        connected().remove("bob");
        tick(anchor, personal);
        assertTrue(holds(anchor));
        // Once bob leaves connected, only the personal anchor lets go.
        assertFalse(holds(personal));
    }

    @Test
    public void anchorCartRecipesAreOffAndTheOthersStay() throws Exception {
        call(host.make("railcraft.common.modules.ModuleChunkLoading"), "initFirst");
        // The anchor cart recipes are gone, and these three remain in this order.
        assertEquals(Arrays.asList("world anchor", "personal anchor", "personal anchor from world anchor"),
                get(host.type("railcraft.common.modules.ModuleChunkLoading"), "recipes"));
    }

    @Test
    public void unpaidPoweredOrFuellessAnchorsReleaseTheirTicket() throws Exception {
        Object unpaid = anchor(WORLD, 0, "alice"), powered = anchor(WORLD, 16, "alice"), fuelless = anchor(PERSONAL, 32, "bob");
        connected().add("bob");
        feed(powered, 240F);
        feed(fuelless, 120F);
        set(fuelless, "fuel", 2);
        tick(unpaid, powered, fuelless);
        // An anchor with nothing stored drops its ticket on the first tick.
        assertFalse(holds(unpaid));
        assertTrue(holds(powered) && holds(fuelless));
        set(powered, "powered", true);
        tick(powered, fuelless);
        assertFalse(holds(powered));
        // The powered flag makes even a paid anchor let go, and fuel 2 lasts through one tick but
        // not the next.
        assertFalse(holds(fuelless));
    }

    @Test
    public void thirdClaimOfOneTypeIsRefusedWithAMessage() throws Exception {
        Object player = host.make("qx");
        set(player, "username", "Alice");
        for (int i = 0; i < 4; i++) {
            Object anchor = host.make("railcraft.common.blocks.machine.alpha." + (i < 3 ? WORLD : PERSONAL));
            call(world, "a", i * 16, 64, 0, anchor);
            call(anchor, "onBlockPlacedBy", player);
            // Three world anchors and then one personal one: only the third world anchor (i == 2)
            // gets a chat line, so the personal type is counted apart.
            assertEquals("anchor " + i, i == 2 ? 1 : 0, ((List<?>) get(player, "chat")).size());
            ((List<?>) get(player, "chat")).clear();
        }
    }

    @Test
    public void claimsPersistAndMalformedFilesFail() throws Exception {
        AnchorRegistry first = new AnchorRegistry(registry);
        assertTrue(first.claim("0:1:2:3", "Alice", false));
        assertTrue(first.claim("0:5:2:3", "alice", false));
        // Names are compared without regard to case, so after two claims from Alice and alice,
        // ALICE is refused, even through a new registry read from the same file.
        assertFalse(new AnchorRegistry(registry).claim("0:9:2:3", "ALICE", false));
        // With the last argument true, the same claim goes through.
        assertTrue(new AnchorRegistry(registry).claim("0:9:2:3", "alice", true));
        FileWriter writer = new FileWriter(registry, true);
        // The backslash t is a properties escape for a tab; the key lacks the colon-separated
        // parts, so loading stops and names the key.
        writer.write("not-a-key=alice\\tW\n");
        writer.close();
        try {
            new AnchorRegistry(registry).claim("0:9:9:9", "bob", false);
            fail();
        } catch (IOException expected) {
            assertEquals("Invalid anchor registry entry: not-a-key", expected.getMessage());
        }
    }

    @Test
    public void movedAnchorFreesItsOldKey() throws Exception {
        Object anchor = anchor(WORLD, 0, "alice");
        tick(anchor);
        set(anchor, "l", 48);
        tick(anchor);
        String claims = new String(java.nio.file.Files.readAllBytes(registry.toPath()), "ISO-8859-1");
        assertFalse(claims, claims.contains("0\\:0\\:64\\:0="));
        // After l is set to 48 and another tick, the file holds the key for x 48 and has dropped
        // the key for x 0; the colons are escaped because properties files escape them in keys,
        // and ISO-8859-1 is the encoding properties files are stored in.
        assertTrue(claims, claims.contains("0\\:48\\:64\\:0="));
    }

    @Test
    public void storedEnergySurvivesWriteAndReadCappedAtCapacity() throws Exception {
        Object anchor = anchor(WORLD, 0, "alice");
        feed(anchor, 100.5F);
        Object tag = host.make("bq");
        call(anchor, "b", tag);
        assertEquals(100.5F, call(tag, "g", "FZOAnchorMJ"));
        Object restored = anchor(WORLD, 16, "alice");
        call(restored, "a", tag);
        // The fraction survives: 100.5 is written under FZOAnchorMJ and restored into a second
        // anchor.
        assertEquals(100.5F, stored(restored), 0F);
        for (float saved : new float[] {1000F, Float.NaN, -5F}) {
            call(host.type("fzo.rail.AnchorHooks"), "read", restored, floatTag(saved));
            // Saved values are limited on read: 1000 gives the 240 capacity, while NaN and -5 give
            // 0, since NaN > 0 is false.
            assertEquals(saved > 0 ? 240F : 0F, stored(restored), 0F);
        }
    }

    private Object floatTag(float value) throws Exception {
        Object tag = host.make("bq");
        for (java.lang.reflect.Method method : tag.getClass().getMethods()) {
            // Calls every public a whose second parameter is a float, with the key and the value.
            if (method.getName().equals("a") && method.getParameterTypes()[1] == float.class) method.invoke(tag, "FZOAnchorMJ", value);
        }
        return tag;
    }

    @Test
    public void requestRoundsUpTheFreeSpaceAndCapsAtTheReceiveLimit() throws Exception {
        Object personal = anchor(PERSONAL, 0, "bob");
        feed(personal, 100.5F);
        // The free space is rounded up to a whole request of 20.
        assertEquals(20, call(personal, "powerRequest"));
        call(call(personal, "getPowerProvider"), "configure", 0, 1, 10, 3, 120);
        // After configure, the request is limited to the receive limit of 10.
        assertEquals(10, call(personal, "powerRequest"));
    }

    @Test
    public void failureMarksTheAnchorFailedAndReleasesIt() throws Exception {
        Object anchor = anchor(WORLD, 0, "alice");
        feed(anchor, 240F);
        tick(anchor);
        assertTrue(holds(anchor));
        call(anchor, "setPowerProvider", (Object) null);
        assertFalse(holds(anchor));
        tick(anchor);
        assertFalse(holds(anchor));
        // Stored energy stays at the 234 left after the first tick, so a failed anchor is not
        // charged again.
        assertEquals(234F, stored(anchor), 0F);
    }
}
