package com.market;

public class DisplayConfig {
	/** The display values of config.AnimationConfig (density, screen size). */
	public static class Metrics extends config.AnimationConfig {
	}
}
