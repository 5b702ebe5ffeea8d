/* Stand-in for the outside scene-graph engine (com.joniy): it renders nothing; only the members the game calls. */
package com.joniy.node;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.opengles.GL10;

import com.joniy.types.Color;
import com.joniy.types.Position;

/** A node of the scene tree. The child list is thread-safe; draw visits a snapshot of it. */
public class Node {
    private final CopyOnWriteArrayList<Node> children = new CopyOnWriteArrayList<Node>();
    private Node parent;
    private boolean shown = true;
    private Position position = Position.of(0, 0);
    private Color color = new Color(1, 1, 1, 1);
    private float scale = 1;
    private float rotation;

    public void addChild(Node child) {
        child.detach();
        child.parent = this;
        children.add(child);
        child.onEnter();
    }

    public void onEnter() {
    }

    public void prepare() {
    }

    /** Detaches this node from its parent; calling it again does nothing. */
    public void dispose() {
        detach();
    }

    private void detach() {
        Node p = parent;
        if (p != null) {
            p.children.remove(this);
            parent = null;
        }
    }

    public void draw(GL10 gl) {
        for (Node child : children.toArray(new Node[0])) {
            if (child.isVisible()) {
                child.draw(gl);
            }
        }
    }

    public void setVisible(boolean visible) {
        shown = visible;
    }

    public boolean isVisible() {
        return shown;
    }

    public void setPosition(Position p) {
        position = p;
    }

    public Position getPosition() {
        return position;
    }

    public void setColor(Color c) {
        color = c;
    }

    public Color getColor() {
        return color;
    }

    public void setScale(float s) {
        scale = s;
    }

    public float getScale() {
        return scale;
    }

    public void setRotation(float r) {
        rotation = r;
    }
}
