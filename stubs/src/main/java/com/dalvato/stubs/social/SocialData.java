/*
 * Stand-in data for the social networks web APIs (Facebook, Twitter, LinkedIn, MySpace, Skyrock,
 * Yahoo) served by SocialNetworksStandIn: per network the people, the signed-in user, her friends,
 * the statuses with their comments and pictures, and the OAuth tokens handed out.
 */
package com.dalvato.stubs.social;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stored data of one network.
 */
public class SocialData {

	/** A member of the network. */
	public static class Person {
		public final String id;
		public final String first;
		public final String last;
		public int birthYear;
		public int birthMonth;
		public int birthDay;
		/** Path of the photo on the stand-in (/photo/...), or null. */
		public String photo;

		Person(String a_Id, String a_First, String a_Last) {
			id = a_Id;
			first = a_First;
			last = a_Last;
		}

		public String name() {
			return first + " " + last;
		}
	}

	/** A comment on a status. */
	public static class Comment {
		public final String id;
		public final String authorId;
		public final String text;
		public final long time;

		Comment(String a_Id, String a_AuthorId, String a_Text, long a_Time) {
			id = a_Id;
			authorId = a_AuthorId;
			text = a_Text;
			time = a_Time;
		}
	}

	/** A status (tweet, mood, update), optionally with a picture. */
	public static class Post {
		public final String id;
		public final String authorId;
		public final String text;
		/** Seconds since 1970. */
		public final long time;
		/** Path of the picture on the stand-in, or null. */
		public String picture;
		public final List<Comment> comments = Collections.synchronizedList(new ArrayList<Comment>());

		Post(String a_Id, String a_AuthorId, String a_Text, long a_Time) {
			id = a_Id;
			authorId = a_AuthorId;
			text = a_Text;
			time = a_Time;
		}
	}

	public final String name;
	public final Map<String, Person> people = Collections.synchronizedMap(new LinkedHashMap<String, Person>());
	public final List<String> friendIds = Collections.synchronizedList(new ArrayList<String>());
	public final List<Post> posts = Collections.synchronizedList(new ArrayList<Post>());
	/** Access token to its secret; emptied by revokeTokens. */
	public final Map<String, String> accessTokens = Collections.synchronizedMap(new HashMap<String, String>());
	/** Login and password of the signed-in user (networks with a password sign-in). */
	public String login = "alice";
	public String password = "secret";
	/** Id of the signed-in user. */
	public String meId;
	/** Set by a test: the next sign-ins are refused at the token step. */
	public volatile boolean refuseSignIn;
	/** Last post or comment id given; SocialNetworksStandIn starts each network on a range of its own. */
	int mNextId = 1000;

	SocialData(String a_Name) {
		name = a_Name;
	}

	public synchronized String nextId() {
		return String.valueOf(++mNextId);
	}

	public Person addPerson(String a_Id, String a_First, String a_Last) {
		Person person = new Person(a_Id, a_First, a_Last);
		people.put(a_Id, person);
		return person;
	}

	public void addFriend(String a_Id) {
		friendIds.add(a_Id);
	}

	public Person me() {
		return people.get(meId);
	}

	public List<Person> friends() {
		List<Person> list = new ArrayList<Person>();
		synchronized (friendIds) {
			for (String id : friendIds) {
				list.add(people.get(id));
			}
		}
		return list;
	}

	public Post addPost(String a_AuthorId, String a_Text, long a_TimeSeconds) {
		Post post = new Post(nextId(), a_AuthorId, a_Text, a_TimeSeconds);
		posts.add(post);
		return post;
	}

	public Post post(String a_Id) {
		synchronized (posts) {
			for (Post post : posts) {
				if (post.id.equals(a_Id)) {
					return post;
				}
			}
		}
		return null;
	}

	/** Posts of an author, newest first. */
	public List<Post> postsOf(String a_AuthorId) {
		List<Post> list = new ArrayList<Post>();
		synchronized (posts) {
			for (int i = posts.size() - 1; i >= 0; i--) {
				if (posts.get(i).authorId.equals(a_AuthorId)) {
					list.add(posts.get(i));
				}
			}
		}
		return list;
	}

	public Comment addComment(Post a_Post, String a_AuthorId, String a_Text) {
		Comment comment = new Comment(nextId(), a_AuthorId, a_Text, System.currentTimeMillis() / 1000L);
		a_Post.comments.add(comment);
		return comment;
	}

	/** Access tokens past their lifetime (Yahoo): refused as expired until refreshed. */
	public final java.util.Set<String> expiredTokens = Collections.synchronizedSet(new java.util.HashSet<String>());

	/** Makes every access token handed out expire (Yahoo renews them with the session handle). */
	public void expireTokens() {
		expiredTokens.addAll(accessTokens.keySet());
	}

	/** Makes every access token handed out invalid (the user must sign in again). */
	public void revokeTokens() {
		accessTokens.clear();
	}
}
