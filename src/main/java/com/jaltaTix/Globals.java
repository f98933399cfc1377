package com.jaltaTix;

public class Globals {
	/** The settings of config.AnimationConfig. */
	public static class AnimationConfig extends config.AnimationConfig {
	}
}
