// Stand-in for FML's tick registry: keeps the handlers of each side for the host to tick.
package cpw.mods.fml.common.registry;

import cpw.mods.fml.common.ITickHandler;
import cpw.mods.fml.relauncher.Side;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class TickRegistry {
    private static final Map<Side, List<ITickHandler>> HANDLERS = new EnumMap<Side, List<ITickHandler>>(Side.class);

    private TickRegistry() {
    }

    public static synchronized void registerTickHandler(ITickHandler handler, Side side) {
        handlers(side).add(handler);
    }

    /**
     * Nothing here calls the handlers, unlike FML, which ticks them itself.
     */
    public static synchronized List<ITickHandler> handlers(Side side) {
        if (!HANDLERS.containsKey(side)) HANDLERS.put(side, new ArrayList<ITickHandler>());
        return HANDLERS.get(side);
    }
}
