/*
 * Stand-in for JTwitter's winterwell.jtwitter.OAuthSignpostClient (no registry serves JTwitter):
 * holds the consumer and access token of one user and signs each HTTP request with signpost
 * (OAuth 1.0a, HMAC-SHA1), then sends it and reads the answer.
 */
package winterwell.jtwitter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;

/**
 * Signed HTTP access to the Twitter API for one user.
 */
public class OAuthSignpostClient {

	private final OAuthConsumer mConsumer;

	public OAuthSignpostClient(String a_ConsumerKey, String a_ConsumerSecret, String a_AccessToken,
			String a_AccessTokenSecret) {
		mConsumer = new DefaultOAuthConsumer(a_ConsumerKey, a_ConsumerSecret);
		mConsumer.setTokenWithSecret(a_AccessToken, a_AccessTokenSecret);
	}

	/**
	 * Sends a signed request (query parameters are signed; a body is not) and returns the answer body.
	 *
	 * @param a_Method GET or POST
	 * @param a_Url the full URL with its query
	 * @param a_ContentType the body's type, or null for no body
	 * @param a_Body the body, or null
	 */
	String send(String a_Method, String a_Url, String a_ContentType, byte[] a_Body) throws TwitterException {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(a_Url).openConnection();
			connection.setRequestMethod(a_Method);
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			if (a_ContentType != null) {
				connection.setRequestProperty("Content-Type", a_ContentType);
			}
			mConsumer.sign(connection);
			if (a_Body != null) {
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(a_Body);
				out.close();
			} else if ("POST".equals(a_Method)) {
				connection.setDoOutput(true);
				connection.getOutputStream().close();
			}
			int code = connection.getResponseCode();
			if (code / 100 != 2) {
				InputStream err = connection.getErrorStream();
				throw TwitterException.forCode(code, code + " " + a_Url + (err == null ? "" : " " + read(err)));
			}
			return read(connection.getInputStream());
		} catch (IOException e) {
			throw new TwitterException(e);
		} catch (TwitterException e) {
			throw e;
		} catch (Exception e) {
			// signing failures
			throw new TwitterException(e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String read(InputStream a_In) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = a_In.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		a_In.close();
		return out.toString("UTF-8");
	}
}
