package com.jaltaTix;

public class AppConfig {
	/** The settings of config.AnimationConfig. */
	public static class AnimationConfig extends config.AnimationConfig {
	}
}
