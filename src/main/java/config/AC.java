package config;

/** The settings under a short name: AC.dateOrder, AC.buildQuery. */
public class AC extends AnimationConfig {
}
