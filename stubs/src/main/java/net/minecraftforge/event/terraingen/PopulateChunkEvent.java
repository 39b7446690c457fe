// Stand-in for Forge's chunk population events.
package net.minecraftforge.event.terraingen;

import java.util.Random;

import net.minecraft.src.yc;
import net.minecraftforge.event.Event;

public class PopulateChunkEvent extends Event {
    public final yc world;
    public final Random rand;
    public final int chunkX;
    public final int chunkZ;

    /**
     * Forge's constructor also takes a chunk provider and village flag.
     */
    public PopulateChunkEvent(yc world, Random rand, int chunkX, int chunkZ) {
        this.world = world;
        this.rand = rand;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    public static class Post extends PopulateChunkEvent {
        public Post(yc world, Random rand, int chunkX, int chunkZ) {
            super(world, rand, chunkX, chunkZ);
        }
    }
}
