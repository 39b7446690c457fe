// Stand-in for Minecraft's EntityPlayer (obfuscated qx): name, movement, held item,
// worn armour, inventory and chat.
package net.minecraft.src;

import java.util.ArrayList;
import java.util.List;

public class qx extends md {
    public String username;
    public boolean sprinting;
    public boolean jumping;
    public double motionX;
    public double motionZ;
    public ur held;
    public final ur[] armor = new ur[4];
    public final ur[] inventory = new ur[36];
    public final List<String> chat = new ArrayList<String>();

    /** Speeds the player up along its facing (strafe, forward) by the friction factor. */
    public void a(float strafe, float forward, float friction) {
        double yaw = Math.toRadians(B);
        motionX += (strafe * Math.cos(yaw) - forward * Math.sin(yaw)) * friction;
        motionZ += (forward * Math.cos(yaw) + strafe * Math.sin(yaw)) * friction;
    }

    public void b(String message) {
        chat.add(message);
    }
}
