package com.drabetor.tagwhat;

/**
 * One icon of the detail screen's icon bar: the action code, its string (an URL or value) and its
 * title.
 */
public class IconBarAction {
	public int action;
	public String action_string;
	public String action_title;

	/**
	 * Values are stored as given. The meaning of action_string depends on action.
	 */
	public IconBarAction(int action, String action_string, String action_title) {
		this.action = action;
		this.action_string = action_string;
		this.action_title = action_title;
	}
}
