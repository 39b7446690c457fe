// Stand-in for Minecraft's EntityLiving (obfuscated md).
package net.minecraft.src;

public class md extends lq {
}
