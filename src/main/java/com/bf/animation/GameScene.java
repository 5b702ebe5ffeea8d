/*
 * Runs a title screen. draw() shakes two background images, draws the sound toggle and a list of
 * bubbles, and plays the title in three phases: blink wait, zoom through frameSizes, then a
 * pulsing fade that starts a strong shake. While in settings mode, draw() also shows a panel that
 * grows or shrinks in scale steps. update() reads the first touch point, acts on buttons when the
 * finger goes down, and on release either starts the zoom early or changes stage once shakeLocked
 * is set. All timers compare AppUtil.currentTime() against stored stamps inside draw(), so the
 * animations advance only as often as draw() is called.
 */
package com.bf.animation;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.abc.game.main.BFFAActivity;
import com.jalnotia.bftool.AppUtil;
import com.jalnotia.bftool.res.Frames;
import com.jalnotia.bftool.plugin.CanvasView;
import com.jalnotia.bftool.draw.ImageDrawer;
import com.jalnotia.bftool.util.Collision;
import com.bf.board.Bubble;
import com.bf.data.GameState;
import com.bf.data.ScreenConfig;
import com.bf.sound.SoundPlayer;
import com.game.tool.GameText;
import com.game.tool.LevelData;
import com.joniy.graphics.Controller;
import com.joniy.actor.PrimaryActor;
import com.joniy.actor.SecondaryActor;
import com.joniy.types.Position;

import java.util.ArrayList;
import java.util.Iterator;

public final class GameScene extends BaseScreen {
	/**
	 * Hit boxes passed to Collision.contains in update(); a press must also lie below y 718
	 * (BTN_SOUND_Y) before any of them is tested.
	 */
	private static final int BTN_SOUND_X = 88;
	private static final int BTN_SOUND_Y = 718;
	private static final int BTN_SOUND_W = 80;
	private static final int BTN_SOUND_H = 74;
	private static final int BTN_SETTINGS_X = 45;
	private static final int BTN_SETTINGS_Y = 749;
	private static final int BTN_SETTINGS_W = 83;
	private static final int BTN_SETTINGS_H = 89;
	private static final int BTN_LEADERBOARD_X = 383;
	private static final int BTN_LEADERBOARD_Y = 674;
	private static final int BTN_LEADERBOARD_W = 80;
	private static final int BTN_LEADERBOARD_H = 120;
	private static final int BTN_BACK_X = 402;
	private static final int BTN_BACK_Y = 723;
	private static final int BTN_BACK_W = 78;
	private static final int BTN_BACK_H = 77;
	/**
	 * In damping the amplitude drops by one every SHAKE_DELAY ms, so a shake that starts at
	 * SHAKE_STRONG (6) dies out after six steps, about 300 ms.
	 */
	private static final int SHAKE_DELAY = 50;
	private static final int SHAKE_INIT = 4;
	private static final int SHAKE_STRONG = 6;

	private static final int MODE_MAIN = 0;
	private static final int MODE_SETTINGS = 1;

	/**
	 * Panel scale states; when a shrink ends, draw() writes MODE_MAIN (0) into subState, which is
	 * the same value as SCALE_NONE.
	 */
	private static final int SCALE_NONE = 0;
	private static final int SCALE_GROW = 1;
	private static final int SCALE_ARRIVE = 2;
	private static final int SCALE_SHRINK = 3;

	private static final int SHAKE_NONE = 0;
	private static final int SHAKE_ONCE = 1;
	private static final int SHAKE_STRONG_SOUND = 2;
	private static final int SHAKE_DAMPING = 4;

	/**
	 * animPhase only moves forward: BLINK to FRAME_ANIM through startFrameAnim(), then FRAME_ANIM
	 * to FADE when the last frame size has been shown.
	 */
	private static final int PHASE_BLINK = 0;
	private static final int PHASE_FRAME_ANIM = 1;
	private static final int PHASE_FADE = 2;

	private Controller actor;
	private int mode;
	private int subState;
	private int scaleIndex;
	private long scaleTime;
	/**
	 * alpha swings between 200 and 255 by alphaStep while the title is in the fade phase.
	 */
	private int alpha = 255;
	private long alphaTime;
	private int alphaStep = 10;
	private int blinkCount;
	private long blinkTime;
	private int frameIndex;
	private long frameTime;
	private int frameWidth;
	private int frameHeight;
	// Sizes of the title image while it zooms in, one entry per frame
	private int[][] frameSizes = {
		{ 1768, 1415 }, { 1415, 1132 }, { 1269, 1016 },
		{ 1123, 899 }, { 977, 782 }, { 495, 396 }
	};
	/**
	 * Stays false until a shake finishes damping, or until exit() runs with introShown set; it
	 * decides what a touch release does in update().
	 */
	private boolean shakeLocked;
	private int shakeX1;
	private int shakeY1;
	private int shakeX2;
	private int shakeY2;
	private long shakeTime;
	private int shakeAmpX;
	private int shakeAmpY;
	private int shakeState;
	/**
	 * Holds Bubble objects, which draw() paints in list order each frame.
	 */
	private ArrayList bubbles = new ArrayList();
	/**
	 * Position of the current press, kept until release so that each press is acted on once.
	 */
	private Point touchStart;
	private int animPhase;
	/**
	 * Panel zoom steps, indexed by scaleIndex; growing walks 0.2, 0.5, 0.8, and shrinking walks
	 * them back.
	 */
	private float[] scales = { 0.2F, 0.5F, 0.8F };
	private int shakeDuration = 300;

	public GameScene() {
		// Frame ids that this screen fetches from Frames in draw(), with 166 held apart in
		// extraImageIds.
		this.imageIds = new int[]{ 168, 167, 169, 170, 190, 127, 238, 239, 240, 255, 256, 260 };
		this.extraImageIds = new int[]{ 166 };
	}

	/**
	 * Settings mode grows the panel in; any other mode shrinks it out.
	 */
	private void setMode(int newMode) {
		this.mode = newMode;
		switch(newMode) {
		case MODE_SETTINGS:
			this.setSubState(SCALE_GROW);
			break;
		default:
			this.setSubState(SCALE_SHRINK);
		}
	}

	/**
	 * Does nothing when newSub equals the current subState. Because the inner checks read subState
	 * after it has been updated, GROW always starts at scaleIndex 0 (0.2) and SHRINK at the last
	 * index (0.8).
	 */
	private void setSubState(int newSub) {
		if(this.subState != newSub) {
			this.subState = newSub;
			switch(newSub) {
			case SCALE_GROW:
				switch(this.subState) {
				case SCALE_ARRIVE:
					break;
				default:
					this.scaleIndex = 0;
				}
				break;
			case SCALE_SHRINK:
				switch(this.subState) {
				case SCALE_NONE:
					break;
				default:
					this.scaleIndex = this.scales.length - 1;
				}
			}
		}
	}

	/**
	 * Acts only in the blink phase, so a tap during the zoom or the fade cannot restart the title
	 * animation.
	 */
	private void startFrameAnim() {
		switch(this.animPhase) {
		case PHASE_BLINK:
			this.frameIndex = 0;
			this.frameWidth = this.frameSizes[this.frameIndex][0];
			this.frameHeight = this.frameSizes[this.frameIndex][1];
			this.frameTime = AppUtil.currentTime();
			this.animPhase = PHASE_FRAME_ANIM;
		}
	}

	@Override
	public final void update() {
		// A null point means no finger is down, which is how a release is detected.
		Point point = (Point)CanvasView.touchPoints.get(0);
		if(point != null) {
			if(this.touchStart == null) {
				this.touchStart = new Point(point);
				int x = this.touchStart.x;
				int y = this.touchStart.y;
				// Button rows sit low on screen; a press with y of 718 or less is kept only for
				// the release logic.
				if(y > BTN_SOUND_Y) {
					switch(this.mode) {
					case MODE_MAIN:
						if(Collision.contains(x, y, BTN_SOUND_X, BTN_SOUND_Y, BTN_SOUND_W, BTN_SOUND_H)) {
							// Switches soundOn and musicOn together. Turning them on loads and
							// resumes SoundPlayer. Turning them off pauses it, stops effects and
							// releases it.
							if(ScreenConfig.soundOn) {
								ScreenConfig.musicOn = false;
								ScreenConfig.soundOn = false;
								SoundPlayer.INSTANCE.pause();
								SoundPlayer.INSTANCE.stopEffects();
								SoundPlayer.INSTANCE.release();
							} else {
								ScreenConfig.musicOn = true;
								ScreenConfig.soundOn = true;
								SoundPlayer.INSTANCE.load();
								SoundPlayer.INSTANCE.resume();
							}
						} else {
							if(Collision.contains(x, y, BTN_SETTINGS_X, BTN_SETTINGS_Y, BTN_SETTINGS_W, BTN_SETTINGS_H)) {
								this.setMode(MODE_SETTINGS);
							}

							if(Collision.contains(x, y, BTN_LEADERBOARD_X, BTN_LEADERBOARD_Y, BTN_LEADERBOARD_W, BTN_LEADERBOARD_H)) {
								// Posts message 0 to the activity's handler instead of acting
								// here.
								BFFAActivity.instance.handler.sendEmptyMessage(0);
							}
						}
						break;
					case MODE_SETTINGS:
						if(Collision.contains(x, y, BTN_BACK_X, BTN_BACK_Y, BTN_BACK_W, BTN_BACK_H)) {
							this.setMode(MODE_MAIN);
						}
					}
				}
			}
		} else if(this.touchStart != null) {
			// Only the main mode reacts to a release. Before shakeLocked is set, a release skips
			// the rest of the blink wait; after it is set, a release that began above the button
			// row moves to stage 1.
			switch(this.mode) {
			case MODE_MAIN:
				if(this.shakeLocked) {
					if(this.touchStart.y <= BTN_SOUND_Y) {
						BFFAActivity.instance.changeStage(1);
					}
				} else {
					this.startFrameAnim();
				}
			}

			// Clearing touchStart lets the next press be handled.
			this.touchStart = null;
		}

	}

	@Override
	public final void draw(Canvas canvas, Paint paint) {
		// X1/Y1 move image 166 and X2/Y2 move image 167 and the faded title. The offsets are
		// redrawn at random every frame within the current amplitude.
		switch(this.shakeState) {
		case SHAKE_ONCE:
			this.shakeX1 = AppUtil.randomRange(-4, 4);
			this.shakeY1 = AppUtil.randomRange(-4, 4);
			this.shakeX2 = AppUtil.randomRange(-4, 4);
			this.shakeY2 = AppUtil.randomRange(-4, 4);
			// Full-strength jitter lasts shakeDuration (300 ms) from shakeTime; then the amplitude
			// decays in damping.
			if(AppUtil.currentTime() - this.shakeTime > this.shakeDuration) {
				this.shakeTime = AppUtil.currentTime();
				this.shakeState = SHAKE_DAMPING;
			}

			this.shakeAmpX = SHAKE_INIT;
			this.shakeAmpY = SHAKE_INIT;
			break;
		case SHAKE_STRONG_SOUND:
			this.shakeX1 = AppUtil.randomRange(-6, 6);
			this.shakeY1 = AppUtil.randomRange(-6, 6);
			this.shakeX2 = AppUtil.randomRange(-6, 6);
			this.shakeY2 = AppUtil.randomRange(-6, 6);
			if(AppUtil.currentTime() - this.shakeTime > this.shakeDuration) {
				this.shakeTime = AppUtil.currentTime();
				this.shakeState = SHAKE_DAMPING;
			}

			this.shakeAmpX = SHAKE_STRONG;
			this.shakeAmpY = SHAKE_STRONG;
			break;
		case SHAKE_DAMPING:
			// Shrink the shake amplitude step by step until it stops
			if(AppUtil.currentTime() - this.shakeTime > SHAKE_DELAY) {
				this.shakeTime = AppUtil.currentTime();
				if(this.shakeAmpX > 0) {
					--this.shakeAmpX;
					--this.shakeAmpY;
					if(this.shakeAmpX <= 0) {
						this.shakeState = SHAKE_NONE;
						this.shakeLocked = true;
					}
				}
			}

			this.shakeX1 = AppUtil.randomRange(-this.shakeAmpX, this.shakeAmpX);
			this.shakeY1 = AppUtil.randomRange(-this.shakeAmpY, this.shakeAmpY);
			this.shakeX2 = AppUtil.randomRange(-this.shakeAmpX, this.shakeAmpX);
			this.shakeY2 = AppUtil.randomRange(-this.shakeAmpY, this.shakeAmpY);
		}

		ImageDrawer.drawImage(canvas, paint, Frames.get( 166), 240 + this.shakeX1, 400 + this.shakeY1, 0);
		ImageDrawer.drawImage(canvas, paint, Frames.get( 167), 240 + this.shakeX2, 415 + this.shakeY2, 0);
		// The two calls differ only in the fifth argument: 0 when soundOn is set and 1 when it is
		// not.
		if(ScreenConfig.soundOn) {
			AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get( 170), 123, 753, 0, 2, 0);
		} else {
			AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get( 170), 123, 753, 1, 2, 0);
		}

		ImageDrawer.drawImage(canvas, paint, Frames.get( 256), 52, 753, 0);
		ImageDrawer.drawImage(canvas, paint, Frames.get( 260), 422, 734, 0);
		Iterator iterator = this.bubbles.iterator();

		while(iterator.hasNext()) {
			Bubble bubble = (Bubble)iterator.next();
			bubble.drawBubble(canvas, paint);
		}

		// No title is drawn here. blinkCount rises every 100 ms, and on the eleventh tick (about
		// 1.1 s, with the first tick at once since blinkTime starts at 0) the zoom begins.
		switch(this.animPhase) {
		case PHASE_BLINK:
			if(AppUtil.currentTime() - this.blinkTime > 100L) {
				++this.blinkCount;
				if(this.blinkCount > 10) {
					this.startFrameAnim();
				}

				this.blinkTime = AppUtil.currentTime();
			}
			break;
		case PHASE_FRAME_ANIM:
			// Centres each size on (240, 124); for the first size 1768x1415 the top-left is (-644,
			// -583). After the sixth size (495x396) the index reaches 6, which starts the fade and
			// the strong shake.
			AppUtil.imageDrawer.drawScaled(canvas, paint, Frames.get( 168), 240 - this.frameWidth / 2, 124 - this.frameHeight / 2, this.frameWidth, this.frameHeight);
			if(AppUtil.currentTime() - this.frameTime > 50L) {
				++this.frameIndex;
				if(this.frameIndex >= this.frameSizes.length) {
					this.frameIndex = 0;
					this.animPhase = PHASE_FADE;
					this.shakeState = SHAKE_STRONG_SOUND;
					this.shakeTime = AppUtil.currentTime();
				} else {
					this.frameWidth = this.frameSizes[this.frameIndex][0];
					this.frameHeight = this.frameSizes[this.frameIndex][1];
				}

				this.frameTime = AppUtil.currentTime();
			}
			break;
		case PHASE_FADE:
			// Alpha is put back to 255 right after, so later draws are opaque.
			paint.setAlpha(this.alpha);
			ImageDrawer.drawImage(canvas, paint, Frames.get( 168), 240 + this.shakeX2, 124 + this.shakeY2, 0);
			paint.setAlpha(255);
			if(AppUtil.currentTime() - this.alphaTime > 100L) {
				// Starting at 255 with step 10 gives 265, clamped to 255, and the step flips to
				// -10. The value then runs 245 … 205, 195, clamps to 200 and turns back up.
				this.alpha += this.alphaStep;
				if(this.alpha >= 255) {
					this.alpha = 255;
					this.alphaStep = -this.alphaStep;
				} else if(this.alpha <= 200) {
					this.alpha = 200;
					this.alphaStep = -this.alphaStep;
				}

				this.alphaTime = AppUtil.currentTime();
			}
		}

		// Tracks whether canvas.save() was called, so that restore() is paired with it.
		boolean scaled = false;
		switch(this.mode) {
		case MODE_MAIN:
			switch(this.subState) {
			case SCALE_SHRINK:
				canvas.save();
				// Scales around (240, 800), so the panel grows from and shrinks into that point.
				canvas.scale(this.scales[this.scaleIndex], this.scales[this.scaleIndex], 240.0F, 800.0F);
				if(AppUtil.currentTime() - this.scaleTime > 50L) {
					--this.scaleIndex;
					if(this.scaleIndex < 0) {
						this.scaleIndex = 0;
						// Once the shrink is over, later frames in main mode hit the default case
						// and draw no panel.
						this.subState = MODE_MAIN;
					}

					this.scaleTime = AppUtil.currentTime();
				}

				ImageDrawer.drawImage(canvas, paint, Frames.get( 190), 240, 800, 2);
				ImageDrawer.drawImage(canvas, paint, Frames.get( 127), 448, 768, 0);
				AppUtil.textDrawer.drawText(canvas, paint, GameText.gameTitle, LevelData.tintRgb, LevelData.secondaryColor);
				canvas.restore();
				return;
			default:
				return;
			}
		case MODE_SETTINGS:
			switch(this.subState) {
			// There is no break, so the grow case falls into SCALE_ARRIVE. After three 50 ms steps
			// (0.2, 0.5, 0.8) the index passes the end, and the panel is then drawn unscaled.
			case SCALE_GROW:
				scaled = true;
				canvas.save();
				canvas.scale(this.scales[this.scaleIndex], this.scales[this.scaleIndex], 240.0F, 800.0F);
				if(AppUtil.currentTime() - this.scaleTime > 50L) {
					++this.scaleIndex;
					if(this.scaleIndex >= this.scales.length) {
						this.scaleIndex = 0;
						this.subState = SCALE_ARRIVE;
					}

					this.scaleTime = AppUtil.currentTime();
				}
			case SCALE_ARRIVE:
				break;
			case SCALE_SHRINK:
				scaled = true;
				canvas.save();
				canvas.scale(this.scales[this.scaleIndex], this.scales[this.scaleIndex], 240.0F, 800.0F);
				if(AppUtil.currentTime() - this.scaleTime > 50L) {
					--this.scaleIndex;
					if(this.scaleIndex < 0) {
						this.scaleIndex = 0;
						this.subState = MODE_MAIN;
					}

					this.scaleTime = AppUtil.currentTime();
				}
			}

			ImageDrawer.drawImage(canvas, paint, Frames.get( 190), 240, 800, 2);
			ImageDrawer.drawImage(canvas, paint, Frames.get( 127), 448, 768, 0);
			if(scaled) {
				canvas.restore();
			}
		}

	}

	@Override
	public final void enter() {
		super.enter();
		// The actor is made only once per scene; release() clears it so a later enter() makes a
		// new one.
		if(this.actor == null) {
			switch(AppUtil.random(2)) {
			case MODE_MAIN:
				this.actor = PrimaryActor.create();
				BFFAActivity.instance.spriteLayer.addChild(this.actor);
				break;
			default:
				this.actor = SecondaryActor.create();
				BFFAActivity.instance.spriteLayer.addChild(this.actor);
			}

			switch(AppUtil.random( 2)) {
			case MODE_MAIN:
				// The horizontal direction is picked at random from [-10, 0] or [0, 10], and the
				// vertical part is always -10.
				this.actor.setDirection(Position.of(AppUtil.randomRange(-10, 0), -10.0F));
				break;
			default:
				this.actor.setDirection(Position.of(AppUtil.randomRange(0, 10), -10.0F));
			}

			// Kept inactive until exit() turns it on.
			this.actor.setActive(false);
		}

		// Each call appends ten more bubbles to the existing list.
		for(int i = 0; i < 10; ++i) {
			this.bubbles.add(new Bubble(false));
		}
	}

	@Override
	public final void exit() {
		super.exit();
		SoundPlayer.INSTANCE.playTrack(0);
		// Needs enter() to have run first, because actor is only set there.
		this.actor.setActive(true);
		// When introShown is set, the intro is skipped: the title goes straight to the fade phase and
		// tapping is allowed at once.
		if(GameState.introShown) {
			this.animPhase = PHASE_FADE;
			this.shakeLocked = true;
		} else {
			GameState.introShown = true;
			// Only when sound is already on are musicOn set and the player loaded and resumed.
			if(ScreenConfig.soundOn) {
				ScreenConfig.musicOn = true;
				ScreenConfig.soundOn = true;
				SoundPlayer.INSTANCE.load();
				SoundPlayer.INSTANCE.resume();
			}
		}
	}

	@Override
	public final void release() {
		super.release();
		// After this, exit() must not run until enter() has created a new actor.
		if(this.actor != null) {
			this.actor.dispose();
			this.actor = null;
		}

		SoundPlayer.INSTANCE.pause();
	}
}
