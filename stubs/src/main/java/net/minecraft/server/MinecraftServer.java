// Stand-in for the Minecraft server with FML: creates the core mod's container, posts post-init
// on the mod event bus, loads the stand-in mod classes through the transformers, then generates a
// flat world, populates it (Forge's populate event, RedPower's volcano over a lava vent) and runs
// it for some ticks through the registered world tick handlers before unloading it.
package net.minecraft.server;

import com.eloraam.redpower.world.WorldGenVolcano;
import com.google.common.eventbus.EventBus;

import cpw.mods.fml.common.DummyModContainer;
import cpw.mods.fml.common.ITickHandler;
import cpw.mods.fml.common.LoadController;
import cpw.mods.fml.common.TickType;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import cpw.mods.fml.common.registry.TickRegistry;
import cpw.mods.fml.relauncher.Side;

import java.nio.file.Files;
import java.util.EnumSet;
import java.util.Random;

import net.minecraft.src.yc;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.terraingen.PopulateChunkEvent;
import net.minecraftforge.event.world.WorldEvent;

public final class MinecraftServer {
    /** The stand-in classes of the other mods, loaded as the mods would load them. */
    private static final String[] MOD_CLASSES = {"asr",
            "ic2.advancedmachines.common.TileEntityAdvancedMachine", "forestry.energy.gadgets.EngineTin",
            "com.eloraam.redpower.compat.TileBlueEngine", "com.eloraam.redpower.machine.TileMotor",
            "shedar.mods.ic2.nuclearcontrol.tileentities.TileEntityRemoteThermo",
            "ic2.core.block.machine.tileentity.TileEntityMatter", "gravisuite.ItemUltimateLappack", "gravisuite.ItemVajra",
            "gravisuite.ItemGraviChestPlate", "gravisuite.ItemAdvancedJetPack", "gravisuite.ItemAdvancedNanoChestPlate",
            "ic2.core.item.tool.ItemNanoSaber", "advsolar.ItemAdvSolarHelmet", "advsolar.ItemHSolarHelmet",
            "buildcraft.factory.TileQuarry", "buildcraft.factory.TilePump", "buildcraft.factory.TileRefinery",
            "buildcraft.factory.TileMiningWell", "com.eloraam.redpower.world.WorldGenVolcano",
            "railcraft.common.blocks.machine.alpha.TileAnchorWorld", "railcraft.common.blocks.machine.alpha.TileAnchorPersonal",
            "railcraft.common.modules.ModuleChunkLoading", "ic2.core.block.machine.tileentity.TileEntityMiner",
            "ic2.core.block.machine.tileentity.TileEntityPump", "ic2.core.block.generator.tileentity.TileEntityGeoGenerator",
            "ic2.core.item.tool.ItemScanner", "ic2.core.item.tool.ItemScannerAdv", "ic2.core.item.tool.ItemToolMiningLaser",
            "ic2.core.item.ItemScrapbox", "logisticspipes.blocks.powertile.LogisticsPowerJuntionTileEntity_BuildCraft",
            "buildcraft.api.fuels.IronEngineFuel", "logisticspipes.blocks.LogisticsSolderingTileEntity",
            "ic2.core.item.armor.ItemArmorQuantumSuit", "ic2.core.block.machine.tileentity.TileEntityTeleporter",
            "gravisuite.ItemAdvDDrill"};
    private static final int CHUNKS = 12;
    private static final int TICKS = 4000;

    private MinecraftServer() {
    }

    public static void main(String[] args) throws Exception {
        DummyModContainer container = (DummyModContainer) Class.forName(args[0]).newInstance();
        System.out.println("[FML] Constructed mod container " + args[0]);
        EventBus bus = new EventBus();
        if (!container.registerBus(bus, new LoadController())) {
            throw new IllegalStateException(args[0] + " did not join the mod event bus");
        }
        bus.post(new FMLPostInitializationEvent());
        for (String name : MOD_CLASSES) {
            Class.forName(name, true, MinecraftServer.class.getClassLoader());
        }

        long seed = 4242L;
        Random random = new Random(seed);
        yc world = new yc(Files.createTempDirectory("fzo-world").toFile(), seed, 0);
        for (int x = 0; x < CHUNKS; x++) for (int z = 0; z < CHUNKS; z++) flatChunk(world, x, z);
        tree(world, 62, 58);
        world.c(56, 40, 56, 11, 0);
        world.getWorld().spawn(56.5, 64, 56.5);
        for (int x = 0; x < CHUNKS; x++) {
            for (int z = 0; z < CHUNKS; z++) {
                world.e(x, z).k = true;
                MinecraftForge.EVENT_BUS.post(new PopulateChunkEvent.Post(world, random, x, z));
            }
        }
        new WorldGenVolcano(142, 0, 2000).a(world, random, 56, 40, 56);
        System.out.println("[Server] World generated: " + CHUNKS * CHUNKS + " chunks, "
                + count(world, 1520) + " oil blocks");
        for (int i = 0; i < TICKS; i++) tick(world);
        System.out.println("[Server] Ran " + TICKS + " world ticks: " + count(world, 142) + " mineral and "
                + count(world, 10) + " lava blocks, " + count(world, 17) + " logs");
        MinecraftForge.EVENT_BUS.post(new WorldEvent.Unload(world));
    }

    /** Bedrock, stone to y 59, dirt to 62 and grass at 63. */
    public static void flatChunk(yc world, int chunkX, int chunkZ) {
        world.loadChunk(chunkX, chunkZ);
        for (int x = chunkX * 16; x < chunkX * 16 + 16; x++) {
            for (int z = chunkZ * 16; z < chunkZ * 16 + 16; z++) {
                for (int y = 0; y < 64; y++) world.c(x, y, z, y == 0 ? 7 : y < 60 ? 1 : y < 63 ? 3 : 2, 0);
            }
        }
    }

    /** A trunk of four logs on the ground with a crown of leaves. */
    public static void tree(yc world, int x, int z) {
        int ground = world.f(x, z);
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (int y = ground + 2; y <= ground + 4; y++) {
                    if (Math.abs(dx) + Math.abs(dz) < 4) world.c(x + dx, y, z + dz, 18, 0);
                }
            }
        }
        for (int y = ground; y < ground + 4; y++) world.c(x, y, z, 17, 0);
    }

    /** One world tick: the time advances, the world tick handlers run, and every 100 ticks the chunks are saved. */
    public static void tick(yc world) {
        world.tick();
        for (ITickHandler handler : TickRegistry.handlers(Side.SERVER)) {
            if (!handler.ticks().contains(TickType.WORLD)) continue;
            // Both handler calls run after world.tick() here, whereas FML calls tickStart before
            // the world's tick and tickEnd after it.
            handler.tickStart(EnumSet.of(TickType.WORLD), world);
            handler.tickEnd(EnumSet.of(TickType.WORLD), world);
        }
        if (world.F() % 100 == 0) world.saveChunks();
    }

    public static int count(yc world, int id) {
        int found = 0;
        for (int x = 0; x < CHUNKS * 16; x++) {
            for (int z = 0; z < CHUNKS * 16; z++) {
                for (int y = 0; y < 256; y++) if (world.a(x, y, z) == id) found++;
            }
        }
        return found;
    }
}
