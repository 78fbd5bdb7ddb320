package com.drabetor.tagwhat;

/**
 * Plain data holder for one extra action of a tag (type, label and value as the server sends them).
 */
public class TagAction {
	/**
	 * None of these fields has a default, so any of them may be null until set.
	 */
	public String type;
	public String label;
	public String value;
}
