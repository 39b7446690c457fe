// Stand-in for Minecraft's World (obfuscated yc).
package net.minecraft.src;

public class yc {
    public boolean I;
    public boolean sunny = true;
}
