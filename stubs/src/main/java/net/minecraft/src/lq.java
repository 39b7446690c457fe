// Stand-in for Minecraft's Entity (obfuscated lq): world, position and rotation.
package net.minecraft.src;

public class lq {
    public yc p;
    public double t;
    public double u;
    public double v;
    public float A;
    public float B;
}
