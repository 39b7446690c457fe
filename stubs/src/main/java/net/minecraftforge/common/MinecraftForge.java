// Stand-in for Forge's main class: its event bus.
package net.minecraftforge.common;

import net.minecraftforge.event.EventBus;

public final class MinecraftForge {
    public static final EventBus EVENT_BUS = new EventBus();

    private MinecraftForge() {
    }
}
