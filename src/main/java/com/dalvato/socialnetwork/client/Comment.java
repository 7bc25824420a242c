/*
 * Immutable value for one comment on a status, as returned by retrieveComments. All fields are set
 * once in the constructor, and toString prints every field for logging.
 */
package com.dalvato.socialnetwork.client;

/**
 * A comment made on a status.
 */
public final class Comment {

	public final String commentId;
	public final String friendId;

	public final String friendDisplayName;
	public final String friendPhotoUrl;

	public final String text;

	/**
	 * Boxed Long, so a comment may carry no date; toString then prints "null".
	 */
	public final Long date;

	public Comment(final String commentId, final String friendId, final String friendDisplayName,
			final String friendPhotoUrl, final String text, final Long date) {
		this.commentId = commentId;
		this.friendId = friendId;
		this.friendDisplayName = friendDisplayName;
		this.friendPhotoUrl = friendPhotoUrl;
		this.text = text;
		this.date = date;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("Comment [commentId=");
		builder.append(this.commentId);
		builder.append(", friendId=");
		builder.append(this.friendId);
		builder.append(", friendDisplayName=");
		builder.append(this.friendDisplayName);
		builder.append(", friendPhotoUrl=");
		builder.append(this.friendPhotoUrl);
		builder.append(", text=");
		builder.append(this.text);
		builder.append(", date=");
		builder.append(this.date);
		builder.append("]");
		return builder.toString();
	}

}
