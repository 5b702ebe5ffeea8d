/*
 * Moves one shape toward a target and, once the move ends, tears itself down and sets the
 * animation state of the source sprite to its kind. setShape must be called before setBounds,
 * since setBounds runs the move on the shape.
 */
package com.bf.effect;

import com.bf.game.ObjectManager;
import com.bf.board.Sprite;
import com.joniy.action.ActionManager;
import com.joniy.action.motion.MoveTo;
import com.joniy.graphics.Controller;
import com.joniy.node.Node;

import javax.microedition.khronos.opengles.GL10;

public final class EffectSprite extends Node {
	final SpriteFactory factory;
	public Sprite source;
	public int kind;
	private Controller shape;
	private MoveTo bounds;
	public EffectSprite(final SpriteFactory parent, Sprite source, int kind) {
		super();
		factory = parent;
		this.source = source;
		this.kind = kind;
	}
	
	public final void setBounds(MoveTo prop){
		bounds = prop;
		shape.runAction(prop);
	}
	
	public final void setShape(Controller ctrl) {
		shape = ctrl;
		addChild(shape);
	}
	
	@Override
	public final void draw(GL10 gl) {
		super.draw(gl);
		// Cleanup runs on the first frame after the move finishes, and clearing bounds keeps it
		// from running a second time.
		if (bounds != null && bounds.isDone()) {
			ActionManager.getInstance().removeAction(bounds);
			ObjectManager.getInstance().remove(this);
			bounds = null;			
			shape.dispose();
			shape = null;
            if (source != null) {
            	source.setAnimState(kind);
            }
		}
	}
}
