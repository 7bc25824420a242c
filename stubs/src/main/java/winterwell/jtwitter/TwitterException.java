/*
 * Stand-in for JTwitter's winterwell.jtwitter.TwitterException (no registry serves JTwitter):
 * the error of a Twitter API call, with one subclass per HTTP error kind. Same shape as the app's
 * client.twitter.TwitterException; a cause of IOException tells a connection failure.
 */
package winterwell.jtwitter;

/**
 * Error of a Twitter API call: a subclass per HTTP answer, or an IOException as cause.
 */
public class TwitterException extends Exception {
	private static final long serialVersionUID = 1L;

	TwitterException(Exception a_Cause) {
		super(a_Cause);
	}

	public TwitterException(String a_Message) {
		super(a_Message);
	}

	/** HTTP 401: the credentials are refused. */
	public static class E401 extends TwitterException {
		private static final long serialVersionUID = 1L;

		public E401(String a_Message) {
			super(a_Message);
		}
	}

	/** HTTP 403: the call is refused. */
	public static class E403 extends TwitterException {
		private static final long serialVersionUID = 1L;

		public E403(String a_Message) {
			super(a_Message);
		}
	}

	/** HTTP 404: no such user or status. */
	public static class E404 extends TwitterException {
		private static final long serialVersionUID = 1L;

		public E404(String a_Message) {
			super(a_Message);
		}
	}

	/** HTTP 5xx: the server failed. */
	public static class E50X extends TwitterException {
		private static final long serialVersionUID = 1L;

		public E50X(String a_Message) {
			super(a_Message);
		}
	}

	/** HTTP 400/420/429: too many calls. */
	public static class RateLimit extends TwitterException {
		private static final long serialVersionUID = 1L;

		public RateLimit(String a_Message) {
			super(a_Message);
		}
	}

	/**
	 * Maps an HTTP error answer to its exception.
	 */
	static TwitterException forCode(int a_Code, String a_Message) {
		switch (a_Code) {
		case 401:
			return new E401(a_Message);
		case 403:
			return new E403(a_Message);
		case 404:
			return new E404(a_Message);
		case 400:
		case 420:
		case 429:
			return new RateLimit(a_Message);
		default:
			return a_Code >= 500 ? new E50X(a_Message) : new TwitterException(a_Message);
		}
	}
}
