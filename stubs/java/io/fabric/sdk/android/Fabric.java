// Stand-in for Fabric (io.fabric.sdk.android, not served here): Fabric.with starts
// each kit once in this process (the kits have nothing to set up here); nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/** Holds the kits started by {@link #with(Context, Kit[])}. */
public class Fabric {

    private static volatile Fabric singleton;

    private final Map<Class<? extends Kit>, Kit> kits = new LinkedHashMap<>();

    private Fabric() {
    }

    /**
     * Starts the given kits. The first call creates the instance; kits of a class already started are skipped.
     */
    public static Fabric with(Context context, Kit... kits) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        synchronized (Fabric.class) {
            if (singleton == null) {
                singleton = new Fabric();
            }
            if (kits != null) {
                for (Kit kit : kits) {
                    if (kit != null && !singleton.kits.containsKey(kit.getClass())) {
                        singleton.kits.put(kit.getClass(), kit);
                        Log.d("Fabric", "Initialized " + kit.getIdentifier() + " " + kit.getVersion());
                    }
                }
            }
            return singleton;
        }
    }}
