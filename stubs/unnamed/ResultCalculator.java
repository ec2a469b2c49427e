package unnamed;

/**
 * Stand-in for the SMS billing client, which cannot be had here: no message is ever sent, every
 * send answers 1 (send failed) and the full game stays locked. Only a test's own call to
 * setStatus can unlock it.
 */
public final class ResultCalculator {
	private static final byte SEND_FAILED = 1;
	/** Screen shown after the failure-reason screen. */
	public static byte returnScreen = 3;
	private static int status = 0;

	public static int getStatus() {
		return status;
	}

	/** For tests only: sets the status getStatus reports, 103 (the full game is unlocked) to pass the gate. */
	static void setStatus(int value) {
		status = value;
	}

	public byte sendUnlock(byte code) {
		return SEND_FAILED;
	}

	public byte sendItem(byte code) {
		return SEND_FAILED;
	}
}
