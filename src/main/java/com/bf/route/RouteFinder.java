/*
 * Wraps a tree of MapNode cells built by ShareCtrl.createCell and finds paths between nodes in it.
 * findPath fills the given list by walking from a start node, or from the root when no start is
 * given. It adds child nodes on the way down and the current node on the way up toward its parent.
 * toString lists the tree in pre-order by appending each node after its ancestors.
 */
package com.bf.route;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.bf.hint.MapNode;
import com.game.tool.ShareCtrl;

import java.util.ArrayList;
import java.util.Iterator;

public final class RouteFinder {
	
	private MapNode root;
	
	public RouteFinder(int kind, StringBuilder info){
		super();
		root = ShareCtrl.createCell(kind, 0, 0, null, info);
	}
	
	public final int indexAt(Point p){
		if (root == null) return 0;
		return root.onTouch(p);
	}
	
	public final MapNode nodeAt(int index, int dir) {
		return root.findNode(index, dir);
	}
	
	public final void draw(Canvas canvas, Paint p){
		root.draw(canvas, p);
	}
	
	public final void findPath(MapNode a, MapNode b, ArrayList<MapNode> list) {
		if (a == null) {
			if (root.equals(b)){
				list.add(b);
				return;
			}
			this.searchNodes(root, b, list, 0);
			if (list.size() > 0) {
				// When the search starts from the root, the root itself is put at the front, but
				// only if the search found anything.
				list.add(0, root);
			}
		} else {
			this.searchNodes(a, b, list, 0);
		}
	}

	/**
	 * Walks the parent chain from a, and a child containing b takes precedence over reachesNode. Id 2
	 * adds nothing.
	 */
	private void searchNodes(MapNode a, MapNode b, ArrayList<MapNode> list, int id) {
		while (a != null) {
			switch (id){
			case 2:
				
				break;
			default:
				// a matching child ends the search here, either at the target or by descending into it
				boolean hasSubCondition = false;
				if (a.children != null){
					Iterator<MapNode> iter = a.children.iterator();
					while (iter.hasNext()) {
						MapNode m = iter.next();
						if (m.containsNode(b)) {
							list.add(m);
							if (!m.equals(b)) {
								this.searchNodes(m, b, list, id);
							}
							hasSubCondition = true;
							break;
						}
					}
				}
				
				// Without a matching child, a node that reaches b is added and the walk moves to
				// its parent, stopping once that parent is b itself.
				if (!hasSubCondition && a.reachesNode(b)) {
					list.add(a);
					if (!a.parent.equals(b)) {
						a = a.parent;
						continue;
					}
					break;
				}				
			}

			// Every pass ends here unless the parent step above continued the loop.
			break;
		}
	}
	
	public final boolean connects(MapNode a, MapNode b){
		// A null start checks containment under root only; reachesNode is not consulted.
		return a == null ? (root.containsNode(b) ? true : false) : (a.containsNode(b) ? true : a.reachesNode(b));
	}
	
	private void appendChildren(MapNode parent, StringBuilder info) {
		if (parent.children != null){
			Iterator<MapNode> iter = parent.children.iterator();
			while (iter.hasNext()) {
				MapNode obj = iter.next();
				info.append(obj.toString());
				this.appendChildren(obj, info);
			}			
		}

	}
	@Override
	public final String toString(){
		StringBuilder info = new StringBuilder();
		info.append(root.toString());
		this.appendChildren(root, info);
		return info.toString();
	}
	
}
