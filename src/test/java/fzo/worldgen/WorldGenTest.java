/*
 * Tests the volcano queue and oil generation over flat worlds made by the world helper. The
 * volcano test runs a patched WorldGenVolcano, which only queues the job. It then alternates world
 * ticks and VolcanoQueue.tick until the queue reports a finished job, and checks the result and
 * when the plan file is kept or deleted. Other tests cover the spacing between volcano centres,
 * reloading of the queue from disk, refusal of a bad header or a plan with the wrong origin,
 * waiting for unloaded chunks, and oil placement per chunk.
 */
package fzo.worldgen;

import static fzo.Host.call;
import static fzo.Host.get;
import static fzo.Host.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.eventbus.EventBus;

import fzo.Host;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WorldGenTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Host host;
    private final Class<?> queue;

    public WorldGenTest() throws Exception {
        host = new Host();
        queue = host.type("fzo.worldgen.VolcanoQueue");
    }

    /** A flat, populated world over chunks 0..size-1 in both directions. */
    private Object world(int environment, int size) throws Exception {
        Object world = host.make("yc", folder.newFolder(), 42L, environment);
        for (int x = 0; x < size; x++) {
            for (int z = 0; z < size; z++) {
                call(host.type("net.minecraft.server.MinecraftServer"), "flatChunk", world, x, z);
                set(call(world, "e", x, z), "k", true);
            }
        }
        return world;
    }

    private static int id(Object world, int x, int y, int z) throws Exception {
        return (Integer) call(world, "a", x, y, z);
    }

    /** Blocks of this id below y 100 in the square of 16 x size blocks from chunk x, z. */
    private static int count(Object world, int id, int chunkX, int chunkZ, int size) throws Exception {
        int found = 0;
        // Scans 16·size × 16·size columns, 100 heights each, so a size of 3 reads 230400 blocks.
        for (int x = chunkX * 16; x < (chunkX + size) * 16; x++) for (int z = chunkZ * 16; z < (chunkZ + size) * 16; z++) for (int y = 0; y < 100; y++) if (id(world, x, y, z) == id) found++;
        return found;
    }

    private boolean enqueue(Object world, int x, int z) throws Exception {
        // Uses y 40 and the same 142, 0, 2000 that the first test gives the generator.
        return (Boolean) call(queue, "enqueue", world, 1L, x, 40, z, 142, 0, 2000);
    }

    @Test
    public void patchedGeneratorQueuesAVolcanoThatTheTicksBuild() throws Exception {
        Object world = world(0, 8);
        call(host.type("net.minecraft.server.MinecraftServer"), "tree", world, 62, 58);
        call(world, "c", 56, 40, 56, 11, 0);
        Object entity = call(call(world, "getWorld"), "spawn", 56.5, 64.0, 56.5);
        Object generator = host.make("com.eloraam.redpower.world.WorldGenVolcano", 142, 0, 2000);
        // a returns true, but 56,63,56 still holds 2, so nothing is built at once.
        assertEquals(true, call(generator, "a", world, new Random(1), 56, 40, 56));
        assertEquals(2, id(world, 56, 63, 56));
        File plan = new File((File) call(call(world, "getWorld"), "getWorldFolder"), "fzo-volcano-plan-v1-56-40-56.dat");
        boolean planned = false;
        // Ticks until completed turns nonzero, up to 20000 times, noting on every tick whether the
        // plan file exists.
        for (int tick = 0; tick < 20000 && (Long) get(queue, "completed") == 0; tick++) {
            call(world, "tick");
            call(queue, "tick", world);
            planned |= plan.exists();
        }
        assertTrue(planned);
        assertEquals(10, id(world, 56, 64, 56));
        assertEquals(142, id(world, 57, 64, 56));
        // No ids 17 or 18 remain in chunks 2 to 4 each way (blocks 32 to 79), which covers the
        // tree at 62, 58.
        assertEquals(0, count(world, 17, 2, 2, 3));
        assertEquals(0, count(world, 18, 2, 2, 3));
        Object location = call(entity, "getLocation");
        assertNotEquals(10, id(world, (Integer) call(location, "getBlockX"), (Integer) call(location, "getBlockY"),
                (Integer) call(location, "getBlockZ")));
        // The plan survives a queue tick until the chunks are saved, and the next tick after
        // saveChunks deletes it.
        call(queue, "tick", world);
        assertTrue(plan.exists());
        call(world, "saveChunks");
        call(queue, "tick", world);
        assertFalse(plan.exists());
    }

    @Test
    public void populateBuildsOilInTheRegionsChosenChunkOverworldOnly() throws Exception {
        Object container = host.make("fzo.unified.CompatContainer");
        EventBus bus = new EventBus();
        call(container, "registerBus", bus, host.make("cpw.mods.fml.common.LoadController"));
        bus.post(host.make("cpw.mods.fml.common.event.FMLPostInitializationEvent"));
        Object forge = get(host.type("net.minecraftforge.common.MinecraftForge"), "EVENT_BUS");
        for (int environment : new int[] {0, -1}) {
            Object world = world(environment, 12);
            for (int x = 0; x < 12; x++) {
                for (int z = 0; z < 12; z++) {
                    // A chunk gets oil exactly when candidate(42L, x, z) holds, with the same seed
                    // as world(), and only in environment 0. Environment -1 never gets any.
                    call(forge, "post", host.make("net.minecraftforge.event.terraingen.PopulateChunkEvent$Post", world, new Random(), x, z));
                    boolean chosen = OilHooks.candidate(42L, x, z) && environment == 0;
                    int oil = count(world, 1520, x, z, 1);
                    assertEquals(x + "," + z, chosen, oil > 0);
                    if (chosen) assertEquals(1520, id(world, x * 16 + 8, 63, z * 16 + 8));
                }
            }
        }
    }

    @Test
    public void secondCenterWithin192IsRefusedAndTheQueueSurvivesReload() throws Exception {
        Object world = world(0, 1);
        assertTrue(enqueue(world, 56, 56));
        // Centres 191 apart are refused, and the check at 602 shows that 192 apart is accepted.
        assertFalse(enqueue(world, 56 + 191, 56));
        call(queue, "unload", world);
        // Still refused after unload, so the first job comes back from disk.
        assertFalse(enqueue(world, 56, 56 + 150));
        assertTrue(enqueue(world, 56 + 192, 56));
        assertEquals(2, ((Map<?, ?>) get(((Map<?, ?>) get(queue, "states")).get(world), "jobs")).size());
        File pending = new File((File) call(call(world, "getWorld"), "getWorldFolder"), "fzo-pending-volcanoes-v1.dat");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(pending));
        // Overwrites the pending file with a header that the reader rejects. unload makes the next
        // enqueue read the file, which fails with an IllegalStateException whose cause carries the
        // message.
        out.writeInt(0x12345678);
        out.close();
        call(queue, "unload", world);
        try {
            enqueue(world, 1000, 1000);
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("Bad volcano queue header", expected.getCause().getMessage());
        }
    }

    @Test
    public void queueWaitsWhileAChunkIsNotLoaded() throws Exception {
        Object world = world(0, 8);
        call(world, "c", 56, 40, 56, 11, 0);
        assertTrue(enqueue(world, 56, 56));
        // With chunk 6,6 unloaded, 50 queue ticks leave hasActive false.
        call(world, "unloadChunk", 6, 6);
        for (int tick = 0; tick < 50; tick++) call(queue, "tick", world);
        assertEquals(false, call(queue, "hasActive", world));
    }

    @Test
    public void planIsRefusedForAnotherOrigin() throws Exception {
        File file = folder.newFile();
        new VolcanoPlan(3, 3, new ArrayList<int[]>(), new int[0], new int[0]).save(file);
        // The origin is given at load: 56,56 loads, and 57,56 throws an IOException.
        VolcanoPlan.load(file, 56, 56);
        try {
            VolcanoPlan.load(file, 57, 56);
            fail();
        } catch (IOException expected) {
            assertEquals("Wrong plan origin", expected.getMessage());
        }
    }

    @Test
    public void oilChamberTouchingNonRockIsNotBuilt() throws Exception {
        Object world = world(0, 1);
        // Sets x 8, z 8 from y 10 to 44 to id 0. generate returns 0 and places no 1520.
        for (int y = 10; y < 45; y++) call(world, "c", 8, y, 8, 0, 0);
        assertEquals(0, OilHooks.generate(new VolcanoHooks.Adapter(world), new Random(), 8, 8, 1520));
        assertEquals(0, count(world, 1520, 0, 0, 1));
    }
}
