// Stand-in for Forge's marker of blocks that grow as plants.
package net.minecraftforge.common;

/**
 * Declares none of the plant type, ID or metadata methods that Forge's IPlantable has.
 */
public interface IPlantable {
}
