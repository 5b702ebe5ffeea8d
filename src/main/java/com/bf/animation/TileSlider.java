/*
 * Steps through captioned images: advance moves to the next entry, and draw, called every frame,
 * fades and slides that entry's image in while the previous image fades and slides out. Two tracks
 * share index, prevIndex and the alphas and offsets tables: state follows the current entry (0
 * idle, 1 fading in, 2 shown, 3 fading out, 4 finished) and secondState follows the outgoing one
 * (3 fading out, 0 done). Each track steps at most once per draw, and only after 50 ms have passed
 * since its last step. Callers poll getState for 4, which is reached once advance has passed the
 * last entry and that entry's image has faded.
 */
package com.bf.animation;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.jalnotia.bftool.AppUtil;
import com.jalnotia.bftool.res.Frames;
import com.game.tool.LevelData;
import com.game.tool.LevelData2;

public final class TileSlider
{
	/**
	 * Time of the current fade's last step. It is not reset when a fade starts, so after a pause
	 * of over 50 ms frame 0 lasts for a single draw.
	 */
	private long frameTime;
	private long secondFrameTime;
	private int frame;
	private int secondFrame;
	private int state;
	private int secondState;
	/**
	 * -1 before the first advance and texts.length after the last one, when the main track draws
	 * nothing.
	 */
	private int index;
	private int prevIndex;
	/**
	 * Indexed by frame together with offsets: frame 0 is faint and 100 px out, frame 2 is opaque
	 * and 20 px out.
	 */
	private int[] alphas = {100, 200, 255};
	private int[] offsets = {100, 50, 20};
	// per image: left x, y and right x, y; a kind of 0 or 2 selects the pair
	private final int[][] positions = {{84, 363, 379, 363}, {160, 357, 307, 357}, {53, 600, 440, 600}, {124, 612, 363, 612}, {84, 650, 414, 650}, {78, 456, 389, 456}, {84, 650, 414, 650}, {84, 650, 414, 650}, {84, 650, 414, 650}};
	private String[] texts;
	private int[] imageIds;
	/**
	 * Per entry: -1 draws frame 243 at the origin, 0 slides in from the left, and 2 draws
	 * transformed and slides in from the right.
	 */
	private int[] kinds;

	public TileSlider(String[] texts, int[] imageIds, int[] kinds)
	{
		this.texts = texts;
		this.imageIds = imageIds;
		this.kinds = kinds;
		this.index = -1;
		this.prevIndex = -1;
	}

	/**
	 * Other states leave frame alone, so state 2 keeps the last fade-in frame.
	 */
	private void setState(int newState)
	{
		this.state = newState;
		switch (newState) {
			case 1:
				this.frame = 0;
				break;
			case 3:
				this.frame = this.offsets.length - 1;
				break;
			default:
				break;
		}
	}

	/**
	 * When index is already past the last entry, the end of this fade sets the main state to 4, so
	 * the finish waits until the last image is gone.
	 */
	private void setSecondState(int newState)
	{
		switch (newState) {
			case 0:
				if (this.index >= this.texts.length) {
					this.setState(4);
				}
				break;
			case 1:
				this.secondFrame = 0;
				break;
			case 3:
				this.secondFrame = this.offsets.length - 1;
				break;
			default:
				break;
		}
		this.secondState = newState;
	}

	public final int getState()
	{
		return this.state;
	}

	public final void draw(Canvas canvas, Paint paint)
	{
		switch (this.state) {
			case 1:
				// fading and sliding in
				paint.setAlpha(this.alphas[this.frame]);
				switch (this.kinds[this.index]) {
					case -1:
						AppUtil.imageDrawer.drawImage(canvas, paint, Frames.get(243), 0, 0, 5);
						break;
					case 0:
						// For row 0, x goes -16, 34, 64 over the fade, then 84 once shown.
						AppUtil.imageDrawer.drawImage(canvas, paint, Frames.get(LevelData2.resourceIds[this.imageIds[this.index]]), this.positions[this.imageIds[this.index]][this.kinds[this.index]] - this.offsets[this.frame], this.positions[this.imageIds[this.index]][(this.kinds[this.index] + 1)], 0);
						break;
					case 2:
						AppUtil.imageDrawer.drawTransformed(canvas, paint, Frames.get(LevelData2.resourceIds[this.imageIds[this.index]]), this.positions[this.imageIds[this.index]][this.kinds[this.index]] + this.offsets[this.frame], this.positions[this.imageIds[this.index]][(this.kinds[this.index] + 1)], 0, 4);
						break;
					default:
						break;
				}
				AppUtil.textDrawer.drawText(canvas, paint, this.texts[this.index], 23, 626, 434, 147, LevelData.borderColor, LevelData.fillColor, 2);
				paint.setAlpha(255);
				// The fade takes three steps in all. Afterwards the frame stays at 2 and the shown
				// state draws with no offset.
				if (AppUtil.currentTime() - this.frameTime > 50L) {
					this.frame = (this.frame + 1);
					if (this.frame >= this.offsets.length) {
						this.frame = (this.offsets.length - 1);
						this.setState(2);
					}
					this.frameTime = AppUtil.currentTime();
				}
				break;
			case 2:
				switch (this.kinds[this.index]) {
					case -1:
						AppUtil.imageDrawer.drawImage(canvas, paint, Frames.get(243), 0, 0, 5);
						break;
					case 0:
						AppUtil.imageDrawer.drawImage(canvas, paint, Frames.get(LevelData2.resourceIds[this.imageIds[this.index]]), this.positions[this.imageIds[this.index]][this.kinds[this.index]], this.positions[this.imageIds[this.index]][(this.kinds[this.index] + 1)], 0);
						break;
					case 2:
						AppUtil.imageDrawer.drawTransformed(canvas, paint, Frames.get(LevelData2.resourceIds[this.imageIds[this.index]]), this.positions[this.imageIds[this.index]][this.kinds[this.index]], this.positions[this.imageIds[this.index]][(this.kinds[this.index] + 1)], 0, 4);
						break;
					default:
						break;
				}
				AppUtil.textDrawer.drawText(canvas, paint, this.texts[this.index], 23, 626, 434, 147, LevelData.borderColor, LevelData.fillColor, 2);
				break;
			case 3:
				paint.setAlpha(this.alphas[this.frame]);
				switch (this.kinds[this.index]) {
					case -1:
						AppUtil.imageDrawer.drawImage(canvas, paint, Frames.get(243), 0, 0, 5);
						break;
					case 0:
						AppUtil.imageDrawer.drawImage(canvas, paint, Frames.get(LevelData2.resourceIds[this.imageIds[this.index]]), this.positions[this.imageIds[this.index]][this.kinds[this.index]] - this.offsets[this.frame], this.positions[this.imageIds[this.index]][(this.kinds[this.index] + 1)], 0);
						break;
					case 2:
						AppUtil.imageDrawer.drawTransformed(canvas, paint, Frames.get(LevelData2.resourceIds[this.imageIds[this.index]]), this.positions[this.imageIds[this.index]][this.kinds[this.index]] + this.offsets[this.frame], this.positions[this.imageIds[this.index]][(this.kinds[this.index] + 1)], 0, 4);
						break;
					default:
						break;
				}
				paint.setAlpha(255);
				if (AppUtil.currentTime() - this.frameTime > 50L) {
					this.frame = (this.frame - 1);
					if (this.frame < 0) {
						this.frame = 0;
						this.setState(0);
					}
					this.frameTime = AppUtil.currentTime();
				}
				break;
			default:
				break;
		}
		// The outgoing image runs its frames backwards and leaves on the side it came in from:
		// kind 0, row 0 goes 64, 34, -16.
		switch (this.secondState) {
			case 3:
				// the previous image fading and sliding out
				paint.setAlpha(this.alphas[this.secondFrame]);
				switch (this.kinds[this.prevIndex]) {
					case -1:
						AppUtil.imageDrawer.drawImage(canvas, paint, Frames.get(243), 0, 0, 5);
						break;
					case 0:
						AppUtil.imageDrawer.drawImage(canvas, paint, Frames.get(LevelData2.resourceIds[this.imageIds[this.prevIndex]]), this.positions[this.imageIds[this.prevIndex]][this.kinds[this.prevIndex]] - this.offsets[this.secondFrame], this.positions[this.imageIds[this.prevIndex]][(this.kinds[this.prevIndex] + 1)], 0);
						break;
					case 2:
						AppUtil.imageDrawer.drawTransformed(canvas, paint, Frames.get(LevelData2.resourceIds[this.imageIds[this.prevIndex]]), this.positions[this.imageIds[this.prevIndex]][this.kinds[this.prevIndex]] + this.offsets[this.secondFrame], this.positions[this.imageIds[this.prevIndex]][(this.kinds[this.prevIndex] + 1)], 0, 4);
						break;
					default:
						break;
				}
				paint.setAlpha(255);
				if (AppUtil.currentTime() - this.secondFrameTime > 50L) {
					this.secondFrame = (this.secondFrame - 1);
					if (this.secondFrame < 0) {
						this.secondFrame = 0;
						this.setSecondState(0);
					}
					this.secondFrameTime = AppUtil.currentTime();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Acts only in states 0 and 2, so calls made during a fade are dropped. With three texts, four
	 * calls take index from -1 to 3; the fourth call shows nothing new, and the fade of entry 2
	 * then leads to state 4.
	 */
	public final void advance()
	{
		switch (this.state) {
			case 0:
			case 2:
				if (this.index < this.texts.length) {
					this.prevIndex = this.index;
					this.index = (this.index + 1);
					if (this.index < this.texts.length) {
						this.setState(1);
					} else {
						// With an empty texts array this branch runs on the first call, no
						// outgoing fade starts, and the state stays 0 and never reaches 4.
						this.setState(0);
					}
					switch (this.prevIndex) {
						case -1:
							break;
						default:
							this.setSecondState(3);
							break;
					}
				}
				break;
			default:
				break;
		}
	}
}
