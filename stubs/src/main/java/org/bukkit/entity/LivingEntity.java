// Stand-in for Bukkit's living entity interface.
package org.bukkit.entity;

public interface LivingEntity extends Entity {
}
