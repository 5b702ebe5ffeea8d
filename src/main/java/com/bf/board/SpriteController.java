/*
 * Owns the sprite for one board cell at a fixed (x, y). draw plays a short flash over the cell,
 * slides the sprite down until it sits at y, then draws it. mode decides whether the sprite may
 * keep animState 1, and landing calls setMode(0, false). attach swaps in a new sprite tied to this
 * cell, and startEffect begins the flash and resolves any special animState of the sprite.
 */
package com.bf.board;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.jalnotia.bftool.AppUtil;
import com.jalnotia.bftool.res.Frames;
import com.bf.data.GameState;
import com.game.tool.LevelData;
import com.joniy.types.Position;

public final class SpriteController {
	private int lastImageIndex;
	private Sprite sprite;
	private int moveState;
	private int moveSpeed=30;
	private int targetY;
	public Position target;
	private long moveTime;
	private int mode;
	private int effectState;
	private long effectTime;
	private int x;
	private int y;
	public Point2 position;
	
	public SpriteController(int x_, int y_, int imageIndex,
			Point2 point) {
		x = x_;
		y = y_;
		lastImageIndex = imageIndex;
		position = point;
		sprite = new Sprite(x, y_,lastImageIndex,position,this);
	}

	public final Sprite getSprite() {
		return this.sprite;
	}

	/**
	 * A nonzero mode equal to aMode is a no-op, while mode 0 can always be re-entered. Mode 0 with
	 * isLimit calls setAnimState(0) for any kind, and without it only for animState 1; mode 0 also
	 * clears moveState so the next draw checks for a drop.
	 */
	public final void setMode(int aMode,boolean isLimit) {
		switch (mode) {
		default:
			if (mode == aMode) {
				return;
			}
			break;
		case 0:
			break;
		}
		switch (aMode) {
		default:
			mode = aMode;
			break;
		case 0:
			if (!isLimit) {
				switch (sprite.getAnimState()) {
				default:
					break;
				case 1:
					sprite.setAnimState(0);
					break;
				}
			}else{
				sprite.setAnimState(0);
			}
			moveState = 0;
			mode = aMode;
			break;
		case 2:
			sprite.setAnimState(1);
			mode = aMode;
			break;
		case 1:
			switch (sprite.getAnimState()) {
			default:
				break;
			case 1:
				sprite.setAnimState(0);
				break;
			}
			mode = aMode;
			break;
		}
	}

	public final void draw(Canvas canvas, Paint paint) {
		int k=0;
		if (effectState != 0) {
			k=1;
			canvas.save();
			canvas.clipRect(x - 40, y - 40, x + 40, y + 40);
		}
		// Flash: frame 21 at half, full, then half alpha, 50 ms each and clipped to the cell;
		// alpha is set back to 255 each time.
		switch (effectState) {
		default:
			break;
		case 1:
			paint.setAlpha(127);
			AppUtil.imageDrawer.drawImage(canvas, paint, Frames.get(21), x,
					y, 0);
			paint.setAlpha(255);
			if (AppUtil.currentTime() - effectTime > 50) {
				effectTime = AppUtil.currentTime();
				effectState = 2;
			}
			break;
		case 2:
			AppUtil.imageDrawer.drawImage(canvas, paint, Frames.get(21), x,
					y, 0);
			if (AppUtil.currentTime() - effectTime > 50) {
				effectTime = AppUtil.currentTime();
				effectState = 3;
			}
			break;
		case 3:
			paint.setAlpha(127);
			AppUtil.imageDrawer.drawImage(canvas, paint, Frames.get(21), x,
					y, 0);
			paint.setAlpha(255);
			if (AppUtil.currentTime() - effectTime > 50) {
				effectTime = AppUtil.currentTime();
				effectState = 0;
			}
			break;
		}
		if(k==1){
			canvas.restore();
		}
		Sprite current = this.sprite;
		// drop the sprite down into its cell
		switch (moveState) {
		default:
			break;
		// A sprite above its cell starts falling, at 30 pixels per draw when battleState is 10 and
		// otherwise at 6.
		case 0:
			if (current.y < y) {
				targetY = y;
				moveState = 1;
				switch(GameState.battleState){
				case 10:
					moveSpeed=30;
					break;
				default:
					moveSpeed=6;
					break;
				}
			}
			break;
		case 1:
			current.y += moveSpeed;
			if (AppUtil.currentTime() - moveTime > 50) {
				moveTime = AppUtil.currentTime();
				
				// Acceleration grows with the remaining distance: 400 pixels left adds 5 per 50
				// ms. Within one cellHeight the fall switches to braking, and above speed 20 it
				// stops accelerating.
				moveSpeed+=((targetY - current.y) / 80);
			}
			// Landing snaps to targetY and calls setMode(0, false), which clears animState 1.
			if (current.y >= targetY) {
				current.y = targetY;
				moveState = 0;
				setMode(0,false);
			} else if (current.y > (targetY - LevelData.cellHeight)) {
				moveState = 3;
			} else if (moveSpeed > 20) {
				moveState = 2;
			}
			break;
		case 2:
			current.y += moveSpeed;
			if (current.y >= targetY) {
				current.y = targetY;
				moveState = 0;
				setMode(0,false);
			} else if (current.y > (targetY - LevelData.cellHeight)) {
				moveState = 3;
			}
			break;
		case 3:
			current.y += moveSpeed;
			if (current.y >= targetY) {
				current.y = targetY;
				moveState = 0;
				setMode(0,false);
			}
			// Braking halves speeds above 11 every 50 ms and otherwise settles at 6: 30, 15, 7,
			// then 6.
			if (AppUtil.currentTime() - moveTime > 50) {
				moveTime = AppUtil.currentTime();
				if (moveSpeed > 11) {
					moveSpeed /= 2;
				} else {
					moveSpeed = 6;
				}
			}
		}
		// Modes 0 and 1 force animState 1 back to 0 before drawing.
		switch (mode) {
		default:
			this.sprite.draw(canvas, paint);
			break;
		case 0:
		case 1:
			switch (this.sprite.getAnimState()) {
			default:
				this.sprite.draw(canvas, paint);
				break;
			case 1:
				this.sprite.setAnimState(0);
				this.sprite.draw(canvas, paint);
				break;
			}
			break;
		}

	}

	/**
	 * The new sprite takes this cell's point, holder and target, and its image index becomes the
	 * one getColor returns.
	 */
	public final void attach(Sprite newSprite) {
		newSprite.point = position;
		newSprite.holder = this;
		newSprite.setTarget(this.target);
		this.sprite = newSprite;
		lastImageIndex = newSprite.getImageIndex();
	}

	/**
	 * The flash always starts. Returns true for kinds 2, 6 and 7 (reset to 0) and for kinds 3 to
	 * 5, whose particle goes toward playerTarget when Tally.phase is 2 or 4 and otherwise toward
	 * enemyTarget. setState(4) must come before setAnimState(0), so the sprite is removed and
	 * reset instead of kept in its countdown state.
	 */
	public final boolean startEffect() {
		this.effectState=1;
		effectTime=AppUtil.currentTime();
		switch(sprite.getAnimState()){
		default:
			return false;
		case 2:
		case 6:
		case 7:
			sprite.setAnimState(0);
			return true;
		case 3:
		case 4:
		case 5:
			switch(Tally.phase){
			case 2:
			case 4:
				sprite.setVariant(1);
				break;
			default:
				sprite.setVariant(0);
				break;
			}
			sprite.setState(4);
			sprite.setAnimState(0);
			return true;
		}
	}



	public final int getColor() {
		return lastImageIndex;
	}
	public final int getMode() {
		return mode;
	}

	public final int getX() {
		return x;
	}
	public final int getY() {
		return y;
	}
}
