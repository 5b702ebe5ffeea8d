/*
 * Holds the game's level data as public static fields: fixed number tables plus mutable values and
 * object references. The class is final and has no methods, so all reads and writes go straight to
 * these fields from other code. The tables cover eight per-stage entries, four-entry portrait and
 * frame lists, three linked dialog tables, and per-stage groups of four-int rows. Fields marked
 * final fix only the array reference, so their elements can still be changed by any code.
 */
package com.game.tool;

import com.jalnotia.bftool.ui.UiAtlas;
import com.bf.board.EventTimer;
import com.bf.board.Monster;
import com.bf.hint.MapNode;
import com.bf.route.RouteFinder;

public final class LevelData2 {
    /**
     * Eight entries, one per outer entry of hitboxes, so a stage index from 0 to 7 is valid in
     * both tables.
     */
    public static final int[] stageDelays = new int[]{6, 7, 7, 9, 9, 8, 9, 9};

    /**
     * Four rows of three ints; the third column, 205 to 208, repeats the first four entries of
     * resourceIds.
     */
    public static final int[][] portraits = new int[][]{{55, 567, 205},
    {179, 566, 206},
    {75, 596, 207},
    {125, 572, 208}};
    /**
     * Each frame table below has four entries, matching the four rows of portraits, so an index
     * from 0 to 3 is valid in all of them.
     */
    public static final int[] idleFrames = new int[]{91, 92, 93, 94};
    public static final int[] hurtFrames = new int[]{232, 233, 234, 235};
    public static final int[] walkFrames = new int[]{95, 96, 97, 98};
    public static final int[] attackFrames = new int[]{221, 222, 223, 224};
    public static final int[] jumpFrames = new int[]{157, 54, 158, 159};
    public static final int[] deathFrames = new int[]{71, 72, 164, 165};
    /**
     * Not final and of length 2; both elements start at 0 until code stores values in them, and
     * the whole array can also be replaced.
     */
    public static int[] actionFrames = new int[2];
    /**
     * Nine ids: the four third-column ids from portraits, 205 to 208, followed by five more.
     */
    public static final int[] resourceIds = new int[]{205, 206, 207, 208, 237, 241, 244, 245, 246};

    /**
     * Ten rows of four ints. Row 0 holds only -1; in every other row the second value is 0 and the
     * fourth is 0 or 1. Since dialogSpeakers values reach at most 8, row 9 is never named by a
     * speaker value.
     */
    public static final int[][] dialogTriggers = new int[][]{{-1, -1, -1, -1}, {1, 0, 1, 0}, {1, 0, 1, 1}, {2, 0, 2, 0}, {2, 0, 2, 1},
    {3, 0, 10, 1}, {4, 0, 7, 0}, {5, 0, 7, 0}, {6, 0, 7, 0}, {7, 0, 7, 0}};
    /**
     * Row i has the same length as row i of dialogSpeakers (2, 2, 4, 3, 4, 4, 3, 1, 1, 1). Edit the
     * two tables together.
     */
    public static final int[][] dialogSides = new int[][]{{0, 2}, {0, 2}, {0, 0, 0, 2}, {2, 0, 2}, {2, 0, 2, 0},
    {0, 2, 0, 2}, {2, 0, 2}, {2}, {2}, {2}};
    /**
     * Values run from 0 to 8, which stays inside the ten rows of dialogTriggers.
     */
    public static final int[][] dialogSpeakers = new int[][]{{1, 0}, {0, 2}, {1, 0, 1, 2}, {3, 0, 3}, {3, 1, 3, 2},
    {1, 0, 3, 2}, {4, 1, 4}, {6}, {7}, {8}};
    /**
     * Indexed as [stage][group][row][value]: eight stages, each with two or three groups of 2 to
     * 11 rows of four ints. In several stages a later group repeats the leading rows of group 0;
     * for example, stage 0's two groups share their first five rows and differ from row 5 on.
     * Group lengths differ (7 and 7 in stage 0, 8 and 3 in stage 1), so a loop must take each
     * group's own length rather than a fixed count.
     */
    public static final int[][][][] hitboxes = new int[][][][]{
        {
            {
                {64, 600, 85, 71},
                {138, 484, 85, 71},
                {191, 377, 85, 71},
                {105, 275, 85, 71},
                {211, 196, 85, 71},
                {233, 109, 85, 71},
                {126, 48, 57, 64}
            },
            {
                {64, 600, 85, 71},
                {138, 484, 85, 71},
                {191, 377, 85, 71},
                {105, 275, 85, 71},
                {211, 196, 85, 71},
                {308, 303, 85, 71},
                {330, 448, 100, 64}
            }
        },
        {
            {
                {271, 600, 85, 71},
                {130, 489, 85, 71},
                {233, 459, 60, 60},
                {314, 403, 85, 71},
                {262, 332, 85, 71},
                {120, 305, 85, 71},
                {110, 190, 605, 65},
                {108, 90, 57, 64}
            },
            {
                {271, 600, 85, 71},
                {130, 489, 85, 71},
                {107, 646, 55, 51}
            }
        },
        {
            {
                {282, 626, 85, 71},
                {116, 565, 57, 60},
                {194, 455, 85, 71},
                {109, 365, 85, 71},
                {194, 240, 85, 71},
                {248, 143, 65, 65},
                {381, 140, 60, 65}
            },
            {
                {282, 626, 85, 71},
                {116, 565, 57, 60},
                {194, 455, 85, 71},
                {109, 365, 85, 71},
                {280, 329, 85, 71},
                {338, 478, 53, 69}
            },
            {
                {101, 21, 53, 70},
                {16, 128, 74, 112}
            }
        },
        {
            {
                {122, 648, 85, 71},
                {191, 569, 85, 71},
                {60, 534, 85, 71},
                {111, 431, 54, 64},
                {178, 376, 56, 59},
                {37, 324, 85, 71},
                {144, 288, 85, 71},
                {243, 217, 85, 71},
                {154, 164, 63, 102},
                {17, 161, 85, 71},
                {110, 74, 57, 64}
            },
            {
                {242, 445, 54, 64},
                {328, 413, 85, 71},
                {298, 549, 114, 107}
            }
        },
        {
            {
                {151, 564, 85, 71},
                {99, 525, 45, 46},
                {151, 434, 85, 71},
                {249, 365, 53, 70},
                {123, 301, 85, 71},
                {259, 255, 85, 71},
                {156, 200, 85, 71},
                {206, 108, 85, 85},
                {97, 75, 60, 65}
            },
            {
                {330, 400, 53, 69},
                {259, 479, 85, 71},
                {269, 580, 80, 82}
            }
        },
        {
            {
                {93, 589, 85, 71},
                {198, 700, 85, 71},
                {262, 535, 85, 71},
                {156, 447, 85, 71},
                {125, 326, 55, 65},
                {209, 271, 85, 71},
                {301, 171, 55, 70},
                {342, 40, 75, 112},
                {200, 75, 85, 87},
                {124, 24, 60, 65}
            },
            {
                {30, 118, 60, 70},
                {82, 204, 85, 71},
                {28, 300, 80, 86}
            },
            {
                {353, 413, 60, 65},
                {396, 318, 60, 50},
                {400, 190, 80, 90}
            }
        },
        {
            {
                {219, 86, 85, 71},
                {103, 157, 85, 71},
                {145, 267, 85, 71},
                {288, 222, 74, 112},
                {337, 379, 85, 71},
                {295, 511, 60, 65},
                {134, 597, 85, 71},
                {135, 683, 85, 86},
                {271, 736, 60, 65}
            },
            {
                {219, 86, 85, 71},
                {103, 157, 85, 71},
                {145, 267, 85, 71},
                {211, 397, 85, 71},
                {132, 504, 92, 76}
            },
            {
                {310, 620, 60, 65},
                {365, 557, 81, 75},
                {410, 490, 60, 51}
            }
        },
        {
            {
                {143, 188, 85, 71},
                {253, 197, 85, 71},
                {379, 191, 60, 65},
                {308, 283, 85, 71},
                {360, 360, 87, 66},
                {274, 403, 85, 71},
                {219, 488, 85, 71},
                {190, 568, 63, 102},
                {96, 619, 84, 86},
                {38, 715, 57, 65}
            },
            {
                {143, 188, 85, 71},
                {154, 283, 51, 49},
                {182, 337, 78, 71},
                {92, 391, 85, 71},
                {107, 485, 55, 51}
            },
            {
                {306, 502, 60, 65},
                {338, 609, 85, 71},
                {389, 688, 89, 89}
            }
        }
    };

    /**
     * These three start at 0, 0 and false by Java defaults, and any code can change them at any
     * time.
     */
    public static int stage;
    public static int advantage;
    public static boolean enemyIsHero;
    /**
     * A node's hit box size and half size. These fields are not final and can be reassigned at run
     * time.
     */
    public static int nodeHitSize = 70;
    /**
     * Separate from nodeHitSize: assigning a new size leaves this at 35 unless it is set as well,
     * so the relation 70 / 2 = 35 holds only while both fields are updated together.
     */
    public static int nodeHitHalf = 35;

    /**
     * These six references are null until other code assigns them, since static object fields
     * default to null.
     */
    public static UiAtlas enemyFigure;
    public static EventTimer enemy;
    public static Monster hero;
    public static MapNode primaryImages;
    public static MapNode standingNode;
    public static RouteFinder route;
}
