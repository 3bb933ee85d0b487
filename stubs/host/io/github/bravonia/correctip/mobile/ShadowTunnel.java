// Stand-in for the native side of Tunnel (a handle to a running Go engine) under the host: a
// Robolectric shadow, named in robolectric.properties, that finds the GoEngine by the Tunnel's
// refnum.
package io.github.bravonia.correctip.mobile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(Tunnel.class)
public class ShadowTunnel {
    @RealObject private Tunnel real;

    private GoEngine engine() {
        int refnum = ReflectionHelpers.getField(real, "refnum");
        return ShadowMobile.engines.get(refnum);
    }

    @Implementation protected String statusJSON() { return engine().statusJSON(); }

    @Implementation protected String statsJSON() { return engine().statsJSON(); }

    @Implementation protected String logsJSON(long since) { return engine().logsJSON(since); }

    @Implementation protected void setRules(String rulesText, boolean enabled, boolean nativeRules) throws Exception {
        engine().setRules(rulesText, enabled, nativeRules);
    }

    @Implementation protected void networkChanged() { engine().networkChanged(); }

    @Implementation protected void stop() { engine().stop(); }

    @Implementation protected String waitStopped() { return engine().waitStopped(); }
}
