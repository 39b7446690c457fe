// Stand-in for the Minecraft server with FML: creates the core mod's container, posts post-init
// on the mod event bus and loads the stand-in mod classes through the transformers.
package net.minecraft.server;

import com.google.common.eventbus.EventBus;

import cpw.mods.fml.common.DummyModContainer;
import cpw.mods.fml.common.LoadController;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;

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
            "buildcraft.factory.TileMiningWell"};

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
    }
}
