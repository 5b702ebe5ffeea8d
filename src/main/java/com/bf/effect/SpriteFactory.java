/*
 * Builds effect sprites that carry a 20 by 20 shape rotated 30 degrees, moving from a start point
 * to a destination over ShareCtrl.moveDuration. The three methods differ only in color and in the
 * kind stored on the sprite: red is 3, blue 4 and green 5. EffectSprite passes that kind to the
 * enemy sprite's setAnimState when the move ends. Unlike ParticleManager.createParticle, nothing
 * here adds the sprite to a layer, so attaching it is left to the caller.
 */
package com.bf.effect;

import com.bf.board.Sprite;
import com.game.tool.ShareCtrl;
import com.joniy.action.motion.MoveTo;
import com.joniy.graphics.Shape;
import com.joniy.types.Color;
import com.joniy.types.Position;

public final class SpriteFactory {

	public static SpriteFactory instance = new SpriteFactory();
	
	public final EffectSprite createRedEffect(float x, float y, float destinationX, float destinationY, Sprite enemy){
		// A null enemy is allowed, and EffectSprite then skips setting an animation state.
		EffectSprite e = new EffectSprite(this, enemy, 3);
		Position a = Position.of(x, y);
		Shape ctrl = Shape.create();
		Color color = new Color(0.76f, 0.25f, 0.12f, 0.6f);
		ctrl.setColor(color);
		ctrl.setPosition(a);
		Position b = Position.of(destinationX, destinationY);
		ctrl.setRotation(30f);
		ctrl.setSize(Position.of(20f, 20f));
		MoveTo propt = MoveTo.create(ShareCtrl.moveDuration(x, y, destinationX, destinationY), Position.of(b.x, b.y));
		// setShape comes before setBounds because setBounds starts the move on the shape already
		// attached.
		e.setShape(ctrl);
		e.setBounds(propt);
		return e;
	}
	
	public final EffectSprite createGreenEffect(float x, float y, float destinationX, float destinationY, Sprite enemy){
		EffectSprite e = new EffectSprite(this, enemy, 5);
		Position a = Position.of(x, y);
		Shape ctrl = Shape.create();
		Color color = new Color(0.18f, 0.65f, 0.13f, 0.6f);
		ctrl.setColor(color);
		ctrl.setPosition(a);
		Position b = Position.of(destinationX, destinationY);
		ctrl.setRotation(30f);
		ctrl.setSize(Position.of(20f, 20f));
		MoveTo propt = MoveTo.create(ShareCtrl.moveDuration(x, y, destinationX, destinationY), Position.of(b.x, b.y));
		e.setShape(ctrl);
		e.setBounds(propt);
		return e;
	}
	
	public final EffectSprite createBlueEffect(float x, float y, float destinationX, float destinationY, Sprite enemy){
		EffectSprite e = new EffectSprite(this, enemy, 4);
		Position a = Position.of(x, y);
		Shape ctrl = Shape.create();
		Color color = new Color(0.5f, 1.0f, 1.0f, 0.6f);
		ctrl.setColor(color);
		ctrl.setPosition(a);
		Position b = Position.of(destinationX, destinationY);
		ctrl.setRotation(30f);
		ctrl.setSize(Position.of(20f, 20f));
		MoveTo propt = MoveTo.create(ShareCtrl.moveDuration(x, y, destinationX, destinationY), Position.of(b.x, b.y));
		e.setShape(ctrl);
		e.setBounds(propt);
		return e;
	}
}
