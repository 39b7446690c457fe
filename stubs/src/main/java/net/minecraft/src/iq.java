// Stand-in for Minecraft's EntityPlayerMP (obfuscated iq): a server player with its block
// breaking controller c.
package net.minecraft.src;

public class iq extends qx {
    public final ItemInWorldManager c = new ItemInWorldManager(this);
}
