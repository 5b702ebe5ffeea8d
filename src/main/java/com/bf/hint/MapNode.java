/*
 * Base node of a level map; its constructor builds a whole tree of nodes from layout tables and a
 * shared parameter string. Each constructor reads its screen position, type and walk path from
 * LevelData and GlyphStrokes, and takes its own params from the front of the StringBuilder. It
 * then creates the branch node, the sub node and the next node in the row through
 * ShareCtrl.createCell, and these consume the later segments in that order. The finished tree
 * serves drawing (draw recurses into children after drawSelf), touch dispatch, lookup by row and
 * column, and reachability checks between two nodes.
 */
package com.bf.hint;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.jalnotia.bftool.AppUtil;
import com.game.tool.GlyphStrokes;
import com.game.tool.LevelData;
import com.game.tool.ShareCtrl;

import java.util.ArrayList;

/**
 * 地图上的节点, 按关卡布局构成一棵树; 节点参数从以 "A" 结尾的字符串段中读取.
 */
public abstract class MapNode {

    public int row, column, layer;
    public int screenX, screenY;
    protected boolean highlighted, animating;
    protected int animFrame;
    protected long animTime;
    public int type;
    public int state;
    public boolean hasSubnode;
    public MapNode next;
    public MapNode parent;
    /**
     * Holds MapNode objects in creation order: branch node, sub node, next node in the row. It is
     * set to null at the end of construction when empty, so every reader checks for null.
     */
    public ArrayList children;
    /**
     * Five slots filled from the node's segment. A node without a segment has params[0] = -1 and
     * zeros in the other slots.
     */
    public int[] params;
    public int[][] grid;  //节点所在的路径

    public MapNode(int layer, int row, int column, MapNode parent, StringBuilder inBoard) {

        children = new ArrayList(2);
        params = new int[5];

        this.layer = layer;
        this.row = row;
        this.column = column;
        this.parent = parent;
        // Each layout entry holds x, y and type at indexes 0 to 2. When later indexes are present,
        // they describe branches and sub nodes.
        this.screenX = LevelData.nodeLayouts[layer][row][column][0];
        this.screenY = LevelData.nodeLayouts[layer][row][column][1];
        this.type = LevelData.nodeLayouts[layer][row][column][2];
        this.grid = GlyphStrokes.walkPaths[layer][row][column];

        int closeIndex;
        if (inBoard == null) closeIndex = -1;
        else {
            // Every node in the tree reads from the same inBoard and takes the segment at its
            // front, so construction order decides which segment belongs to which node.
            closeIndex = inBoard.indexOf("A");
        }

        switch (closeIndex) {
            case -1:
                params[0] = -1;
                state = 0;
                break;
            default:
                // Example: with inBoard "1,0,3A2A", params becomes {1,0,3,0,0} and inBoard is left
                // as "2A" for the next node created. More than five values, or a piece that is not
                // an integer, throws.
                String[] infoParam = inBoard.substring(0, closeIndex).split(",");
                for (int p = 0; p < infoParam.length; p++) {
                    params[p] = Integer.parseInt(infoParam[p]);
                }
                inBoard.delete(0, inBoard.indexOf("A") + 1);
                break;
        }

        boolean underBranch = false;
        if (LevelData.nodeLayouts[layer][row][column].length > 3) {
            switch (LevelData.nodeLayouts[layer][row][column][3]) {
                case -1:
                    // A -1 at layout index 3 marks a branch. The node at the row stored at index
                    // 4, column 0 of the same layer, becomes a child whose parent is this node.
                    MapNode nextNode = ShareCtrl.INSTANCE.createCell(layer, LevelData.nodeLayouts[layer][row][column][4] , 0, this, inBoard);
                    switch (nextNode.type) {
                        case 1:
                        case 5:
                        case 6:
                            switch (state) {
                                case 1:
                                    nextNode.highlighted = true;
                                    break;
                            }
                            break;
                    }
                    children.add(nextNode);
                    underBranch = true;
                    break;
            }
        }

        switch (LevelData.nodeLayouts[layer][row][column][2]) {
            case 11:
            case 12:
                if (LevelData.nodeLayouts[layer][row][column].length > 4) {
                    hasSubnode = true;
                    //创建子节点
                    MapNode child = ShareCtrl.INSTANCE.createCell(layer, LevelData.nodeLayouts[layer][row][column][3], LevelData.nodeLayouts[layer][row][column][4], this, inBoard);
                    children.add(child);
                }
                break;

        }

        // 同一行的下一个节点
        if ((column + 1) < LevelData.nodeLayouts[layer][row].length) {
            // The next node in the row is created as this node's child. A row therefore forms a
            // chain in which each node is the parent of the one after it, and the recursion
            // reaches the end of the row before this constructor returns.
            MapNode next = ShareCtrl.INSTANCE.createCell(layer, row, column + 1, this, inBoard);
            if (underBranch) {
                switch (next.type) {
                    case 1:
                    case 5:
                    case 6:
                        switch (state) {
                            case 1:
                                next.highlighted = true;
                                break;
                        }
                        break;
                }
            }
            children.add(next);
        }

        switch (children.size()) {
            case 0:
                children = null;
                break;
            default:
                break;
        }

    }

    /**
     * 不能被触摸.
     */
    public int onTouch(Point touch) {
        return 0;
    }

    /**
     * 在本节点及其子树中按行列查找节点.
     */
    public final MapNode findNode(int row, int column) {
        // Depth-first search in children order. It compares only row and column, not layer, and
        // returns the first match or null.
        MapNode node = this;
        if (this.row != row || this.column != column) {
            if (children != null) {
                for (Object c : children) {
                    MapNode mapNode = (MapNode) c;
                    node = mapNode.findNode(row, column);
                    if (node != null) break;
                }
                return node;
            }
            return null;
        }
        return node;
    }

    public abstract void activate();

    public void draw(Canvas g, Paint paint) {
        //draw children.
        boolean doAnimate = animating;//<---- 区分每个节点的 动画标志.
        if (doAnimate) {
            g.save();
            g.clipRect(screenX - 40, screenY - 40, screenX + 40, screenY + 40);
            // While animating, drawing is clipped to an 80 by 80 square around the node and scaled
            // about its centre by the current alphaLevels entry. The frame advances once more than
            // 80 ms have passed, and the animation stops after the last entry.
            g.scale(LevelData.alphaLevels[animFrame], LevelData.alphaLevels[animFrame], screenX, screenY);
            if (AppUtil.currentTime() - animTime > 80l) {
                animFrame++;
                if (animFrame >= LevelData.alphaLevels.length) {
                    animFrame = 0;
                    animating = false;
                }
                animTime = AppUtil.currentTime();
            }

        }
        drawSelf(g, paint);
        if (doAnimate) g.restore();

        if (children != null) {
            for (Object c : children) {
                MapNode node = (MapNode) c;
                // Children are drawn after the restore, so the node's scale animation never
                // applies to them.
                node.draw(g, paint);
            }
        }
    }

    public void drawSelf(Canvas g, Paint paint) {

    }

    /**
     * Walks up through the parents until node02 is reached or contained by a parent;
     * fails at the root or where a branch parent (type 11/12) has the same type as its child.
     */
    public final boolean reachesNode(MapNode node02) {
        // Example: for a node two steps down a row chain, the loop first asks the parent, then the
        // grandparent, and returns true as soon as one of them is node02 or holds it in its
        // subtree.
        boolean reaches = true;
        MapNode node01 = this;
        do {
            if (node01.row == node02.row && node01.column == node02.column) {
                break;
            } else if (node01.parent == null) {
                reaches = false;
                break;
            }
            // Stepping up into a type 11 or 12 parent of the same type ends the walk with false.
            // This matches containsNode, which does not search such children.
            if ((node01.parent.type == 11 || node01.parent.type == 12) && node01.parent.type == node01.type) {
                reaches = false;
                break;
            }
            if (node01.parent.containsNode(node02)) {
                break;
            } else {
                node01 = node01.parent;
            }
        }
        while (true);

        return reaches;
    }

    /**
     * Checks whether node02 is this node or lies in its subtree. A branch child
     * (type 11/12) is only searched when its type differs from this node's type.
     *
     * @param node02 the node to look for
     * @return true if this node 'contains' that node
     */
    public final boolean containsNode(MapNode node02) {
        boolean isChild = false;
        if (row == node02.row && column == node02.column) {
            isChild = true;
        } else if (children != null) {
            for (int i = 0; i < children.size(); i++) {

                MapNode child = (MapNode) children.get(i);
                switch (child.type) {
                    case 11:
                    case 12:
                        if (child.type != type) {
                            if (child.containsNode(node02)) {
                                isChild = true;
                                break;
                            }
                        }
                        break;
                    default:
                        if (child.containsNode(node02)) {
                            isChild = true;
                            break;
                        }
                        break;
                }
            }
        }
        return isChild;
    }

    public final int hitChildren(Point touch) {
        // Children are asked in list order, and the first one that returns 1 or 2 decides the
        // result. Any other return value counts as a miss.
        int hit = 0;
        if (children != null) {
            for (Object c : children) {
                MapNode child = (MapNode) c;
                switch (child.onTouch(touch)) {
                    case 1:
                        hit = 1;
                        return hit;
                    case 2:
                        hit = 2;
                        return hit;
                    default:
                        break;
                }
            }
        }
        return hit;
    }

    public abstract void reset();

    public final void startAnimation() {
        // Touching a node that is already animating does not restart it; only an idle node rewinds
        // to frame 0.
        if (!animating) {
            animFrame = 0;
            animating = true;
        }
    }

    public void highlight() {
        highlighted = true;
    }

    @Override
    public String toString() {
        // Writes all five params joined by commas and closed with "A", the same segment format the
        // constructor parses. For example, {1,0,3,0,0} gives "1,0,3,0,0A".
        StringBuilder info = new StringBuilder();
        for (int i = 0; i < params.length; i++) {
            info.append(params[i]);
            if (i < params.length - 1) {
                info.append(",");
            }
        }
        info.append("A");
        return info.toString();
    }
}
