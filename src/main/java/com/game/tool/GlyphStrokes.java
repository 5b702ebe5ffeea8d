/*
 * Builds every walk path once, when the class loads, from LevelData.nodeLayouts and
 * LevelData.anchorPoints, so both must be ready first. The static block picks each node's start
 * point, and line turns the start and end points into evenly spaced integer points.
 */
package com.game.tool;

/**
 * Walk paths into every map node: [layer][row][column][point]{x, y}, the same row and column counts
 * as LevelData.nodeLayouts. Each path is a straight line of points about 13 px apart, from the
 * node's parent (the layer's anchor point for the root) to the node itself.
 */
public final class GlyphStrokes {
	public static final int[][][][][] walkPaths = new int[LevelData.nodeLayouts.length][][][][];

	static {
		for (int layer = 0; layer < LevelData.nodeLayouts.length; layer++) {
			int[][][] rows = LevelData.nodeLayouts[layer];
			walkPaths[layer] = new int[rows.length][][][];
			for (int row = 0; row < rows.length; row++) {
				walkPaths[layer][row] = new int[rows[row].length][][];
				for (int column = 0; column < rows[row].length; column++) {
					int[] from = LevelData.anchorPoints[layer];
					// Within a row the parent is the node to its left. Column 0 of row 0 starts at
					// the layer's anchor.
					if (column > 0) {
						from = rows[row][column - 1];
					} else if (row > 0) {
						// The parent is the branch entry ([3] == -1, [4] == row) or the 11/12 portal
						// entry whose subnode sits at (row, 0), the same rule MapNode builds by.
						for (int[][] path : rows) {
							for (int[] e : path) {
								if ((e.length > 4 && e[3] == -1 && e[4] == row)
										|| ((e[2] == 11 || e[2] == 12) && e.length > 4 && e[3] == row && e[4] == 0)) {
									// There is no break, so when several entries match, the last
									// one in row order wins. When none match, the anchor stays the
									// start point.
									from = e;
								}
							}
						}
					}
					walkPaths[layer][row][column] = line(from[0], from[1], rows[row][column][0], rows[row][column][1]);
				}
			}
		}
	}

	private static int[][] line(int x0, int y0, int x1, int y1) {
		// The step count is about distance / 13, with at least one step. A 130 px line gives 10
		// steps and 11 points, and a zero-length line gives two equal points.
		int n = Math.max(1, (int) Math.round(Math.hypot(x1 - x0, y1 - y0) / 13));
		int[][] points = new int[n + 1][2];
		for (int i = 0; i <= n; i++) {
			// Integer division truncates, so middle points can be a pixel short, but i = n always
			// lands exactly on the end point.
			points[i][0] = x0 + (x1 - x0) * i / n;
			points[i][1] = y0 + (y1 - y0) * i / n;
		}
		return points;
	}
}
