/*
 * Wraps power-provider objects in JDK dynamic proxies whose Handler rewrites each machine type's
 * energy limits. A wrap entry point picks a mode. wrap then replaces any proxy of another mode,
 * pushes the mode's limits into the delegate at once through configure, and logs once per mode.
 * Later calls through the proxy get configure arguments overridden and fixed getter answers. For
 * the quarry, intake is capped at 48 per tick and useEnergy is gated on a 40-tick average. For the
 * mining well, a 25/25 draw becomes a 100/100 draw. tickQuarry must run once per tick, because
 * only it clears the per-tick intake; without it, the quarry refuses input once 48 has been taken.
 */
package fzo.bc3;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Wraps BuildCraft power providers in proxies that enforce per-machine power limits.
 */
public final class FZOBCPowerHooks {
  private static final int QUARRY = 1;
  private static final int PUMP = 2;
  private static final int REFINERY = 3;
  private static final int MINING_WELL = 4;

  /**
   * Set inside the synchronized logArmed, so each armed message prints at most once per mode.
   */
  private static boolean loggedQuarry;
  private static boolean loggedPump;
  private static boolean loggedRefinery;
  private static boolean loggedMiningWell;

  private FZOBCPowerHooks() {}

  public static Object wrapQuarry(Object delegate, Object energyTile) {
    return wrap(delegate, QUARRY);
  }

  public static Object wrapPump(Object delegate, Object energyTile) {
    return wrap(delegate, PUMP);
  }

  public static Object wrapRefinery(Object delegate, Object energyTile) {
    return wrap(delegate, REFINERY);
  }

  public static Object wrapMiningWell(Object delegate, Object energyTile) {
    return wrap(delegate, MINING_WELL);
  }

  /** Advances the quarry's rolling input window by one tick. */
  public static void tickQuarry(Object quarry) {
    // Ignores null, non-proxy or other-mode objects, so any provider can be passed.
    Handler handler = handler(quarry);
    if (handler != null && handler.mode == QUARRY) {
      handler.tickQuarry();
    }
  }

  /**
   * Returns a Handler only for a JDK proxy built with this class's handler; anything else yields
   * null.
   */
  private static Handler handler(Object proxy) {
    if (proxy == null || !Proxy.isProxyClass(proxy.getClass())) {
      return null;
    }
    try {
      InvocationHandler handler = Proxy.getInvocationHandler(proxy);
      return handler instanceof Handler ? (Handler) handler : null;
    } catch (Throwable ignored) {
      return null;
    }
  }

  private static Object wrap(Object delegate, int mode) {
    if (delegate == null) {
      return null;
    }
    // Same mode returns the proxy unchanged. Another mode unwraps to the raw delegate first, so
    // proxies never nest and the new mode replaces the old.
    Handler existing = handler(delegate);
    if (existing != null) {
      if (existing.mode == mode) {
        return delegate;
      }
      delegate = existing.delegate;
    }

    try {
      // The interface is loaded by name through the delegate's loader without initialising it, so
      // the proxy is defined in that same loader.
      ClassLoader loader = delegate.getClass().getClassLoader();
      Class<?> powerInterface =
          Class.forName("buildcraft.api.power.IPowerProvider", false, loader);
      Handler handler = new Handler(delegate, mode);
      Object wrapper =
          Proxy.newProxyInstance(loader, new Class<?>[] {powerInterface}, handler);
      // Runs against the delegate directly, not through the proxy, so the current settings take
      // the mode limits before any caller configures.
      handler.forceCurrentConfiguration();
      logArmed(mode);
      return wrapper;
    } catch (Throwable error) {
      System.err.println("[FZOIndustrialCompat-v0.3.1] ERROR creating BuildCraft power wrapper: "
          + error);
      error.printStackTrace();
      return delegate;
    }
  }

  private static synchronized void logArmed(int mode) {
    if (mode == QUARRY && !loggedQuarry) {
      loggedQuarry = true;
      System.out.println("[FZOIndustrialCompat-v0.3.1] Quarry power policy armed: 18..48 MJ/t, rolling 40-tick average gate >=18 MJ/t");
    } else if (mode == PUMP && !loggedPump) {
      loggedPump = true;
      System.out.println("[FZOIndustrialCompat-v0.3.1] Pump power policy armed: minimum input 1 MJ/t");
    } else if (mode == REFINERY && !loggedRefinery) {
      loggedRefinery = true;
      System.out.println("[FZOIndustrialCompat-v0.3.1] Refinery power policy armed: 3..10 MJ/t");
    } else if (mode == MINING_WELL && !loggedMiningWell) {
      loggedMiningWell = true;
      System.out.println("[FZOIndustrialCompat-v0.3.1] Mining Well power policy armed: min input 3 MJ/t, 100 MJ per excavation step");
    }
  }

  /**
   * One per proxy. The quarry fields hold a 40-slot ring of energy accepted per tick, the ring's
   * running sum, the next slot to write, and the energy accepted so far this tick.
   */
  private static final class Handler implements InvocationHandler {
    final Object delegate;
    final int mode;
    final float[] quarryWindow = new float[40];
    int quarryIndex;
    float quarryWindowSum;
    float quarryCurrentTick;

    Handler(Object delegate, int mode) {
      this.delegate = delegate;
      this.mode = mode;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      String name = method.getName();

      // configure arguments are read positionally as latency, min input, max input, activation and
      // max stored. maxStored is replaced only when it is 0 or below, so a quarry configure(20, 1,
      // 25, 1, 0) becomes (20, 18, 48, 18, 15000).
      if (name.equals("configure") && args != null && args.length == 5) {
        int latency = intArg(args[0]);
        int maxStored = intArg(args[4]);
        int minIn = intArg(args[1]);
        int maxIn = intArg(args[2]);
        int activation = intArg(args[3]);
        if (mode == QUARRY) {
          minIn = 18;
          maxIn = 48;
          activation = 18;
          if (maxStored <= 0) {
            maxStored = 15000;
          }
        } else if (mode == PUMP) {
          minIn = 1;
          if (maxStored <= 0) {
            maxStored = 100;
          }
        } else if (mode == REFINERY) {
          minIn = 3;
          maxIn = 10;
          activation = 3;
          if (maxStored <= 0) {
            maxStored = 1000;
          }
        } else if (mode == MINING_WELL) {
          minIn = 3;
          activation = 100;
          if (maxStored <= 0) {
            maxStored = 1000;
          }
        }
        return call(method, new Object[] {latency, minIn, maxIn, activation, maxStored});
      }

      // Modes without a fixed answer fall through to the delegate at the end: pump max and
      // activation, and mining well max.
      if (name.equals("getMinEnergyReceived") && (args == null || args.length == 0)) {
        if (mode == QUARRY) {
          return 18;
        }
        if (mode == PUMP) {
          return 1;
        }
        if (mode == REFINERY) {
          return 3;
        }
        if (mode == MINING_WELL) {
          return 3;
        }
      }

      if (name.equals("getMaxEnergyReceived") && (args == null || args.length == 0)) {
        if (mode == QUARRY) {
          return 48;
        }
        if (mode == REFINERY) {
          return 10;
        }
      }

      if (name.equals("getActivationEnergy") && (args == null || args.length == 0)) {
        if (mode == QUARRY) {
          return 18;
        }
        if (mode == REFINERY) {
          return 3;
        }
        if (mode == MINING_WELL) {
          return 100;
        }
      }

      // Trims the offer to the room left under 48 this tick. Intake is measured from stored energy
      // before and after, so energy the delegate refuses is not counted. With 40 already taken, an
      // offer of 20 forwards 8; after that, offers return null until tickQuarry.
      if (mode == QUARRY && name.equals("receiveEnergy") && args != null && args.length == 2) {
        float offered = floatArg(args[0]);
        float room = 48.0F - quarryCurrentTick;
        if (room <= 0.0F || offered <= 0.0F) {
          return null;
        }
        float allowed = offered < room ? offered : room;
        float before = delegateEnergy();
        Object accepted = call(method, new Object[] {allowed, args[1]});
        float applied = delegateEnergy() - before;
        if (applied > 0.0F) {
          quarryCurrentTick += applied;
        }
        return accepted;
      }

      // Draws are refused while the window sum is under 720 (40 × 18). Empty slots count as zero,
      // so after wrapping, a steady 18 per tick opens the gate only once all 40 slots are filled.
      if (mode == QUARRY && name.equals("useEnergy") && args != null && args.length == 3
          && quarryAverage() < 18.0F) {
        return 0.0F;
      }

      if (mode == MINING_WELL && name.equals("useEnergy") && args != null && args.length == 3) {
        float min = floatArg(args[0]);
        float max = floatArg(args[1]);
        // A 25/25 request becomes a 100/100 draw on the delegate. It reports 100 only if the full
        // 100 came back, and 0 otherwise; other requests pass through.
        if (approximately(min, 25.0F) && approximately(max, 25.0F)) {
          Method charge = delegate.getClass().getMethod("useEnergy", float.class, float.class,
              boolean.class);
          Object used = call(charge, new Object[] {100.0F, 100.0F, args[2]});
          return ((Number) used).floatValue() >= 100.0F ? 100.0F : 0.0F;
        }
      }

      return call(method, args);
    }

    void tickQuarry() {
      // Subtracting the outgoing slot before overwriting it keeps the sum equal to the total of
      // the 40 slots, up to float rounding.
      quarryWindowSum -= quarryWindow[quarryIndex];
      quarryWindow[quarryIndex] = quarryCurrentTick;
      quarryWindowSum += quarryCurrentTick;
      quarryCurrentTick = 0.0F;
      quarryIndex++;
      if (quarryIndex >= quarryWindow.length) {
        quarryIndex = 0;
      }
    }

    float quarryAverage() {
      return quarryWindowSum / quarryWindow.length;
    }

    /**
     * Fallbacks of 20, 1, 25, 1 and 0 stand in for any getter that is missing or fails. The same
     * per-mode overrides as the configure interception are then applied.
     */
    void forceCurrentConfiguration() throws Throwable {
      int latency = intGetter("getLatency", 20);
      int min = intGetter("getMinEnergyReceived", 1);
      int max = intGetter("getMaxEnergyReceived", 25);
      int activation = intGetter("getActivationEnergy", 1);
      int maxStored = intGetter("getMaxEnergyStored", 0);
      if (mode == QUARRY) {
        min = 18;
        max = 48;
        activation = 18;
        if (maxStored <= 0) {
          maxStored = 15000;
        }
      } else if (mode == PUMP) {
        min = 1;
        if (maxStored <= 0) {
          maxStored = 100;
        }
      } else if (mode == REFINERY) {
        min = 3;
        max = 10;
        activation = 3;
        if (maxStored <= 0) {
          maxStored = 1000;
        }
      } else if (mode == MINING_WELL) {
        min = 3;
        activation = 100;
        if (maxStored <= 0) {
          maxStored = 1000;
        }
      }
      Method configure = delegate.getClass().getMethod("configure", int.class, int.class,
          int.class, int.class, int.class);
      invokeDelegate(configure, new Object[] {latency, min, max, activation, maxStored});
    }

    /**
     * Any failure, including a missing method or a non-Number result, yields the fallback.
     */
    int intGetter(String getter, int fallback) {
      try {
        Method method = delegate.getClass().getMethod(getter);
        return ((Number) invokeDelegate(method, null)).intValue();
      } catch (Throwable ignored) {
        return fallback;
      }
    }

    float delegateEnergy() {
      try {
        Method method = delegate.getClass().getMethod("getEnergyStored");
        return ((Number) invokeDelegate(method, null)).floatValue();
      } catch (Throwable ignored) {
        return 0.0F;
      }
    }

    /**
     * Looks up a public method with the same name and parameters on the delegate's class. If there
     * is none, it invokes the interface method itself. Wrapped exceptions are unwrapped, so
     * callers see the delegate's own exception.
     */
    Object call(Method mapped, Object[] args) throws Throwable {
      try {
        Method target = delegate.getClass().getMethod(mapped.getName(), mapped.getParameterTypes());
        return invokeDelegate(target, args);
      } catch (NoSuchMethodException ignored) {
        try {
          mapped.setAccessible(true);
          return mapped.invoke(delegate, args);
        } catch (InvocationTargetException error) {
          throw error.getCause();
        }
      }
    }

    Object invokeDelegate(Method method, Object[] args) throws Throwable {
      try {
        // setAccessible lets public methods declared on non-public classes be invoked
        // reflectively.
        method.setAccessible(true);
        return method.invoke(delegate, args);
      } catch (InvocationTargetException error) {
        throw error.getCause();
      }
    }

    static int intArg(Object value) {
      return ((Number) value).intValue();
    }

    static float floatArg(Object value) {
      return ((Number) value).floatValue();
    }

    /**
     * A tolerance of 0.001 lets float arguments match 25.0 without exact equality.
     */
    static boolean approximately(float a, float b) {
      return Math.abs(a - b) < 0.001F;
    }
  }
}
