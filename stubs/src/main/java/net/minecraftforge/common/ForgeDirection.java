// Stand-in for Forge's block side enum.
package net.minecraftforge.common;

/**
 * Carries no side offsets, unlike Forge's ForgeDirection.
 */
public enum ForgeDirection {
    DOWN, UP, NORTH, SOUTH, WEST, EAST, UNKNOWN
}
