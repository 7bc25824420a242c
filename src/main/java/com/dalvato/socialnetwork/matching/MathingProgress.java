/*
 * Callback that receives matching progress counts and the name of the friend being matched.
 */
package com.dalvato.socialnetwork.matching;

public interface MathingProgress {
	
	/**
	 * The last call passes the total number of friends.
	 */
	public void updateProgress(int linked);
	
	public void updateContactName(String contactName);
}
