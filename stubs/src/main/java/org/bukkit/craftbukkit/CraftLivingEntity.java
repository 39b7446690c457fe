// Stand-in for the server's Bukkit living entity: a position that teleporting moves.
package org.bukkit.craftbukkit;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;

public class CraftLivingEntity implements LivingEntity {
    private Location location;

    public CraftLivingEntity(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return new Location(location.getWorld(), location.getX(), location.getY(), location.getZ());
    }

    /**
     * Always moves and succeeds, while the server's teleport fails for a dead or ridden entity.
     */
    public boolean teleport(Location target) {
        location = new Location(target.getWorld(), target.getX(), target.getY(), target.getZ());
        return true;
    }
}
