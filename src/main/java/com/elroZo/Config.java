package com.elroZo;

public class Config {
	/** The settings of config.AnimationConfig. */
	public static class AnimationConfig extends config.AnimationConfig {
	}
}
