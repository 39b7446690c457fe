// Stand-in for Minecraft's EntityPlayer (obfuscated qx): name, worn armour, inventory and chat.
package net.minecraft.src;

import java.util.ArrayList;
import java.util.List;

public class qx extends md {
    public String username;
    public final ur[] armor = new ur[4];
    public final ur[] inventory = new ur[36];
    public final List<String> chat = new ArrayList<String>();

    public void b(String message) {
        chat.add(message);
    }
}
