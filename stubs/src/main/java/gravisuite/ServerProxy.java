// Stand-in for GraviSuite's server proxy: chat messages to a player.
package gravisuite;

import net.minecraft.src.qx;

public class ServerProxy {
    public static void sendPlayerMessage(qx player, String message) {
        player.b(message);
    }
}
