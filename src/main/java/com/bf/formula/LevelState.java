/*
 * Holds the player's progress arrays and a route description for each layer. It advances or resets
 * MapNode tiles on the current route, and turns the whole state into one delimited string and
 * back. advanceTile() and resetTile() switch on a node's type to update its params, call reset()
 * on the node and recurse into its children, so one change can ripple through a tile tree. After a
 * tile change the route's text is stored in cellDescs under that layer. serialize() and parse()
 * pair with GameSave, which stores the string and feeds it back on load.
 */
package com.bf.formula;

import com.jalnotia.bftool.AppUtil;
import com.bf.route.RouteFinder;
import com.bf.hint.MapNode;
import com.game.tool.LevelData;
import com.game.tool.LevelData2;
import com.game.tool.ShareCtrl;

import java.util.ArrayList;

public final class LevelState {

	private int[][] layout = new int[4][7];
	/**
	 * Each layer has four two-value entries, and serialize() writes each pair as "xAyA".
	 */
	private int[][][] entries = new int[4][4][2];
	private int gold;
	private int[][] grid = new int[4][9];
	private int stepCount;
	public int[][] tileStates = new int[14][2];	
	public int[] cellCounts = new int[11];
	/**
	 * Route text for each layer, read by selectCell() and rewritten after each tile change. A
	 * value counts as present only if it contains "A" after its first character.
	 */
	private String[] cellDescs = new String[14];
	private int[][] backup = new int[14][2];
	public static LevelState instance = new LevelState();

	/**
	 * Puts -1 in the first slot of every tileStates row.
	 */
	public LevelState() {
		for (int i = 0; i < tileStates.length; i++) {
			tileStates[i][0] = -1;
		}
	}

	/**
	 * Moves a tile forward one stage. params[0] rises toward a cap of 3, and params[1] steps
	 * through 2, 3 and 4, then wraps back to 2 with fresh params[2..4]. For example, params[1] of
	 * 4 becomes 5, which is over 4, so it falls back to 2 and new values are drawn. Types 9 and 6
	 * act on a linked node and return early if already at 3, which skips the shared node reset
	 * below.
	 */
	private void advanceTile(final MapNode node) {
		int[] p = node.params;
		switch (node.type) {
		case 5: {
			
			p[0] = (p[0] + 1);
			if (p[0] > 3) {
				p[0] = 3;
			}
			p[1] = (p[1] + 1);
			if (p[1] > 4) {
				p[1] = 2;
				// Type 5 draws with offset 8, type 4 with offset 4, and types 1 and 7 with no
				// offset. p[3] and p[4] follow as successive wrapped indices.
				p[2] = AppUtil.random(4) + 8;
				p[3] = wrapIndex(p[2] + 1);
				p[4] = wrapIndex(p[3] + 1);
			}
			break;
		}
		case 4: {
			p[0] = 3;
			switch (p[1]) {
			// A stage of 0 jumps to 2 before the common increment below, so it lands on 3.
			case 0:				
				p[1] = 2;
				
				break;
			default:
				break;
			}
			p[1] = (p[1] + 1);
			if (p[1] > 4) {
				p[1] = 2;
				p[2] = AppUtil.random(4) + 4;
				p[3] = wrapIndex(p[2] + 1);
				p[4] = wrapIndex(p[3] + 1);
			}
			break;
		}
		case 1:
		case 7: {
			p[0] = (p[0] + 1);
			if (p[0] > 3) {
				p[0] = 3;
			}
			switch (p[1]) {
			case 0:
				p[1] = 2;
				
				break;
			default:
				switch (node.type) {
				case 7: {
					// A type 7 tile on layer 1 or 2 fills layout row 2 or 3, but only while that
					// row's first value is 0. Stats are refreshed first so the copied values are
					// current, using the same column mapping as syncCounts().
					switch (node.layer) {
					case 1:
						switch (layout[2][0]) {
						case 0:
							layout[2][0] = 5;
							layout[2][4] = layout[2][0];
							StatFormula.instance.refreshStats();
							layout[2][1] = StatFormula.instance.stats[2][3];
							layout[2][2] = StatFormula.instance.stats[2][4];
							layout[2][3] = StatFormula.instance.stats[2][2];
							break;
						}
						break;
					case 2:
						switch (layout[3][0]) {
						case 0:
							layout[3][0] = 8;
							layout[3][4] = layout[3][0];
							StatFormula.instance.refreshStats();
							layout[3][1] = StatFormula.instance.stats[3][3];
							layout[3][2] = StatFormula.instance.stats[3][4];
							layout[3][3] = StatFormula.instance.stats[3][2];
							break;
						}
						break;
					}
					break;
				}
				}
				break;
			}
			p[1] = (p[1] + 1);
			if (p[1] > 4) {
				p[1] = 2;
				p[2] = AppUtil.random(4);
				p[3] = wrapIndex(p[2] + 1);
				p[4] = wrapIndex(p[3] + 1);
			}
			break;
		}
		case 9: {
			switch (p[0]) {
			case 3:
				// Already at stage 3, so the method returns at once and neither this node nor its
				// children are reset again.
				return;
			default:
				p[0] = 3;
				// The target node's position comes from entries 3 and 4 of this tile's nodeLayouts
				// record. A null lookup is skipped.
				MapNode m = LevelData2.route.nodeAt(
						LevelData.nodeLayouts[node.layer][node.row][node.column][3],
						LevelData.nodeLayouts[node.layer][node.row][node.column][4]);
				if (m != null) {
					// The linked node is opened only once: its params[1] goes from 0 to 1, and if
					// its params[0] is 1 its children are reset as well.
					switch (m.params[1]) {
					case 0:
						m.params[1] = 1;
						switch (m.params[0]) {
						case 1:
							ArrayList<MapNode> sons = m.children;
							if (sons != null && sons.size() > 0) {
								for (MapNode son : sons) {
									resetTile(son);
								}
							}
							break;
						}
						m.reset();
						break;
					}
				}
				break;
			}
			break;
		}
		case 6: {
			switch (p[0]) {
			case 3:
				return;
			default:
				p[0] = 3;
				MapNode m = LevelData2.route.nodeAt(
						LevelData.nodeLayouts[node.layer][node.row][node.column][3],
						LevelData.nodeLayouts[node.layer][node.row][node.column][4]);
				if (m != null) {
					// Rerolls the linked node's params[2..4] with offset 8, then resets it.
					m.params[2] = AppUtil.random(4) + 8;
					m.params[3] = wrapIndex(m.params[2] + 1);
					m.params[4] = wrapIndex(m.params[3] + 1);
					m.reset();
				}
				break;
			}
			break;
		}
		case 3:
		case 10:
		case 2:
		case 8:
		case 14 : {
			p[0] = 3;
			break;
		}
		default:
			p[0] = 3;
			break;
		}
		node.params = p;
		// After the type step the node is reset, and only children whose params[0] is still -1 are
		// reset, so children already touched keep their state.
		node.reset();
		ArrayList<MapNode> sons = node.children;
		if (sons != null && sons.size() > 0) {
			for (MapNode son : sons) {
				if (son.params[0] == -1) {
					resetTile(son);
				}

			}
		} else {
			// A type 13 tile with no children prepares route text for the next layer when its
			// layer is below 7, and counts that in stepCount.
			switch (node.type) {
			case 13:
				// Unlock the next layer with a default description if it has none yet.
				if (node.layer < 7) {
					int layer = node.layer + 1;
					if (cellDescs[layer] == null
							|| cellDescs[layer].indexOf("A") <= 0) {
						// Example: a draw of 3 gives "0,0,3,4,1,A", since wrapIndex(4) is 4 and
						// wrapIndex(5) is 1.
						StringBuilder tp = new StringBuilder();
						tp.append(0 + ",");
						tp.append(0 + ",");
						int rn = AppUtil.random(4);
						tp.append(rn + ",");
						tp.append(wrapIndex(rn + 1) + ",");
						tp.append(wrapIndex(rn + 2) + ",");
						tp.append("A");
						cellDescs[layer] = new RouteFinder(layer, tp).toString();
						stepCount++;
					}
				}
				break;
			}
		}
		// Stores the current route text under the tile's own layer, whichever branch ran.
		this.cellDescs[node.layer] = LevelData2.route.toString();
	}


	/**
	 * Puts a tile back to its starting stage and rerolls params[2..4] for types 1, 4 and 7, and
	 * for type 5 unless its params[2] is 0. Types 11, 12 and 13 are set to 1 and then passed to
	 * advanceTile(), so the two methods can call each other through a node's children.
	 */
	private void resetTile(final MapNode node) {
		int[] p = node.params;
		switch (node.type) {
		case 5: {
			p[0] = 0;
			switch (p[2]) {
			case 0:
				
				break;
			default:
				p[2] = AppUtil.random(4) + 8;
				p[3] = wrapIndex(p[2] + 1);
				p[4] = wrapIndex(p[3] + 1);
				break;
			}
			node.params = p;
			node.reset();
			return;
		}
		case 4: {
			p[0] = 3;
			p[2] = AppUtil.random(4) + 4;
			p[3] = wrapIndex(p[2] + 1);
			p[4] = wrapIndex(p[3] + 1);
			break;
		}
		case 1:
		case 7: {
			p[0] = 0;
			p[2] = AppUtil.random(4);
			p[3] = wrapIndex(p[2] + 1);
			p[4] = wrapIndex(p[3] + 1);
			break;
		}
		case 9:
		case 6:
		case 3:
		case 10:
		case 14:
		case 2: {
			p[0] = 1;
			break;
		}
		// Type 8 resets its children only when its params[1] is 1. Both paths return right after
		// resetting the node.
		case 8: {
			p[0] = 1;
			switch (p[1]) {
			case 1:
				ArrayList<MapNode> sons = node.children;
				if (sons != null && sons.size() > 0) {
					for (MapNode son : sons) {
						resetTile(son);
					}
				}
				node.params = p;
				node.reset();
				return;
			default:
				node.params = p;
				node.reset();
				return;
			}
		}
		case 11:
		case 13:
		case 12: {
			p[0] = 1;
			advanceTile(node);
			break;
		}
		default:
			p[0] = 1;
			break;
		}
		node.params = p;
		node.reset();
	}

	public static void saveGame() {
		GameSave.instance.save();
	}

	/**
	 * Makes this layer's route the current LevelData2.route. It is built from the stored text, or
	 * from the default "0,0,0,1,2,A" when none is stored.
	 */
	public void selectCell(final int layer) {
		StringBuilder s = new StringBuilder();
		String cellC = cellDescs[layer];
		if (cellC == null || cellC.indexOf("A") <= 0) {
			s.append(0 + ",");
			s.append(0 + ",");
			s.append(0 + ",");
			s.append(1 + ",");
			s.append(2 + ",");
			s.append("A");
		} else {
			s.append(cellC);
		}
		LevelData2.route =new RouteFinder(layer, s);
	}


	/**
	 * Sets types 1, 4, 5 and 7 to stage 2, resets the node, stores the route text for its layer
	 * and saves at once.
	 */
	public void updateTile(final MapNode node) {
		int[] p = node.params;
		switch (node.type) {
		case 4:
		case 5:
		case 7:
		case 1:
			p[1] = 2;
			break;
		default:
			break;
		}
		node.params = p;
		node.reset();
		cellDescs[node.layer] = LevelData2.route.toString();
		saveGame();
	}


	/**
	 * Subtracts 4 once from any value above 4, so 5 becomes 1 and 4 stays 4.
	 */
	private static int wrapIndex(final int idx) {
		return idx > 4 ? idx - 4 : idx;
	}


	/**
	 * Reads back the string from serialize(): layout, entries, stepCount, cellDescs, gold,
	 * cellCounts and grid, in that order. Null or text of six characters or fewer resets the state
	 * and saves. Six or fewer sections leave the fields as they are and save them. Stats are
	 * refreshed in every case.
	 */
	public void parse(String serState) {
		if(serState!=null&&serState.length()>6){
			
			// split() drops trailing empty strings, so the closing "=" written by serialize() adds
			// no section.
			String[] p = serState.split("=");
			if (p.length > 5) {
				String s = p[0];
				layout = new int[4][7];
				if (s != null && !s.equals("")) {
					String[] layer = s.split(";");
					for (int i = 0; i < layer.length; i++) {
						String[] ds = layer[i].split(",");
						for (int j = 0; j < ds.length; j++) {
							layout[i][j] = Integer.parseInt(ds[j]);
						}
					}
				}
				s = p[1];
				entries = new int[4][4][2];
				if (s != null && !s.equals("")) {
					String[] layer = s.split(";");
					for (int i = 0; i < layer.length; i++) {
						String[] ds = layer[i].split(",");
						for (int j = 0; j < ds.length; j++) {
							// Each pair was written as "xAyA", so splitting on "A" drops the
							// trailing empty part and leaves [x, y].
							String[] bs = ds[j].split("A");
							for (int k = 0; k < bs.length; k++) {
								entries[i][j][k] = Integer.parseInt(bs[k]);
							}
						}
					}
				}
				s = p[2];
				stepCount = Integer.parseInt(s);
	
				s = p[3];
				// A missing description was written as the text "null", which has no "A" and so
				// still counts as missing in selectCell().
				cellDescs = s.split("M");
	
				s = p[4];
				gold = Integer.parseInt(s);
	
				s = p[5];
				// cellCounts keeps its old values past the last parsed entry. layout, entries and
				// grid, by contrast, are replaced by fresh arrays first.
				if (s != null && !s.equals("")) {
					String[] layer = s.split(";");
					for (int i = 0; i < layer.length; i++) {
						cellCounts[i] = Integer.parseInt(layer[i]);
					}
				}
				s = p[6];
				grid = new int[4][9];
				if (s != null && !s.equals("")) {
					String[] layer = s.split(";");
					for (int i = 0; i < layer.length; i++) {
						String[] ds = layer[i].split(",");
						for (int j = 0; j < ds.length; j++) {
							grid[i][j] = Integer.parseInt(ds[j]);
						}
					}
				}
			}else{
				GameSave.instance.save();
			}
		}else{
			reset();
			GameSave.instance.save();
		}
		StatFormula.instance.refreshStats();
	}


	public void setSkillLevels(final int[][] g) {
		// Stores the caller's array itself, so later changes the caller makes show up in the
		// state.
		this.grid = g;
	}


	public void setEntries(final int[][][] i) {
		// clone() copies only the outer array, so the inner arrays stay shared with the caller.
		this.entries = i.clone();
	}

	public int[] getCellCounts() {
		// Returns the live array, not a copy.
		return cellCounts;
	}


	public void refresh() {
		// Advances LevelData2.primaryImages one stage and saves.
		advanceTile(LevelData2.primaryImages);
		saveGame();
	}


	public void setGold(final int m) {
		this.gold = m;
	}


	public void saveHeroStats(final int[][] l) {
		// As with setEntries(), only the outer array is copied.
		this.layout = l.clone();
	}

	/**
	 * Starts a new game. stepCount becomes 0, layout rows 0 and 1 start with 1, and entries are
	 * zeroed. gold, cellCounts and cellDescs keep their values. The closing save needs
	 * GameSave.load() to have opened the database.
	 */
	public void reset() {
		stepCount = 0;
		layout = new int[4][7];
		layout[0][0] = 1;
		layout[1][0] = 1;
		entries = new int[4][4][2];
		for (int i = 0; i < entries.length; i++) {

			for (int j = 0; j < entries[i].length; j++) {
				entries[i][j][0] = 0;
				entries[i][j][1] = 0;
			}
		}

		// Every grid column after the first becomes -1. Column 0 keeps its earlier value in rows 2
		// and 3, and the lines below set columns 0 and 1 of rows 0 and 1 to 1.
		for (int i = 0; i < this.grid.length; i++) {
			for (int j = 0; j < this.grid[i].length; j++) {
				if (j > 0) {
					this.grid[i][j] = -1;
				}
			}
		}
		this.grid[0][0] = 1;
		this.grid[0][1] = 1;
		this.grid[1][0] = 1;
		this.grid[1][1] = 1;
		saveGame();
	}

	public int[][] getSkillLevels() {
		return grid;
	}


	public void syncCounts() {
		for (int i = 0; i < layout.length; i++) {
			// Stats column 3 goes to layout column 1, column 4 to column 2, and column 2 to column
			// 3, in every row.
			layout[i][1] = StatFormula.instance.stats[i][3];
			layout[i][2] = StatFormula.instance.stats[i][4];
			layout[i][3] = StatFormula.instance.stats[i][2];
		}
	}

	// Sections are separated by "=", in the order read back by parse().
	public String serialize() {
		// A layout row comes out as, for example, "1,0,0,0,0,0,0,;", with a comma after each
		// value.
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < layout.length; i++) {
			for (int j = 0; j < layout[i].length; j++) {
				s.append(layout[i][j] + ",");
			}
			s.append(";");
		}
		s.append("=");
		for (int i = 0; i < entries.length; i++) {
			for (int j = 0; j < entries[i].length; j++) {
				for (int k = 0; k < entries[i][j].length; k++) {
					s.append(entries[i][j][k] + "A");
				}
				s.append(",");
			}
			s.append(";");
		}
		s.append("=");
		s.append(stepCount);
		s.append("=");
		for (int i = 0; i < cellDescs.length; i++) {
			// A null description appends the text "null".
			s.append(cellDescs[i]);
			s.append("M");
		}
		s.append("=");
		s.append(gold);
		s.append("=");
		for (int i = 0; i < cellCounts.length; i++) {
			s.append(cellCounts[i]);
			s.append(";");
		}
		s.append("=");
		for (int i = 0; i < grid.length; i++) {
			for (int j = 0; j < grid[i].length; j++) {
				s.append(grid[i][j] + ",");
			}
			s.append(";");
		}
		s.append("=");
		return s.toString();
	}

	public int[][] getHeroStats() {
		return ShareCtrl.INSTANCE.copy2D(layout);
	}

	public int[][][] getEntries() {
		return ShareCtrl.INSTANCE.copy3D(entries);
	}

	public int getStepCount() {
		return stepCount;
	}

	public int getGold() {
		return gold;
	}

	public int[][] getBackup() {
		return ShareCtrl.INSTANCE.copy2D(backup);
	}
}
