package unnamed;

public final class Log {
	/**
	 * Every message is appended; past 2048 characters only the newest 1024 are kept, so the
	 * buffer stays bounded while logging is on.
	 */
	private static StringBuffer buffer = new StringBuffer("");
	private static boolean enabled = true;

	public static void logError(Exception e, String tag) {
		if (enabled) {
			log(new StringBuffer(String.valueOf(tag)).append("^")
					.append(e.getMessage()).append("^").toString());
			System.out.println(new StringBuffer("debug :").append(tag).toString());
			e.printStackTrace();
		}
	}

	public static void log(String message) {
		if (enabled) {
			if (buffer.length() > 2048) {
				buffer.delete(0, buffer.length() - 1024);
			}
			buffer.append(new StringBuffer(String.valueOf(message)).append("^")
					.toString());
			System.out.println(new StringBuffer("debug :").append(message)
					.toString());
		}
	}
}
