package com.jaltaTix;

public class AnimationConfig {
	/** The settings of config.AnimationConfig. */
	public static class Settings extends config.AnimationConfig {
	}
}
