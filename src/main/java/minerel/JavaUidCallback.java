package minerel;

/**
 * Callback for resolving the uid that owns a connection.
 */
public interface JavaUidCallback
{
	/**
	 * Returns the uid for a connection identified by transport, source port and destination.
	 */
	public long findUid(String transport, long srcPort, String destIP, long destPort);
}
