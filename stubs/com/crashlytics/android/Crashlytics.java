// Stand-in for the Crashlytics crash-reporting kit, which no registry serves: it keeps what the app
// hands it on this device and sends nothing anywhere.
package com.crashlytics.android;

import java.util.HashMap;
import java.util.Map;

public class Crashlytics {
    private static Crashlytics instance;
    public final Core core = new Core();

    public Crashlytics() {
        instance = this;
    }

    /** The kit that Fabric.with was given. */
    public static Crashlytics getInstance() {
        return instance;
    }

    public static void setDouble(String key, double value) {
        // Keys and exceptions are only kept in memory here, where Crashlytics sends them with its
        // crash reports.
        instance.core.keys.put(key, value);
    }

    public static void logException(Throwable throwable) {
        instance.core.exceptions.add(throwable);
    }

    public static class Core {
        public String userIdentifier;
        public final Map<String, Object> keys = new HashMap<>();
        public final java.util.List<Throwable> exceptions = new java.util.ArrayList<>();

        public void setUserIdentifier(String identifier) {
            userIdentifier = identifier;
        }
    }
}
