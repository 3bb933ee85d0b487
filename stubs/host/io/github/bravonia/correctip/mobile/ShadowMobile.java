// Stand-in for the native side of Mobile (the Go core's gomobile binding) under the host: a
// Robolectric shadow, named in robolectric.properties, that hands each native method to GoCore
// and GoEngine.
package io.github.bravonia.correctip.mobile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Mobile.class)
public class ShadowMobile {
    /** The running engines, by the refnum their Tunnel carries. */
    static final Map<Integer, GoEngine> engines = new ConcurrentHashMap<>();
    private static final AtomicInteger refnums = new AtomicInteger();

    /**
     * _init does nothing in this stub, whereas in a gomobile binding it is the native call that
     * sets up the package's binding on the Go side before its functions are used.
     */
    @Implementation protected static void _init() {}

    @Implementation protected static void setMemoryLimit(long memoryLimitMB) {}

    @Implementation protected static String version() { return GoCore.VERSION; }

    @Implementation protected static String defaultRuleLists() { return GoCore.INSTANCE.defaultRuleLists(); }

    @Implementation protected static boolean validName(String name) { return GoCore.INSTANCE.validName(name); }

    @Implementation protected static String downloadList(String url) throws Exception {
        return GoCore.INSTANCE.downloadList(url);
    }

    @Implementation protected static String checkConfig(String configText) throws Exception {
        return GoCore.INSTANCE.checkConfig(configText);
    }

    @Implementation protected static String withPassword(String text, String password) throws Exception {
        return GoCore.INSTANCE.withPassword(text, password);
    }

    @Implementation protected static String configPassword(String text) throws Exception {
        return GoCore.INSTANCE.configPassword(text);
    }

    @Implementation protected static String configWithoutPassword(String text) throws Exception {
        return GoCore.INSTANCE.configWithoutPassword(text);
    }

    @Implementation protected static String appendList(String rulesText, String action, String list) throws Exception {
        return GoCore.INSTANCE.appendList(rulesText, action, list);
    }

    @Implementation protected static String formatRules(String rulesText) throws Exception {
        return GoCore.INSTANCE.formatRules(rulesText);
    }

    @Implementation protected static String checkRules(String rulesText) throws Exception {
        return GoCore.INSTANCE.checkRules(rulesText);
    }

    @Implementation protected static Tunnel start(String configText, Platform platform) throws Exception {
        GoEngine engine = new GoEngine(GoCore.INSTANCE.parse(configText), platform);
        int refnum = refnums.incrementAndGet();
        engines.put(refnum, engine);
        return new Tunnel(refnum);
    }
}
