/*
 * Creates colored moving particles and keeps a shared particle list guarded by a one-permit
 * semaphore. acquire takes the permit and hands out the list, and each caller must pair it with
 * release, as Particle.draw and clearAll do in a finally block. createParticle attaches each new
 * particle to the activity's sprite layer.
 */
package com.bf.effect;

import com.abc.game.main.BFFAActivity;
import com.game.tool.ShareCtrl;
import com.joniy.action.motion.MoveTo;
import com.joniy.graphics.Shape;
import com.joniy.types.Color;
import com.joniy.types.Position;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Semaphore;

public final class ParticleManager {
	
	public static ParticleManager instance = new ParticleManager();
	private ArrayList<Particle> particles;
	private Semaphore lock;
	
	public ParticleManager() {
		super();
		particles = new ArrayList<Particle>();
		lock = new Semaphore(1);
	}
	
	public final ArrayList<Particle> acquire(){
		try {
			lock.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return particles;
	}
	
	public final void release(){
		lock.release();
	}
	
	/**
	 * The shape starts at (x1, y1) and moves to (x2, y2) over a time from
	 * ShareCtrl.moveDuration; the particle is attached to the layer here, not put in the
	 * list.
	 */
	public final Particle createParticle(float x1, float y1, float x2, float y2, int kind, boolean fromPlayer){
		Particle obj = new Particle(this, kind, fromPlayer);
		obj.state = 1;
		Position origin = Position.of(x1, y1);
		Shape ctrl = Shape.create();
		ctrl.setPosition(origin);
		Position e = Position.of(x2, y2);
		// The duration comes from ShareCtrl.moveDuration for the start and end points, and the
		// shape faces along the difference between origin and target.
		MoveTo b = MoveTo.create(ShareCtrl.moveDuration(x1, y1, x2, y2), Position.of(e.x, e.y));
		ctrl.setDirection(Position.difference(origin, e));
		
		Color color;
		// Kinds 3, 4 and 5 use the same colors as the red, blue and green effects in SpriteFactory
		// at alpha 0.6. Kinds 8 to 11 are opaque, and any other kind falls back to the kind 3
		// color.
		switch(kind) {
			case 3:
				color = new Color(0.76f, 0.25f, 0.12f, 0.6f);
				break;
			case 4:
				color = new Color(0.5f, 1.0f, 1.0f, 0.6f);
				break;
			case 5:
				color = new Color(0.18f, 0.65f, 0.13f, 0.6f);
				break;
			case 8:
				color = new Color(0.98f, 0.91f, 0.2f, 1.0f);
				break;
			case 9:
				color = new Color(0.98f, 0.98f, 0.98f, 1.0f);
				break;
			case 10:
				color = new Color(0.7f, 0.18f, 0.18f, 1.0f);
				break;
			case 11:
				color = new Color(0.33f, 0.76f, 0.82f, 1.0f);
				break;
			default:
				color = new Color(0.76f, 0.25f, 0.12f, 0.6f);
				break;
		}
		
		ctrl.setColor(color);
		obj.setShape(ctrl);
		obj.setBounds(b);
		BFFAActivity.instance.spriteLayer.addChild(obj);
		return obj;
	}
	
    public final void clearAll() {
        ArrayList<Particle> particles = acquire();
        try {
            Iterator<Particle> iter = particles.iterator();
            while (iter.hasNext()) {
                Particle obj = iter.next();
                obj.dispose();
                // Removal goes through the iterator so the list can shrink while it is walked.
                iter.remove();                
            }
        } catch (Exception ex){
	        
        } finally {
        	release();
        }        
    }
}
