// Stand-in for Minecraft's NBTTagCompound (obfuscated bq): named int, long and float values.
package net.minecraft.src;

import java.util.HashMap;
import java.util.Map;

public class bq {
    private final Map<String, Number> values = new HashMap<String, Number>();

    /**
     * Reads convert between number types here; Minecraft's compound throws on a type mismatch.
     */
    private Number get(String key) {
        Number value = values.get(key);
        return value == null ? Integer.valueOf(0) : value;
    }

    public void a(String key, int value) {
        values.put(key, Integer.valueOf(value));
    }

    public int e(String key) {
        return get(key).intValue();
    }

    public void a(String key, long value) {
        values.put(key, Long.valueOf(value));
    }

    public long f(String key) {
        return get(key).longValue();
    }

    public void a(String key, float value) {
        values.put(key, Float.valueOf(value));
    }

    public float g(String key) {
        return get(key).floatValue();
    }
}
