package go;

/**
 * Stand-in for gomobile's runtime class go.Seq, which loads the native Go library and keeps Go
 * objects alive while Java handles refer to them. On a JVM there is no native library and no Go
 * heap (the engine behind minerel.* is a Robolectric shadow), so this class loads nothing and
 * has no Go objects to keep alive.
 */
public class Seq {

    /**
     * A Java handle of a Go object, identified by its reference number.
     */
    public interface Proxy {
        int incRefnum();
    }

    private Seq() {
    }

    /**
     * Forces class loading; the real class loads the native library here.
     */
    public static void touch() {
    }

    /**
     * Registers a new handle for the Go object refnum. Without a Go heap nothing is pinned.
     */
    public static void trackGoRef(int refnum, Proxy proxy) {
    }

    /**
     * One more reference to refnum is handed to the Go side. Without a Go heap nothing is pinned.
     */
    public static void incGoRef(int refnum, Proxy proxy) {
    }
}
