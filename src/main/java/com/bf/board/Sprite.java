/*
 * Board piece drawn inside an 80-pixel square around its cell center and owned by a
 * SpriteController. animState (0 to 7) picks what is drawn, and state adds behaviour on top: 2
 * shakes the piece until it switches to 3, 1 shows a pulsing countdown number, and 4 emits a
 * particle toward a fixed target. draw shifts x and y for the shake and puts them back at the end.
 * setAnimState keeps the game screen's sprite list in step with kinds 3 to 5, and launch fires a
 * colored effect.
 */
package com.bf.board;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.abc.game.main.BFFAActivity;
import com.jalnotia.bftool.AppUtil;
import com.jalnotia.bftool.res.Frames;
import com.bf.game.ObjectManager;
import com.bf.effect.ParticleManager;
import com.bf.effect.SpriteFactory;
import com.game.tool.LevelData;
import com.joniy.types.Position;

import java.util.ArrayList;

public final class Sprite{
	public int x;
	public int y;
	/**
	 * lastTime and idleCount time the shake of state 2; resetIdle starts them.
	 */
	private long lastTime;
	private int idleCount;
	private int dx;
	private int dy;
	private int mode;
	private int frame;
	private int state;
	private int scaleIndex;
	private int scaleState;
	private int angle;
	private int rotIndex;
	private int barWidth;
	private int barHeight;
	private int frameDelay=100;
	private int stage;
	private int subState;
	private int imageIndex;
	private int animState;
	/**
	 * Pivot, in bitmap pixels, of the spinning overlay frame 13.
	 */
	private int center=50;
	private long lastRotateTime;
	private long scaleTime;
	private long frameTime;
	private Position target;
	public SpriteController holder;
	public Point2 point;
	/**
	 * countdown is the value just set and shownCountdown is the one drawn; any difference between
	 * them starts the pulse in draw.
	 */
	public int countdown;
	public int shownCountdown;
	
	public Sprite(int x_,int y_,int imageIndex_,Point2 position,SpriteController holder_) {
		x=x_;
		y=y_;
		imageIndex=imageIndex_;
		animState=0;
		point=position;
		holder=holder_;
	}
	public final void resetIdle(){
		lastTime=AppUtil.currentTime();
		idleCount=0;
	}
	public final void setVariant(int index){
		mode=index;
	}
	public final void draw(Canvas canvas,Paint paint){
		int  x_1=x;
		int  y_1=y;
		switch(state){
		  case 2:
		  // shake around the cell
		  dx=AppUtil.randomRange(-4,4);
		  dy=AppUtil.randomRange(-4,4);
		  if(AppUtil.currentTime()-lastTime>50){
			  idleCount++;
			  if(idleCount>20){
				  setState(3);
			  }
		  }
		  x+=dx;
		  y+=dy;
		  break;
		}
		canvas.save();
		// Everything drawn is clipped to 40 pixels on each side of the center; the matching
		// restore is at the end of draw.
		canvas.clipRect(x - 40, y - 40, x + 40, y + 40);
		switch (this.animState) {
		case 0:
			AppUtil.imageDrawer.drawImage(canvas, paint,
					Frames.get(LevelData.downFrameIds[imageIndex]), x, y,
					0);
			break;
		case 1:
			// (5 - chainLength) * 10 is divided by 5 after the multiply, so this trims 2 px per
			// step below 5. For example, width 60 and chainLength 2 give 60 - 6 = 54.
			barWidth=Frames.get(LevelData.leftFrameIds[imageIndex]).getWidth()-(5-LevelData.chainLength)*10/5;
		    if(LevelData.chainLength<5){
		    	if(LevelData.chainLength>0){
		    		Bitmap bitmap = Frames.get(13);
		    		canvas.save();
		    		Matrix matrix = new Matrix();
		    		// Rotate about bitmap point (center, center), scale the bitmap to a barWidth
		    		// square, then translate so that pivot lands on (x, y); angle steps 10 degrees
		    		// per 50 ms. A chainLength of 0 or below draws no overlay.
		    		matrix.setRotate(angle, center, center);
		    		float scaleX = (float) barWidth / bitmap.getWidth();
		    		float scaleY = (float) barWidth / bitmap.getHeight();
		    		matrix.postScale(scaleX, scaleY);
		    		matrix.postTranslate(x - center * scaleX, y - center * scaleY);
		    		canvas.drawBitmap(bitmap, matrix, paint);
		    		canvas.restore();
		    		
					if (AppUtil.currentTime() - this.lastRotateTime > 50) {
						angle += 10;
						if (angle >= 360)
							angle -= 360;
						this.lastRotateTime = AppUtil.currentTime();
					}
		    	   }	 	  	
		    }else{
		    	// With chainLength 5 or more, frame 13 spins about (center, center). It advances
		    	// 30 degrees per 50 ms and wraps below 360.
		    	AppUtil.imageDrawer.drawRotated(
						canvas,
						paint,
						Frames.get(13),center,center,angle, x, y);
				if (AppUtil.currentTime() - this.lastRotateTime > 50) {
					angle += 30;
					if (angle >= 360)
						angle -= 360;
					this.lastRotateTime = AppUtil.currentTime();
				}
	    	}
		    
		    canvas.save();
		    // The tilt steps through LevelData.offsetsX once per draw, not per unit of time, and
		    // wraps to the first entry.
		    canvas.rotate(LevelData.offsetsX[rotIndex],x,y);
		    rotIndex++;
		    if(rotIndex>=LevelData.offsetsX.length){
		    	rotIndex=0;
		    }
			if (LevelData.chainLength < 5) {
				// Height keeps the frame's aspect ratio: a 60 by 40 frame at barWidth 54 is drawn
				// 54 by 36, with its top-left corner half that size away from the center.
				barHeight = barWidth
						* Frames.get(LevelData.leftFrameIds[imageIndex])
								.getHeight()
						/ Frames.get(LevelData.leftFrameIds[imageIndex])
								.getWidth();
				AppUtil.imageDrawer
						.drawScaled(
								canvas,
								paint,
								Frames.get(LevelData.leftFrameIds[imageIndex]),
								x - barWidth / 2, y - barHeight / 2, barWidth,
								barHeight);
			} else {
				AppUtil.imageDrawer.drawImage(canvas, paint, Frames
						.get(LevelData.leftFrameIds[imageIndex]), x, y, 0);
			}
			// The down frame is drawn last, over the left frame and under the same tilt.
			AppUtil.imageDrawer.drawImage(canvas, paint,
					Frames.get(LevelData.downFrameIds[imageIndex]), x, y, 0);
			canvas.restore();
			break;
		case 2:
			AppUtil.imageDrawer.drawImage(canvas, paint,
					Frames.get(LevelData.downFrameIds[imageIndex]), x, y, 0);
			AppUtil.imageDrawer.drawImage(canvas, paint, Frames.get(18), x, y, 0);
			break;
		case 3:
			// Kinds 3, 4 and 5 use cell 0, 1 or 2 of frame 17 as a base and loop cells 0 to 5 of
			// frame 197, 198 or 199 every frameDelay ms.
			AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(17), x, y, 0, 4, 0);
			AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(197), x, y, frame, 6,
					0);
			if (AppUtil.currentTime() - frameTime > frameDelay) {
				frame += 1;
				if (frame > 5) {
					frame = 0;
				}
				frameTime = AppUtil.currentTime();
			}

			break;
		case 4:
			AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(17), x, y, 1, 4, 0);
			AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(198), x, y, frame, 6,
					0);
			if (AppUtil.currentTime() - frameTime > frameDelay) {
				frame += 1;
				if (frame > 5) {
					frame = 0;
				}
				frameTime = AppUtil.currentTime();
			}

			break;
		case 5:
			AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(17), x, y, 2, 4, 0);
			AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(199), x, y, frame, 6,
					0);
			if (AppUtil.currentTime() - frameTime > frameDelay) {
				frame += 1;
				if (frame > 5) {
					frame = 0;
				}
				frameTime = AppUtil.currentTime();
			}

			break;
		case 6:
			// Two cells alternate every frameDelay ms.
			AppUtil.imageDrawer.drawFrame(canvas, paint, Frames.get(20), x, y, frame, 2,
					0);
			if (AppUtil.currentTime() - frameTime > frameDelay) {
				frame += 1;
				if (frame > 1) {
					frame = 0;
				}
				frameTime = AppUtil.currentTime();
			}
			break;
		case 7:
			// Stage 0 shows frame 19 at half size for 80 ms; stage 1 holds it at full size and
			// checks once a second, moving on when random(4) returns 0; stage 2 loops its cells.
			// Only setAnimState resets stage to 0.
			switch (stage) {
			case 0:
				switch (subState) {
				case 0:
					canvas.save();
					canvas.clipRect(x - 40, y - 40, x + 40, y + 40);
					canvas.scale(0.5f, 0.5f, x, y);
					AppUtil.imageDrawer.drawFrame(canvas, paint,
							Frames.get(19), x, y, 0, 4, 0);
					canvas.restore();
					if (AppUtil.currentTime() - frameTime > 80) {
						subState = 0;
						stage = 1;
						frameTime = AppUtil.currentTime();
					}
					break;
				}
				break;
			case 1:
				AppUtil.imageDrawer.drawFrame(canvas, paint,
						Frames.get(19), x, y, 0, 4, 0);
				if (AppUtil.currentTime() - frameTime > 1000) {
					switch(AppUtil.random(4)){
					case 0:
					  subState = 0;
					  stage = 2;
					  break;
					}
					frameTime = AppUtil.currentTime();
				}
				break;
			case 2:
					if (subState < 0) {
						AppUtil.imageDrawer.drawFrame(canvas, paint,
								Frames.get(19), x, y, 0,
								4, 0);
					} else {
						AppUtil.imageDrawer.drawFrame(canvas, paint,
								Frames.get(19), x, y, subState,
								4, 0);
					}
	
					if (AppUtil.currentTime() - frameTime > 80) {
						subState++;
						// A draw of -40 holds cell 0 for about 40 steps of 80 ms, 3.2 s, before
						// cells 0 to 3 play again.
						if (subState > 3) {
							// negative values hold the first frame for a random pause
							subState =AppUtil.randomRange(-100, 1);
						}
						frameTime = AppUtil.currentTime();
					}
				break;
			}
			break;
		}
		switch(state){
		   case 1:	
			   boolean isSave=false;
			   // A countdown change starts a pulse along scaleCurve, one step per 50 ms. At step 2 the
			   // shown number switches to the new countdown, in mid-pulse, and the else branch
			   // finishes the curve.
			   if(shownCountdown!=countdown){
				   switch(scaleState){
				   case 0:
					   scaleState=1;
					   scaleIndex=0;
					   canvas.save();
					   canvas.scale(LevelData.scaleCurve[scaleIndex],LevelData.scaleCurve[scaleIndex],x,y);
					   isSave=true;
					   break;
				   case 1:
					   canvas.save();
					   canvas.scale(LevelData.scaleCurve[scaleIndex],LevelData.scaleCurve[scaleIndex],x,y);
					   isSave=true;
					   if(AppUtil.currentTime()-scaleTime>50){
						   scaleIndex++;
						   if(scaleIndex>=LevelData.scaleCurve.length){
							    scaleIndex=0;
							    scaleState=0;
						   }else{
							    if(scaleIndex==2){
							    	shownCountdown=countdown;
							    }
						   }
						   scaleTime=AppUtil.currentTime();
					   }
					   break;
				   }
			   }else{
				   switch(scaleState){
				   case 0:
					   break;
				   case 1:
					   canvas.save();
					   canvas.scale(LevelData.scaleCurve[scaleIndex],LevelData.scaleCurve[scaleIndex],x,y);
					   isSave=true;
					   if(AppUtil.currentTime()-scaleTime>50){
						   scaleIndex++;
						   if(scaleIndex>=LevelData.scaleCurve.length){
							    scaleIndex=0;
							    scaleState=0;
						   }
						   scaleTime=AppUtil.currentTime();
					   }
					   break;
				   }
			   }
			   AppUtil.imageDrawer.drawNumber(canvas,paint,Frames.get(16),shownCountdown,x,y,0,5);
			   // isSave records whether a scale was pushed, so this restore matches a save.
			   if(isSave){
				 canvas.restore();  
			   }
			   break;
		
		}
		canvas.restore();
		// Resetting x and y keeps the shake offset from accumulating.
		x=x_1;
		y=y_1;
	}
	/**
	 * setState(4) and launch read the fields of target, so a null target throws
	 * NullPointerException there.
	 */
	public final void setTarget(Position target_){
		target=target_;
	}
	public final int getState(){
		return state;
	}
	/**
	 * Only state 4 acts at once: the particle starts at target and heads to enemyTarget with flag
	 * true when mode is 0, otherwise to playerTarget with flag false.
	 */
	public final void setState(int state_){
		state=state_;
		ArrayList list;
		switch(state){
		case 4:
			 list=ParticleManager.instance.acquire();
			try{
			 switch(mode){
			 case 0:
				list.add(ParticleManager.instance.createParticle(target.x,target.y,LevelData.enemyTarget.x,LevelData.enemyTarget.y,animState,true));
				break;
			 default:
				list.add(ParticleManager.instance.createParticle(target.x,target.y,LevelData.playerTarget.x,LevelData.playerTarget.y,animState,false));
				break;
			 }
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				// release sits in finally so it follows every acquire even when adding throws; the
				// exception is printed and swallowed.
				ParticleManager.instance.release();
			}
			break;
		}
	}
	public final int getAnimState() {
		return this.animState;
	}
	/**
	 * Kinds 3, 4 and 5 send an effect from the right panel to target. Every kind resets countdown and
	 * shownCountdown to the same value, so no pulse starts.
	 */
	public final void launch(int kind) {
		switch (kind) {
		default:
			break;
		case 3:
			ObjectManager.getInstance().add(
					SpriteFactory.instance.createRedEffect(
							LevelData.enemyTarget.x,
							LevelData.enemyTarget.y, target.x, target.y,
							this));
			break;
		case 4:
			ObjectManager.getInstance().add(
					SpriteFactory.instance.createBlueEffect(
							LevelData.enemyTarget.x,
							LevelData.enemyTarget.y, target.x, target.y,
							this));
			break;
		case 5:
			ObjectManager.getInstance().add(
					SpriteFactory.instance.createGreenEffect(
							LevelData.enemyTarget.x,
							LevelData.enemyTarget.y, target.x, target.y,
							this));
			break;
		}
		countdown=3;
		shownCountdown=3;
	}

	public final int getImageIndex() {
		return this.imageIndex;
	}

	/**
	 * Kinds 3, 4 and 5 switch to state 1 to show the countdown and add this sprite to the game
	 * screen, then the default branch below sets animState. Values outside 0, 1, 2, 6 and 7 only
	 * set animState.
	 */
	public final void setAnimState(int newState) {
	    switch(newState){
	    case 3:
	 	   setState(1);
	 	   BFFAActivity.instance.gameScreen.addSprite(this);
	 	    break;
	    case 4:
	    	setState(1);
	    	BFFAActivity.instance.gameScreen.addSprite(this);
	    	break;
	    case 5:
	    	setState(1);
	    	BFFAActivity.instance.gameScreen.addSprite(this);
	    	break;
	    }
		switch (newState) {
		default:
			this.animState = newState;
			break;
		// These kinds restart frame timing. Leaving kind 3, 4 or 5 while state is still 1 keeps
		// the old animState and screen entry; otherwise the sprite is removed from the screen
		// first. For example, startEffect sets state 4 before calling setAnimState(0), so the
		// sprite is removed and becomes 0.
		case 0:
		case 1:
		case 2:
		case 6:
		case 7:
				this.frameTime = AppUtil.currentTime();
				this.stage=0;
				this.subState=0;
				this.frame = 0;
				switch (this.animState) {
				case 3:
				case 4:
				case 5:
					switch(state){
				      case 1:
				    	break;
					  default:
					    BFFAActivity.instance.gameScreen.removeSprite(this);
					    this.animState = newState;
					    break;
					}
					break;
				default:
					this.animState = newState;
					break;
				}
			break;
		}
	}

}
