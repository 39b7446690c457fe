// Stand-in for Forge's world events.
package net.minecraftforge.event.world;

import net.minecraft.src.yc;
import net.minecraftforge.event.Event;

public class WorldEvent extends Event {
    public final yc world;

    public WorldEvent(yc world) {
        this.world = world;
    }

    public static class Unload extends WorldEvent {
        public Unload(yc world) {
            super(world);
        }
    }
}
