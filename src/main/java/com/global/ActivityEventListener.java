package com.global;

/**
 * A fragment that wants the events its activity passes on to its fragments.
 */
public interface ActivityEventListener {

	void onActivityEvent(int where, Object obj);
}
