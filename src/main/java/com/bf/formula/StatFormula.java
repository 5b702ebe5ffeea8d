package com.bf.formula;

import com.jalnotia.bftool.AppUtil;
import com.bf.formula.route.table.FormulaTable;

/**
 * Holds one row of six derived stats per index 0..3, filled by refreshStats; column 5 is capped at
 * 100 because critDamage reads it as a percent chance.
 */
public final class StatFormula {
	public int[][] stats;
	public StatFormula() {
		this.stats = new int[4][6];
	}
	
	public static final StatFormula instance = new StatFormula();
	
	public static int baseHp(int i){
		// Grows by 20 per level above 1: i=1 gives 30, i=5 gives 110.
		return 30 + (i - 1) * 20;
	}

	public static int levelFactor(int i){
		// Grows by 15 per level above 1: i=1 gives 10, i=3 gives 40.
		return 10 + (i - 1) * 15;
	}
	
	public static int mpGain(int i, int j){
		// From 7 up this is integer math, truncated: i=9, j=10 gives 810/90 = 9.
		return (i < 7 ? (int) (Math.log(i - 1) * 0.3 * j)  : (i * i * j / 90));
	}
	
	public static int defendedDamage(int i, int j){
		// Works out to half of i minus j, floored at zero: i=100, j=40 gives 30, and any j above i
		// gives 0.
		int v = (int) ((i - i * j / i) * 0.5f);
		if (v < 0) return 0;
		return v;
	}

	public static int hpGain(int level, int baseAtk, int skill){
		float baseDmg;
		if (level < 7) {
			baseDmg = (float) (Math.log(level - 1) * 0.3 * baseAtk);
		} else {
			// Integer division happens before the float conversion, so level 9, baseAtk 10 gives
			// 9, not 9.0 plus a fraction.
			baseDmg = level * level * baseAtk / 90;
		}
		switch (skill) {
			case 0:
				
				int[][] grid = LevelState.instance.getGrid();
				if (grid[skill][2] > 0){
					// Adds 6% per point: base 9 with grid value 2 gives 9 + 1.08, truncated to 10.
					baseDmg += grid[skill][2] * baseDmg * 0.06f;
				}
				
				break;
		}
		return (int) baseDmg;
	}

	public static int powerGain(int level, int count, int kind) {
		// Level 5 with count 4 gives 30; a count of 2 gives 0.
		float result = (level + 10) * (count - 2);
		switch (kind) {
			case 1:
				
				int[][] grid = LevelState.instance.getGrid();
				if (grid[kind][2] > 0){
					result += grid[kind][2] * result * 0.06f;
				}
				
				break;
		}
		return (int) result;
	}
	
	public static int expGain(int attack, int armor, int dmg){
		// A lead of 3 or more cuts damage to 30%: dmg 50 gives 15.
		if (attack - armor >= 3) return (int) (0.3f * dmg);
		return dmg;
	}
	
	public final int critDamage(int level, int combo, int skill) {
		// Level 2 gives 12 at combo 3 and 12 * 2.6 = 31.2 at combo 5.
		float result = level * 6 * ((combo - 3) * 0.8f + 1.0f);
		switch (skill) {
		case 2:
			
			int[][] grid = LevelState.instance.getGrid();
			if (grid[skill][2] > 0){
				result += grid[skill][2] * result * 0.05f;
			}
			
			break;
		}
		int chance = stats[skill][5]; // percentage of critical
		if (AppUtil.random(100) < chance) {
			result = result * 2;
		}
		return (int) result;
	}
	
	public final void refreshStats() {
		int[][] levels = LevelState.instance.getLayout();
		int[][][] levelStats = LevelState.instance.getEntries();
		int[][] skillState = LevelState.instance.getGrid();
		// Each column is base + growth * (level - 1) + bonus + scale * entry, so level 1 adds no
		// growth; the per-row bonuses below scale the finished value.
		for (int i = 0; i < stats.length; i++){
			stats[i][0] = FormulaTable.instance.hpBase[i] + FormulaTable.instance.hpGrowth[i] * (levels[i][0] - 1) + FormulaTable.instance.hpBonus[i] + FormulaTable.instance.hpScale[i] * levelStats[i][2][0];
			stats[i][1] = FormulaTable.instance.atkBase[i] + FormulaTable.instance.atkGrowth[i] * (levels[i][0] - 1) + FormulaTable.instance.atkBonus[i] + FormulaTable.instance.atkScale[i] * levelStats[i][0][0];
			stats[i][2] = FormulaTable.instance.defBase[i] + FormulaTable.instance.defGrowth[i] * (levels[i][0] - 1) + FormulaTable.instance.defBonus[i] + FormulaTable.instance.defScale[i] * levelStats[i][1][0];
			stats[i][3] = FormulaTable.instance.spdBase[i] + FormulaTable.instance.spdGrowth[i] * (levels[i][0] - 1) + FormulaTable.instance.spdBonus[i] + FormulaTable.instance.spdScale[i] * levelStats[i][1][0];
			stats[i][4] = FormulaTable.instance.critBase[i] + FormulaTable.instance.critGrowth[i] * (levels[i][0] - 1) + FormulaTable.instance.critBonus[i] + FormulaTable.instance.critScale[i] * levelStats[i][3][0];
			stats[i][5] = (int) (FormulaTable.instance.luckBase[i] + FormulaTable.instance.luckGrowth[i] * (levels[i][0] - 1) + FormulaTable.instance.luckBonus[i] + FormulaTable.instance.luckScale[i] * levelStats[i][3][0]);
			// The cap comes before the bonuses, which never touch column 5.
			if (stats[i][5] > 100) {
				stats[i][5] = 100;
			}			
			switch (i){
			case 0:
				if (skillState[i][0] > 0){
					// 5% per point; the float sum is truncated back to int.
					stats[i][2] += stats[i][2] * skillState[i][0] * 0.05f;
				}
				if (skillState[i][3] > 0){
					stats[i][1] += stats[i][1] * skillState[i][3] * 0.05f;
				}
				break;
			case 1:
				if (skillState[i][0] > 0){
					stats[i][4] += stats[i][4] * skillState[i][0] * 0.05f;
				}
				break;
			case 2:
				if (skillState[i][0] > 0){
					stats[i][0] += stats[i][0] * skillState[i][0] * 0.01f;
				}
				break;
			}
		}
	}
}
