// Stand-in for the Google Play games client, written for this project; keeps achievements and
// best scores in memory and returns Intents that carry them.
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public class GamesClient {
	public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
	public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
	public static final String ACTION_SHOW_ALL_LEADERBOARDS = "com.google.android.gms.games.SHOW_ALL_LEADERBOARDS";

	/** Bundle extra: achievement name -> steps (int), or UNLOCKED. */
	public static final String EXTRA_ACHIEVEMENTS = "achievements";
	/** Bundle extra: leaderboard id -> best score (long). */
	public static final String EXTRA_SCORES = "scores";
	/** String extra: the leaderboard chosen by getLeaderboardIntent. */
	public static final String EXTRA_LEADERBOARD_ID = "leaderboardId";
	/** Steps value of an unlocked achievement. */
	public static final int UNLOCKED = -1;

	private final Map<String, Integer> mAchievements = new LinkedHashMap<String, Integer>();
	private final Map<String, Long> mBestScores = new LinkedHashMap<String, Long>();

	public GamesClient() { }

	public void unlockAchievement(String id) {
		mAchievements.put(id, UNLOCKED);
	}

	/** Adds the steps; an unlocked achievement stays unlocked. */
	public void incrementAchievement(String id, int numSteps) {
		Integer steps = mAchievements.get(id);
		if (steps == null) steps = 0;
		if (steps != UNLOCKED) mAchievements.put(id, steps + numSteps);
	}

	/** Keeps the best score per leaderboard. */
	public void submitScore(String leaderboardId, long score) {
		Long best = mBestScores.get(leaderboardId);
		if (best == null || score > best) mBestScores.put(leaderboardId, score);
	}

	public Intent getAchievementsIntent() {
		Bundle achievements = new Bundle();
		for (Map.Entry<String, Integer> e : mAchievements.entrySet()) achievements.putInt(e.getKey(), e.getValue());
		return new Intent(ACTION_SHOW_ACHIEVEMENTS).putExtra(EXTRA_ACHIEVEMENTS, achievements);
	}

	public Intent getLeaderboardIntent(String leaderboardId) {
		return new Intent(ACTION_SHOW_LEADERBOARD)
				.putExtra(EXTRA_LEADERBOARD_ID, leaderboardId)
				.putExtra(EXTRA_SCORES, scores());
	}

	public Intent getAllLeaderboardsIntent() {
		return new Intent(ACTION_SHOW_ALL_LEADERBOARDS).putExtra(EXTRA_SCORES, scores());
	}

	private Bundle scores() {
		Bundle scores = new Bundle();
		for (Map.Entry<String, Long> e : mBestScores.entrySet()) scores.putLong(e.getKey(), e.getValue());
		return scores;
	}
}
