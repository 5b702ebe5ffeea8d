/*
 * Holds the game's balance numbers as static tables and fills the derived ones once, when the
 * class loads. routeTable copies the shape of LevelData.nodeLayouts, so LevelData must be
 * initialised first, and every node gets three levels that rise with its layer. The per-level
 * tables cover levels 0..100 and grow linearly, so an index above 100 is out of range.
 */
package com.bf.formula.route.table;

import com.game.tool.LevelData;

/**
 * Number tables for heroes, equipment and enemies. Hero tables are indexed 0..3 (the four heroes);
 * level tables by enemy or hero level.
 */
public final class FormulaTable {
	// Hero stats, each base + growth * (level - 1) + bonus + scale * equipment level (StatFormula).
	/** Attack. */
	public static final int[] attackBase = {10, 8, 12, 11}, attackGrowth = {2, 2, 3, 2}, attackBonus = {0, 0, 0, 0}, attackScale = {2, 2, 3, 3};
	/** Defence. */
	public static final int[] defenceBase = {5, 2, 3, 3}, defenceGrowth = {1, 1, 1, 1}, defenceBonus = {0, 0, 0, 0}, defenceScale = {1, 1, 1, 1};
	/** Armour maximum. */
	public static final int[] shieldBase = {60, 30, 40, 40}, shieldGrowth = {8, 4, 5, 5}, shieldBonus = {0, 0, 0, 0}, shieldScale = {6, 3, 4, 4};
	/** Life maximum. */
	public static final int[] hpBase = {100, 80, 90, 85}, hpGrowth = {12, 8, 10, 9}, hpBonus = {0, 0, 0, 0}, hpScale = {10, 6, 8, 8};
	/** Magic maximum. */
	public static final int[] energyBase = {30, 80, 40, 40}, energyGrowth = {3, 10, 4, 4}, energyBonus = {0, 0, 0, 0}, energyScale = {3, 8, 4, 4};
	/** Critical chance in percent. */
	public static final float[] critBase = {5F, 5F, 8F, 10F}, critGrowth = {0.5F, 0.5F, 0.5F, 0.5F}, critBonus = {0F, 0F, 0F, 0F}, critScale = {1F, 1F, 1F, 1F};

	/** Spirit needed per equipment level 0..10. */
	public static final int[] levelCost = {100, 200, 400, 700, 1000, 1500, 2000, 3000, 4000, 5000, 6000};

	/** Magic spent per use: [skill slot][talent level]. */
	public static final int[][] skillCosts = {
			{10, 10, 10, 10, 10, 10, 10, 10, 10, 10},
			{20, 20, 20, 20, 20, 20, 20, 20, 20, 20},
			{30, 30, 30, 30, 30, 30, 30, 30, 30, 30}};

	/** Board piece kind an enemy skill turns pieces into, and its turns between uses. */
	public static final int[] monsterKinds = {3, 4, 5};
	public static final int[] monsterValues = {4, 5, 6};

	/** {numerator, denominator}: the armour share of an enemy's armour and life. */
	public static final int[][] ratios = {{1, 4}, {1, 3}, {1, 2}};

	/** Enemy level of each map node: [layer][row][column][round 0..2], shaped like LevelData.nodeLayouts. */
	public static final int[][][][] routeTable = new int[LevelData.nodeLayouts.length][][][];

	// Indexed by level 0..100.
	public static final int[][] monsterPaths = new int[101][];
	public static final int[] totalReward = new int[101];
	public static final int[] baseTotal = new int[101];
	public static final int[] goldRewards = new int[101];
	public static final int[] expToLevel = new int[101];

	static {
		for (int layer = 0; layer < routeTable.length; layer++) {
			routeTable[layer] = new int[LevelData.nodeLayouts[layer].length][][];
			for (int row = 0; row < routeTable[layer].length; row++) {
				routeTable[layer][row] = new int[LevelData.nodeLayouts[layer][row].length][];
				for (int column = 0; column < routeTable[layer][row].length; column++) {
					// Every node in a layer gets the same three rounds: layer 0 gives {1, 2, 3}
					// and layer 2 gives {7, 8, 9}.
					routeTable[layer][row][column] = new int[]{1 + 3 * layer, 2 + 3 * layer, 3 + 3 * layer};
				}
			}
		}
		for (int l = 0; l < 101; l++) {
			// Enemies per level are 1 + l / 8, capped at 3: one enemy up to level 7, two from
			// level 8, three from level 16 on.
			monsterPaths[l] = new int[Math.min(3, 1 + l / 8)];
			for (int k = 0; k < monsterPaths[l].length; k++) {
				// These values index monsterKinds and cycle with the level. Level 9 gets (9 % 3,
				// 10 % 3), which is {0, 1}.
				monsterPaths[l][k] = (l + k) % monsterKinds.length;
			}
			// Level 10 gives reward 120, base 500, gold 600 and exp 1000. Level 0 needs the same
			// 100 exp as level 1.
			totalReward[l] = 20 + 10 * l;
			baseTotal[l] = 100 + 40 * l;
			goldRewards[l] = 100 + 50 * l;
			expToLevel[l] = 100 * Math.max(1, l);
		}
	}
}
