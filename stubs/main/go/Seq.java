// Stand-in for gomobile's Java runtime (go.Seq), which ships with the Go library that the host
// lacks. Only the members the bindings in mobile/ call: it keeps the count of Java references to
// each Go object that the bindings hand out and track.
package go;

import java.util.HashMap;
import java.util.Map;

public final class Seq {
    private static final Map<Integer, Integer> refs = new HashMap<>();

    private Seq() {}

    /** Makes sure the runtime is loaded; the stand-in has nothing to load. */
    public static void touch() {}

    /** One more Java reference to the Go object refnum. */
    public static synchronized void incGoRef(int refnum, Proxy obj) {
        refs.merge(refnum, 1, Integer::sum);
    }

    /** A Java object now stands for the Go object refnum. */
    public static synchronized void trackGoRef(int refnum, Proxy obj) {
        refs.putIfAbsent(refnum, 1);
    }

    /** A Java object that stands for a Go object. */
    public interface Proxy {
        int incRefnum();
    }
}
