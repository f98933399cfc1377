package com.data.model;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A customer's membership level and points. The two membership screens read the same values under
 * two sets of names (level / membership name, points / points balance, points for next level /
 * points left).
 */
public class Membership implements Serializable {
	private String levelName = "";
	private String nextLevelName = "";
	private int points;
	private int pointsForNextLevel;
	private int pointsTotal;

	/** Reads {level_name, next_level_name, points, points_left, points_total}; a missing key reads as "" or 0. */
	public static Membership parse(JSONObject json) {
		Membership membership = new Membership();
		membership.levelName = json.optString("level_name");
		membership.nextLevelName = json.optString("next_level_name");
		membership.points = json.optInt("points");
		membership.pointsForNextLevel = json.optInt("points_left");
		membership.pointsTotal = json.optInt("points_total");
		return membership;
	}

	public String getLevelName() { return levelName; }
	public String getMembershipName() { return levelName; }
	public String getNextLevelName() { return nextLevelName; }
	public String getNextMembershipName() { return nextLevelName; }
	public int getPoints() { return points; }
	public int getPointsBalance() { return points; }
	public int getPointsForNextLevel() { return pointsForNextLevel; }
	public int getPointsLeft() { return pointsForNextLevel; }
	public int getPointsTotal() { return pointsTotal; }
}
