package com.selmedor;

/** The settings of config.AnimationConfig, under this package. */
public class AnimationConfig extends config.AnimationConfig {
}
