// Stand-in for Minecraft's MouseHelper (obfuscated asr): grabs the cursor and reads its movement.
package net.minecraft.src;

import org.lwjgl.input.Mouse;

public class asr {
    public int deltaX;
    public int deltaY;

    public void a() {
        Mouse.setGrabbed(true);
        deltaX = 0;
        deltaY = 0;
    }

    /**
     * Only releases the grab, whereas Minecraft's also moves the cursor back to the centre of the
     * window.
     */
    public void b() {
        Mouse.setGrabbed(false);
    }

    public void c() {
        deltaX = Mouse.getDX();
        deltaY = Mouse.getDY();
    }
}
