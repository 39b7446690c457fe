// Stand-in for Railcraft's helpers: which players are connected.
package railcraft.common.util.misc;

import java.util.HashSet;
import java.util.Set;

public class MiscTools {
    public static final Set<String> connected = new HashSet<String>();

    public static boolean isPlayerConnected(String name) {
        return connected.contains(name);
    }
}
