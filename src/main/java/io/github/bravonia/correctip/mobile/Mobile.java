/*
 * Exposes static entry points that run in native code through the go.Seq bridge. These cover
 * version and rule-list helpers, config and password checks, and start. The start method takes
 * config text and a Platform callback object and returns a Tunnel handle. The static block
 * initialises the bridge before any of these native methods are reachable.
 */
package io.github.bravonia.correctip.mobile;

import go.Seq;

public abstract class Mobile {

    static {
        Seq.touch();
        _init();
    }

    private Mobile() {} // Prevent construction.

    private static native void _init();

    /**
     * Empty on purpose: calling it forces this class's static initializer to run, which Tunnel
     * relies on from its own static block.
     */
    public static void touch() {
    }

    public static native void setMemoryLimit(long memoryLimitMB);

    public static native String version();

    public static native String defaultRuleLists();

    public static native boolean validName(String name);

    public static native String downloadList(String url) throws Exception;

    public static native String checkConfig(String configText) throws Exception;

    public static native String withPassword(String text, String password) throws Exception;

    public static native String configPassword(String configText) throws Exception;

    public static native String configWithoutPassword(String configText) throws Exception;

    public static native String appendList(String rulesText, String action, String list) throws Exception;

    public static native String formatRules(String rulesText) throws Exception;

    public static native String checkRules(String rulesText) throws Exception;

    public static native Tunnel start(String configText, Platform platform) throws Exception;

    /**
     * Log levels are spaced 4 apart and ordered Debug < Info < Warn < Error numerically.
     */
    public static final long LogDebug = -4L;

    public static final long LogError = 8L;

    public static final long LogInfo = 0L;

    public static final long LogWarn = 4L;
    /**
     * Java view of a Platform object held on the native side under refnum; trackGoRef ties this
     * object to that reference.
     */
    private static final class proxyPlatform implements Seq.Proxy, Platform {
        private final int refnum;

        /**
         * Bumps the native reference count and returns the same refnum, keeping the native object
         * alive while it is passed back.
         */
        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyPlatform(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        @Override public native long configure(String settingsJSON) throws Exception;
        @Override public native void log(long level, String message);
        @Override public native boolean protect(long fd);
    }
}
