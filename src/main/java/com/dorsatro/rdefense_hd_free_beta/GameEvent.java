package com.dorsatro.rdefense_hd_free_beta;

/**
 * One entry of a game event list (messages, kills, particles, explosions, alerts ...). What var
 * holds depends on the list type; Display and the overlays read it, and the game drops an event
 * once a draw has left it finished.
 */
public final class GameEvent {
	public GameEvent next;
	public boolean finished;
	public int[] var = new int[9];
	public String str;
}
