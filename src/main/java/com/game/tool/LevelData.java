/*
 * Holds the game's level and drawing data as public static fields that any class can read or write
 * directly, with no methods and no checks on values. Fields not marked final, such as the target
 * positions, focus coordinates, cell sizes and the nodeLayouts and anchorPoints tables, can be
 * reassigned at runtime. Final arrays keep their reference, but their elements can still be
 * changed. The coordinate tables come in matching sets: nodeLayouts, smallNodeLayouts,
 * anchorPoints and spawnPoints each have eight outer entries.
 */
package com.game.tool;

import com.joniy.types.Position;

public final class LevelData {
   /**
    * chainLength and the focus coordinates start at 0 and both Position fields start at null;
    * nothing here assigns them, so a reader must allow for the unset values.
    */
   public static int chainLength;
   public static Position playerTarget;
   public static Position enemyTarget;
   public static int focusX;
   public static int focusY;
   /**
    * Each colour triple holds three ints from 0 to 255; tintRgb, primaryColor and secondaryColor
    * are not final, so a caller may swap in a whole new array as well as edit its elements.
    */
   public static int[] tintRgb = new int[]{255, 166, 123};
   public static int[] primaryColor = new int[]{255, 0, 0};
   public static int[] secondaryColor = new int[]{0, 108, 255};
   /**
    * These are only starting values: cellWidth, cellHeight and rowCount are writable, so code
    * reading them gets whatever was last assigned.
    */
   public static int cellWidth = 56;
   public static int cellHeight = 67;
   public static int rowCount = 7;
   /**
    * leftFrameIds, downFrameIds, tileKinds and offsetsX each have four entries, so one index from
    * 0 to 3 is valid in all of them.
    */
   public static final int[] leftFrameIds = new int[]{9, 154, 156, 155};
   public static final int[] downFrameIds = new int[]{2, 3, 4, 5};
   public static final int[] tileKinds = new int[]{8, 9, 11, 10};
   public static final int[] skillActions = new int[]{4, 5, 6};
   public static final float[] offsetsX = new float[]{-8.0F, 0.0F, 8.0F, 0.0F};
   /**
    * Five values rising from 1.1 to 1.6 at index 2 and falling back in the same steps.
    */
   public static final float[] scaleCurve = new float[]{1.1F, 1.3F, 1.6F, 1.3F, 1.1F};
   public static final int[] glowRgb = new int[]{239, 225, 110};
   /**
    * A zero-initialised three-int buffer; as a single static array, every reader sees the last
    * write from any caller.
    */
   public static final int[] scratchBuffer = new int[3];
   /**
    * Fourteen entries; animIds below holds eight consecutive values, 119 to 126.
    */
   public static final int[] tileIds = new int[]{172, 114, 112, 113, 110, 109, 106, 107, 108, 111, 115, 116, 118, 117};
   public static final int[] animIds = new int[]{119, 120, 121, 122, 123, 124, 125, 126};
   /**
    * Eight coordinate pairs, the same count as the rows of spawnPoints and the outer entries of
    * nodeLayouts; unlike spawnPoints, this reference can be reassigned.
    */
   public static int[][] anchorPoints = new int[][]{{339, 754}, {324, 755}, {349, 762}, {110, 784}, {401, 761}, {389, 761}, {399, 141}, {209, 158}};
   public static final int[][] spawnPoints = new int[][]{{163, 303}, {163, 300}, {176, 303}, {51, 311}, {198, 302}, {196, 307}, {200, 54}, {98, 59}};
   public static final float[] alphaLevels = new float[]{0.8F, 0.5F, 0.8F};
   /**
    * Indexed as [layout][group][node][field], with eight layouts of two to four groups each. Each
    * node is an int array of three to six values, and its first two values reach at most 443 and
    * 774 here. Many nodes stop at three values, so a node's length must be checked before reading
    * index 3 or beyond. The first group of every layout ends with a node whose third value is 13.
    */
   public static int[][][][] nodeLayouts = new int[][][][]{
      {
         {{99, 670, 1}, {284, 583, 1}, {210, 440, 14}, {79, 378, 1}, {229, 313, 1}, {354, 230, 4, -1, 1}, {382, 88, 13}},
         {{433, 343, 1, -2, 0, 4}, {391, 456, 2}}
      },
      {
         {{388, 632, 1}, {108, 601, 7, 33}, {201, 507, 1}, {107, 399, 1, -1, 1}, {238, 280, 1}, {170, 188, 4}, {283, 75, 13}},
         {{323, 414, 1, -2, 0, 3}, {442, 470, 11, 2, 0}},
         {{100, 142, 11}, {38, 259, 3}}
      },
      {
         {{388, 659, 1}, {111, 566, 1, -1, 1}, {184, 439, 7, 34}, {359, 374, 1}, {111, 294, 1}, {217, 219, 1}, {359, 182, 4}, {126, 84, 13}},
         {{68, 703, 14, -2, 0, 1}}
      },
      {
         {{199, 745, 1}, {240, 651, 1}, {92, 666, 1}, {72, 578, 12, 1, 0}, {141, 509, 2}, {72, 457, 1}, {141, 315, 1}, {392, 279, 1}, {228, 227, 8, 1, 2}, {121, 186, 4}, {211, 100, 13}},
         {{228, 431, 12}, {286, 535, 1}, {429, 599, 9, 0, 8}}
      },
      {
         {{235, 685, 1}, {46, 625, 10}, {138, 535, 1}, {206, 447, 11, 1, 0}, {67, 381, 1}, {376, 296, 1}, {148, 244, 1}, {264, 162, 5, 1, 2}, {138, 120, 13}},
         {{426, 433, 11}, {443, 543, 1}, {368, 651, 6, 0, 7}}
      },
      {
         {{437, 700, 1, -1, 1}, {325, 622, 1}, {193, 543, 1}, {125, 445, 12, 2, 0}, {212, 385, 1}, {222, 275, 11, 3, 0}, {369, 256, 3}, {395, 175, 5, 2, 2}, {251, 89, 13}},
         {{183, 675, 1, -2, 0, 0}, {56, 718, 14}},
         {{412, 543, 12}, {427, 445, 10}, {437, 341, 6, 0, 7}},
         {{38, 263, 11}, {38, 367, 1}, {30, 454, 14}}
      },
      {
         {{304, 155, 1}, {155, 202, 1}, {143, 297, 1, -1, 1}, {318, 270, 3}, {421, 349, 1, -1, 2}, {304, 413, 1}, {194, 493, 1}, {279, 700, 5, 2, 1}, {156, 746, 13}},
         {{104, 413, 1, -2, 0, 2}, {42, 519, 14}},
         {{431, 465, 1, -2, 0, 4}, {376, 538, 6, 0, 7}, {439, 595, 2}}
      },
      {
         {{224, 240, 1, -1, 1}, {320, 292, 1}, {427, 266, 12, 2, 0}, {382, 388, 1}, {258, 438, 1}, {258, 542, 1}, {193, 683, 8, 2, 2}, {121, 748, 5, 1, 1}, {204, 774, 13}},
         {{70, 309, 10, -2, 0, 0}, {101, 414, 6, 0, 7}, {48, 516, 1}, {31, 623, 14}},
         {{390, 568, 12}, {328, 649, 1}, {427, 675, 9, 0, 6}}
      }
   };
   /**
    * Mirrors nodeLayouts entry for entry, with the same nesting and identical values from index 2
    * on; only the first two values differ, so {99, 670, 1} there is {51, 268, 1} here.
    */
   public static final int[][][][] smallNodeLayouts = new int[][][][]{
      {
         {{51, 268, 1}, {138, 238, 1}, {103, 175, 14}, {40, 150, 1}, {109, 125, 1}, {176, 91, 4, -1, 1}, {191, 36, 13}},
         {{212, 135, 1, -2, 0, 4}, {193, 182, 2}}
      },
      {
         {{189, 254, 1}, {55, 237, 7, 33}, {100, 201, 1}, {52, 166, 1, -1, 1}, {117, 110, 1}, {86, 72, 4}, {137, 31, 13}},
         {{158, 167, 1, -2, 0, 3}, {218, 188, 11, 2, 0}},
         {{48, 59, 11}, {18, 111, 3}}
      },
      {
         {{189, 262, 1}, {55, 227, 1, -1, 1}, {94, 170, 7, 34}, {171, 151, 1}, {52, 118, 1}, {103, 85, 1}, {181, 72, 4}, {63, 35, 13}},
         {{32, 275, 14, -2, 0, 1}}
      },
      {
         {{100, 293, 1}, {104, 257, 1}, {43, 266, 1}, {36, 237, 12, 1, 0}, {73, 202, 2}, {37, 182, 1}, {73, 124, 1}, {195, 110, 1}, {107, 91, 8, 1, 2}, {68, 65, 4}, {103, 43, 13}},
         {{117, 176, 12}, {143, 219, 1}, {221, 243, 9, 0, 8}}
      },
      {
         {{114, 272, 1}, {24, 250, 10}, {65, 218, 1}, {100, 178, 11, 1, 0}, {30, 153, 1}, {188, 116, 1}, {76, 99, 1}, {129, 64, 5, 1, 2}, {68, 49, 13}},
         {{211, 175, 11}, {219, 218, 1}, {184, 258, 6, 0, 7}}
      },
      {
         {{222, 285, 1, -1, 1}, {154, 247, 1}, {94, 219, 1}, {61, 181, 12, 2, 0}, {102, 156, 1}, {117, 109, 11, 3, 0}, {180, 100, 3}, {210, 73, 5, 2, 2}, {127, 37, 13}},
         {{90, 269, 1, -2, 0, 0}, {22, 288, 14}},
         {{204, 213, 12}, {216, 179, 10}, {222, 137, 6, 0, 7}},
         {{17, 110, 11}, {21, 145, 1}, {12, 180, 14}}
      },
      {
         {{148, 58, 1}, {68, 82, 1}, {79, 119, 1, -1, 1}, {159, 114, 3}, {205, 137, 1, -1, 2}, {148, 165, 1}, {92, 199, 1}, {133, 275, 5, 2, 1}, {79, 304, 13}},
         {{49, 169, 1, -2, 0, 2}, {21, 204, 14}},
         {{209, 185, 1, -2, 0, 4}, {185, 213, 6, 0, 7}, {217, 246, 2}}
      },
      {
         {{107, 99, 1, -1, 1}, {154, 115, 1}, {204, 107, 12, 2, 0}, {188, 158, 1}, {124, 177, 1}, {120, 216, 1}, {90, 264, 8, 2, 2}, {48, 299, 5, 1, 1}, {95, 314, 13}},
         {{24, 125, 10, -2, 0, 0}, {38, 166, 6, 0, 7}, {8, 209, 1}, {7, 244, 14}},
         {{189, 230, 12}, {161, 262, 1}, {216, 274, 9, 0, 6}}
      }
   };
   /**
    * Both button tables have four colour rows, so one index from 0 to 3 is valid in either.
    */
   public static final int[][] buttonRgb = new int[][]{{255, 255, 255}, {89, 175, 47}, {96, 155, 222}, {131, 96, 222}};
   public static final int[][] nextButtonRgb = new int[][]{{188, 188, 188}, {127, 239, 109}, {184, 219, 255}, {235, 93, 255}};
   public static final int[] borderColor = new int[]{70, 44, 12};
   public static final int[] fillColor = new int[]{217, 163, 93};
   /**
    * Holds the same values as borderColor but is a separate array, so writing to one leaves the
    * other unchanged.
    */
   public static final int[] outlineColor = new int[]{70, 44, 12};
   /**
    * Zero-initialised like scratchBuffer and shared the same way, so its contents are whatever the
    * last writer left.
    */
   public static final int[] tempRgb = new int[3];
}
