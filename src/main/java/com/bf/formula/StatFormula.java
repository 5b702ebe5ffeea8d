/*
 * Holds game stat formulas: static gains for health, shield, energy and experience from chain
 * length and level, plus a per-hero stat table used for critical damage. refreshStats fills the
 * table, four heroes by six stats, from hero levels, entry values and skill levels in LevelState
 * and from the FormulaTable constants. critDamage reads each hero's critical chance from column 5,
 * so it relies on refreshStats having run.
 */
package com.bf.formula;

import com.jalnotia.bftool.AppUtil;
import com.bf.formula.route.table.FormulaTable;

public final class StatFormula {
	public int[][] stats;
	public StatFormula() {
		this.stats = new int[4][6];
	}
	
	public static final StatFormula instance = new StatFormula();
	
	public static int enemyAttack(int i){
		// Level 1 gives 30 and each further level adds 20, so level 3 gives 70.
		return 30 + (i - 1) * 20;
	}

	public static int levelFactor(int i){
		return 10 + (i - 1) * 15;
	}
	
	/**
	 * Below chain 7 the gain grows with the log of chain minus 1: chain 2 gives 0, and chain 5
	 * with maxHp 10 gives (int)(ln 4 * 3) = 4.
	 */
	public static int hpGain(int chain, int maxHp){
		// From 7 up this is integer math, truncated: chain 9, maxHp 10 gives 810/90 = 9.
		return (chain < 7 ? (int) (Math.log(chain - 1) * 0.3 * maxHp)  : (chain * chain * maxHp / 90));
	}
	
	public static int defendedDamage(int i, int j){
		// Negative results are clamped to 0.
		int v = (int) ((i - i * j / i) * 0.5f);
		if (v < 0) return 0;
		return v;
	}

	public static int shieldGain(int chain, int maxShield, int hero){
		float gain;
		if (chain < 7) {
			gain = (float) (Math.log(chain - 1) * 0.3 * maxShield);
		} else {
			// Integer division happens before the float conversion, so chain 9, maxShield 10 gives
			// 9, not 9.0 plus a fraction.
			gain = chain * chain * maxShield / 90;
		}
		switch (hero) {
			case 0:
				
				int[][] grid = LevelState.instance.getSkillLevels();
				if (grid[hero][2] > 0){
					// Hero 0 with skill column 2 at level 2 gets 12% more, so a gain of 100
					// becomes 112.
					gain += grid[hero][2] * gain * 0.06f;
				}
				
				break;
		}
		return (int) gain;
	}

	public static int energyGain(int level, int chain, int hero) {
		// Level 5 with chain 4 gives 30; a chain of 2 gives 0.
		float result = (level + 10) * (chain - 2);
		switch (hero) {
			case 1:
				
				int[][] grid = LevelState.instance.getSkillLevels();
				if (grid[hero][2] > 0){
					result += grid[hero][2] * result * 0.06f;
				}
				
				break;
		}
		return (int) result;
	}
	
	public static int expGain(int level, int enemyLevel, int exp){
		// A lead of 3 levels or more cuts the exp to 30%: exp 50 gives 15.
		if (level - enemyLevel >= 3) return (int) (0.3f * exp);
		return exp;
	}
	
	public final int critDamage(int attack, int chain, int hero) {
		// Attack 2 gives 12 at chain 3 and 12 * 2.6 = 31.2 at chain 5.
		float result = attack * 6 * ((chain - 3) * 0.8f + 1.0f);
		switch (hero) {
		case 2:
			
			int[][] grid = LevelState.instance.getSkillLevels();
			if (grid[hero][2] > 0){
				// Hero 2 gains 5% per level of skill column 2.
				result += grid[hero][2] * result * 0.05f;
			}
			
			break;
		}
		int chance = stats[hero][5]; // percentage of critical
		if (AppUtil.random(100) < chance) {
			result = result * 2;
		}
		return (int) result;
	}
	
	public final void refreshStats() {
		int[][] levels = LevelState.instance.getHeroStats();
		int[][][] levelStats = LevelState.instance.getEntries();
		int[][] skillState = LevelState.instance.getSkillLevels();
		for (int i = 0; i < stats.length; i++){
			// Each stat is base, plus growth per level above 1, plus a bonus, plus a scale times
			// an entry value. Shield and hp both read entry 1, and energy and crit both read entry
			// 3.
			stats[i][0] = FormulaTable.attackBase[i] + FormulaTable.attackGrowth[i] * (levels[i][0] - 1) + FormulaTable.attackBonus[i] + FormulaTable.attackScale[i] * levelStats[i][2][0];
			stats[i][1] = FormulaTable.defenceBase[i] + FormulaTable.defenceGrowth[i] * (levels[i][0] - 1) + FormulaTable.defenceBonus[i] + FormulaTable.defenceScale[i] * levelStats[i][0][0];
			stats[i][2] = FormulaTable.shieldBase[i] + FormulaTable.shieldGrowth[i] * (levels[i][0] - 1) + FormulaTable.shieldBonus[i] + FormulaTable.shieldScale[i] * levelStats[i][1][0];
			stats[i][3] = FormulaTable.hpBase[i] + FormulaTable.hpGrowth[i] * (levels[i][0] - 1) + FormulaTable.hpBonus[i] + FormulaTable.hpScale[i] * levelStats[i][1][0];
			stats[i][4] = FormulaTable.energyBase[i] + FormulaTable.energyGrowth[i] * (levels[i][0] - 1) + FormulaTable.energyBonus[i] + FormulaTable.energyScale[i] * levelStats[i][3][0];
			stats[i][5] = (int) (FormulaTable.critBase[i] + FormulaTable.critGrowth[i] * (levels[i][0] - 1) + FormulaTable.critBonus[i] + FormulaTable.critScale[i] * levelStats[i][3][0]);
			// Critical chance is capped at 100 percent.
			if (stats[i][5] > 100) {
				stats[i][5] = 100;
			}			
			switch (i){
			case 0:
				if (skillState[i][0] > 0){
					// The compound assignment truncates the float product: shield 105 at skill
					// level 1 gains 5.25 and becomes 110.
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
					// This skill adds only 1% per level, so an attack below 100 at level 1 gains
					// nothing after truncation: 50 stays 50.
					stats[i][0] += stats[i][0] * skillState[i][0] * 0.01f;
				}
				break;
			}
		}
	}
}
