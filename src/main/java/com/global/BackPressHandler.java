package com.global;

/**
 * A fragment that is told of the back key before its activity handles it.
 */
public interface BackPressHandler {

	void handleBackPress();
}
