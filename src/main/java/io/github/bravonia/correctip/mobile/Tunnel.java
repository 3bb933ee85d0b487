/*
 * Handle to a tunnel held by native code under refnum. Its methods read status, stats and logs as
 * JSON, replace rules, signal network changes and stop it. The static block forces Mobile's
 * initializer, and so the bridge, to run first.
 */
package io.github.bravonia.correctip.mobile;

import go.Seq;

public final class Tunnel implements Seq.Proxy {
    static { Mobile.touch(); }

    private final int refnum;

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    Tunnel(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    /**
     * Allocates a fresh native object through __New instead of wrapping an existing refnum.
     */
    public Tunnel() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    private static native int __New();

    /**
     * No fields are compared, so any two Tunnels are equal, matching the constant hashCode.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Tunnel)) {
            return false;
        }
        return true;
    }

    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Tunnel").append("{");
        return b.append("}").toString();
    }

    public native String statusJSON();

    public native String statsJSON();

    public native String logsJSON(long since);

    public native void setRules(String rulesText, boolean enabled, boolean nativeRules) throws Exception;

    public native void networkChanged();

    public native void stop();

    public native String waitStopped();
}
