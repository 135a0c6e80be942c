/*
 * Holds package-wide constants and the static native entry points: starting and stopping the
 * engine, DNS, certificate and proxy setup, the uid lookup callback, and creating or loading
 * AdBlockMatcher objects. Its static initializer touches Seq and then calls _init, and the other
 * classes here call touch() from their own static blocks so this setup is done before their native
 * methods run.
 */
package minerel;

import go.Seq;

public abstract class Minerel
{
	public static final long Included = 0L;

	public static final long Excluded = 1L;

	public static final long MAX_RULES_PER_MATCHER = 1000L;

	public static final long MAX_CONTENT_SIZE_SCAN = 1024000L;
	private static native void _init();
	static
	{
		// Seq is touched first, so its setup is complete before _init runs.
		Seq.touch();
		_init();
	}
	private Minerel()
	{
	}

	// Forces the static initializer (and so the native library setup) to run.
	public static void touch()
	{
	}

	public static native void run(long p0, long p1, boolean p2, String p3, String p4, String p5);

	public static native void stop();

	public static native void setMaxCpus(long p0);

	public static native void prof();

	public static native String sayHi();

	public static native void setDnsServer(String p0, long p1);

	public static native boolean generateCerts(String p0, String p1);

	public static native void loadAndSetCa(String p0, String p1);

	public static native void setDefaultProxy(String p0, long p1, String p2, String p3, String p4);

	public static native void setUidCallback(JavaUidCallback p0);

	public static native void resetProxyServersMap();

	public static native void addProxyServer(long p0, String p1, long p2, String p3, String p4, String p5);

	public static native AdBlockMatcher createMatcher();

	public static native AdBlockMatcher loadMatcherFromFile(String p0);
	/**
	 * Wraps a native-side JavaUidCallback under refnum; findUid is a native call on that object.
	 */
	private static final class proxyJavaUidCallback implements Seq.Proxy, JavaUidCallback
	{
		private final int refnum;

		@Override
		public final int incRefnum()
		{
			Seq.incGoRef(refnum, this);
			return refnum;
		}

		proxyJavaUidCallback(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

		@Override public native long findUid(String protocol, long localPort, String remoteAddr, long remotePort);
	}

}
