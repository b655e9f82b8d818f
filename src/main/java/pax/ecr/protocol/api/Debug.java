/*
 * Gates Android logging for this package behind one static level, shared by all callers and set
 * through setDebugLevel; until that is called, nothing is logged.
 */
package pax.ecr.protocol.api;

import android.util.Log;

public class Debug {

    private static EDebugLevel debugLevel = EDebugLevel.DEBUG_LEVEL_NONE;

    public static void setDebugLevel(EDebugLevel v) {
        debugLevel = v;
    }

    /**
     * Levels are not a threshold: each single level enables only its own method, ALL enables all
     * four, NONE enables none. For example, DEBUG_LEVEL_W logs warnings but not errors.
     */
    public enum EDebugLevel {
        DEBUG_LEVEL_NONE,
        DEBUG_LEVEL_ALL,
        DEBUG_LEVEL_D,
        DEBUG_LEVEL_W,
        DEBUG_LEVEL_I,
        DEBUG_LEVEL_E
    }


    /**
     * Package-private, so only code in this package can log through these methods.
     */
    static void d(String tag, String str) {
        if((debugLevel == EDebugLevel.DEBUG_LEVEL_D) || (debugLevel == EDebugLevel.DEBUG_LEVEL_ALL)) {
            Log.d(tag, str);
        }
    }

    static void w(String tag, String str) {
        if((debugLevel == EDebugLevel.DEBUG_LEVEL_W) || (debugLevel == EDebugLevel.DEBUG_LEVEL_ALL)) {
            Log.w(tag, str);
        }
    }

    static void i(String tag, String str) {
        if((debugLevel == EDebugLevel.DEBUG_LEVEL_I) || (debugLevel == EDebugLevel.DEBUG_LEVEL_ALL)) {
            Log.i(tag, str);
        }
    }

    static void e(String tag, String str) {
        if((debugLevel == EDebugLevel.DEBUG_LEVEL_E) || (debugLevel == EDebugLevel.DEBUG_LEVEL_ALL)) {
            Log.e(tag, str);
        }
    }


}
