package com.bf.board;

import com.jalnotia.bftool.core.CoreController;
import com.jalnotia.bftool.actor.Actor;
import com.bf.sound.SoundId;
import com.bf.sound.SoundPlayer;
import com.game.tool.LevelData2;

public final class EventTimer {
	public int hp, shield, maxEnergy, maxShield;
	public int maxHp;
	public int deathState, attackState;
	public int energy;
	public int[][] entries;
	public int level;
	public int element;
	public int offsetX, offsetY;
	private boolean fired;

	/**
	 * While LevelData2.enemyIsHero the command goes to the Actor with a fixed 1 and urgent is
	 * ignored; otherwise it goes to the CoreController.
	 */
	public static void sendCommand(int command, boolean urgent) {
		if (LevelData2.enemyIsHero) {
			((Actor) LevelData2.enemyFigure).setAction(command, 1);
		} else {
			((CoreController) LevelData2.enemyFigure).onStateChange(command, urgent);
		}
	}

	public static void takeDamage(int amount) {
		switch (LevelData2.advantage) {
		case 1:
			// The compound assignment truncates back to int: 10 becomes 11, but 5 stays 5.
			amount *= 1.1;
			break;
		default:
			break;
		}
		SoundPlayer.INSTANCE.playEffect(SoundId.KEY_AU3);
		LevelData2.enemy.shield -= amount;
		// Damage beyond the remaining shield is taken from hp.
		if (LevelData2.enemy.shield < 0) {
			// shield is negative here, so a hit of 5 on shield 3 leaves shield -2 and takes 2
			// hp.
			LevelData2.enemy.hp += LevelData2.enemy.shield;
			if (LevelData2.enemy.hp <= 0) {
				LevelData2.enemy.deathState = 1;
				sendCommand(2, false);
			}
			LevelData2.enemy.shield = 0;
		}
	}

	public static int currentCommand() {
		return LevelData2.enemyIsHero ? ((Actor) LevelData2.enemyFigure).action
				: ((CoreController) LevelData2.enemyFigure).currentState;
	}

	/**
	 * Returns 0 when no row has the key, the same as a match in row 0.
	 */
	public final int indexOfKind(int key) {
		for (int i = 0; i < entries.length; i++) {
			if (entries[i][0] == key) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Row column 1 is the ready flag, 2 the countdown and 3 its reload value. Once fired, nothing
	 * counts down until reset().
	 */
	public final boolean hasReadyEntry() {
		if (fired) {
			return true;
		}
		for (int i = 0; i < entries.length; i++) {
			switch (entries[i][1]) {
			case 1:
				fired = true;
				return true;
			default:
				break;
			}
		}
		// Count down every entry and mark it as ready once its timer runs out.
		for (int i = 0; i < entries.length; i++) {
			entries[i][2]--;
			if (entries[i][2] <= 0) {
				entries[i][2] = entries[i][3];
				entries[i][1] = 1;
			}
		}
		for (int i = 0; i < entries.length; i++) {
			switch (entries[i][1]) {
			case 1:
				fired = true;
				return true;
			default:
				break;
			}
		}
		return false;
	}

	/**
	 * Countdowns are kept, so timing carries on from where it stopped.
	 */
	public final void reset() {
		fired = false;
		for (int i = 0; i < entries.length; i++) {
			entries[i][1] = 0;
		}
	}
}
