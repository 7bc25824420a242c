/*
 * Immutable holder for six credential strings and an account id, passed to init and returned by
 * refreshCredentials.
 */
package com.dalvato.socialnetwork.client;

public final class Credentials {

	public final String credentials1;
	public final String credentials2;
	public final String credentials3;
	public final String credentials4;
	public final String credentials5;
	public final String credentials6;

	public final String accountId;

	/**
	 * Every argument is stored as given, with no validation or null checks.
	 */
	public Credentials(final String credentials1, final String credentials2, final String credentials3, final String credentials4, final String credentials5, final String credentials6, final String accountId) {
		this.credentials1 = credentials1;
		this.credentials2 = credentials2;
		this.credentials3 = credentials3;
		this.credentials4 = credentials4;
		this.credentials5 = credentials5;
		this.credentials6 = credentials6;
		this.accountId = accountId;
	}

}
