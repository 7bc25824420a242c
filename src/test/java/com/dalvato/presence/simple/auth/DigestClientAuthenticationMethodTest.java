package com.dalvato.presence.simple.auth;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The digest rule the client answers REGISTER challenges with (RFC 2617 section 3.5 example).
 */
public class DigestClientAuthenticationMethodTest {

	@Test
	public void responseWithQopAuthMatchesRfc2617() {
		DigestClientAuthenticationMethod d = new DigestClientAuthenticationMethod();
		d.initialize("testrealm@host.com", "Mufasa", "/dir/index.html", "dcd98b7102dd2f0e8b11d0f600bfb0c093",
				"Circle Of Life", "GET", "0a4f113b", "MD5");
		d.initializeExtra("00000001", "auth");
		assertEquals("6629fae49393a05397450978507c4ef1", d.generateResponse());
	}
}
