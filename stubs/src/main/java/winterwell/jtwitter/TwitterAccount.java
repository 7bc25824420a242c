/*
 * Stand-in for JTwitter's winterwell.jtwitter.TwitterAccount (no registry serves JTwitter): the
 * account calls of the Twitter REST API v1 (verify the credentials, upload the profile image).
 */
package winterwell.jtwitter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;

/**
 * Account calls for the signed-in user of a {@link Twitter}.
 */
public class TwitterAccount {

	private final Twitter mTwitter;

	public TwitterAccount(Twitter a_Twitter) {
		mTwitter = a_Twitter;
	}

	/** The signed-in user; E401 when the credentials are refused. */
	public Twitter.User verifyCredentials() throws TwitterException {
		try {
			return new Twitter.User(Twitter.object(mTwitter.get("account/verify_credentials.json")));
		} catch (JSONException e) {
			throw new TwitterException(e);
		}
	}

	/**
	 * Uploads a new profile image (multipart field "image").
	 *
	 * @return the new profile image URL
	 */
	public String updateProfileImage(InputStream a_Image, String a_ContentType) throws TwitterException {
		String boundary = "----jtwitter" + System.currentTimeMillis();
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"image\"\r\n"
					+ "Content-Type: " + a_ContentType + "\r\n\r\n").getBytes("UTF-8"));
			byte[] buf = new byte[4096];
			int n;
			while ((n = a_Image.read(buf)) > 0) {
				body.write(buf, 0, n);
			}
			body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			String answer = mTwitter.getClient().send("POST", mTwitter.url("account/update_profile_image.json"),
					"multipart/form-data; boundary=" + boundary, body.toByteArray());
			return Twitter.object(answer).optString("profile_image_url", null);
		} catch (IOException e) {
			throw new TwitterException(e);
		}
	}
}
