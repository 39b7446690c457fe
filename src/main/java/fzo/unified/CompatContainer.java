/*
 * Connects the mod to the loader and the game. FML hands the container its bus, and the container
 * registers itself there so that postInit runs. postInit first runs Hooks.postInit, then adds a
 * server world-tick handler that feeds VolcanoQueue, and then joins the Forge event bus. Only
 * after that do world unloads reach VolcanoQueue.unload and finished chunk populations reach
 * OilHooks.populate.
 */
package fzo.unified;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import cpw.mods.fml.common.DummyModContainer;
import cpw.mods.fml.common.ITickHandler;
import cpw.mods.fml.common.LoadController;
import cpw.mods.fml.common.ModMetadata;
import cpw.mods.fml.common.TickType;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import cpw.mods.fml.common.registry.TickRegistry;
import cpw.mods.fml.relauncher.Side;

import fzo.remaining.Hooks;
import fzo.worldgen.OilHooks;
import fzo.worldgen.VolcanoQueue;

import java.util.EnumSet;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ForgeSubscribe;
import net.minecraftforge.event.terraingen.PopulateChunkEvent;
import net.minecraftforge.event.world.WorldEvent;

/** The mod container: starts the runtime parts once the other mods have loaded. */
public final class CompatContainer extends DummyModContainer {
    public CompatContainer() {
        super(new ModMetadata());
        ModMetadata metadata = getMetadata();
        metadata.modId = "FZOIndustrialCompat";
        metadata.name = "FZO Industrial Compat";
        metadata.version = "0.3.8";
    }

    @Override
    public boolean registerBus(EventBus bus, LoadController controller) {
        // Without this registration the @Subscribe method postInit below would never be called.
        bus.register(this);
        return true;
    }

    @Subscribe
    public void postInit(FMLPostInitializationEvent event) {
        Hooks.postInit();
        TickRegistry.registerTickHandler(new ITickHandler() {
            public void tickStart(EnumSet<TickType> type, Object... tickData) {
            }

            // The world's tick data is the world itself.
            public void tickEnd(EnumSet<TickType> type, Object... tickData) {
                // Passes only the first tick argument through, and it passes it untyped; the end
                // of each world tick is the only point where the volcano queue advances.
                VolcanoQueue.tick(tickData[0]);
            }

            public EnumSet<TickType> ticks() {
                return EnumSet.of(TickType.WORLD);
            }
        }, Side.SERVER);
        // Registering here, after Hooks.postInit has returned, means unload and populate cannot
        // run before the post-init setup is done.
        MinecraftForge.EVENT_BUS.register(this);
    }

    @ForgeSubscribe
    public void unload(WorldEvent.Unload event) {
        VolcanoQueue.unload(event.world);
    }

    @ForgeSubscribe
    public void populate(PopulateChunkEvent.Post event) {
        // Shifting left by 4 turns chunk coordinates into the block coordinates of the chunk's
        // corner: chunk 3 starts at block 48, and chunk -1 at block -16.
        OilHooks.populate(event.world, event.rand, event.chunkX << 4, event.chunkZ << 4);
    }
}
