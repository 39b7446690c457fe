// Stand-in for Forge's fall event: who fell how far; a listener may cancel the fall damage.
package net.minecraftforge.event.entity.living;

import net.minecraft.src.md;
import net.minecraftforge.event.Event;

public class LivingFallEvent extends Event {
    public final md entityLiving;
    public float distance;
    /**
     * A plain field that the stub bus never checks, unlike Forge's setCanceled.
     */
    public boolean canceled;

    public LivingFallEvent(md entity, float distance) {
        entityLiving = entity;
        this.distance = distance;
    }
}
