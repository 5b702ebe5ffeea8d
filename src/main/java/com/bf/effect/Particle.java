/*
 * A particle moves a shape to a target, then swaps it for a mesh of the same color and position
 * and marks state 2. Once state is 3 and the mesh stops animating, the particle moves to state 4,
 * leaves its manager's list and disposes itself.
 */
package com.bf.effect;

import com.joniy.action.motion.MoveTo;
import com.joniy.graphics.Controller;
import com.joniy.graphics.Mesh;
import com.joniy.node.Node;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public final class Particle extends Node {
	final ParticleManager owner;
	public int kind;
	public boolean fromPlayer;
	public int state;
	Controller shape;
	Controller mesh;
	private MoveTo bounds;
	
	public Particle(ParticleManager parent, int type, boolean fromPlayer) {
		super();
		owner = parent;
		kind = type;
		this.fromPlayer = fromPlayer;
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
		if (bounds != null && bounds.isDone()) {
			// the moving shape is replaced by a mesh with its color and position
			mesh = Mesh.create();
			mesh.setColor(shape.getColor());
			mesh.setPosition(shape.getPosition());
			addChild(mesh);
			shape.dispose();
			shape = null;			
			state = 2;
			bounds = null;
		}
		switch (this.state) {
		case 3:
			if (mesh != null && !mesh.isAnimating()){
				state = 4;
				ArrayList<Particle> pool = owner.acquire();
				// The list is taken under the manager's lock and released in finally, so the lock
				// is freed even if removal throws.
				try {
					pool.remove(this);
				} catch (Exception ex){
					
				} finally {
					owner.release();
				}
				mesh.dispose();
				this.dispose();				
			}
			break;
		default:
			break;
		}
		super.draw(gl);
	}
}
