// Stand-in for FML's tick types.
package cpw.mods.fml.common;

public enum TickType {
    /**
     * FML also has CLIENT, PLAYER and RENDER.
     */
    WORLD, SERVER
}
