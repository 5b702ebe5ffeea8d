/*
 * Steps through captioned hint images: advance picks the next entry, and draw, called every frame,
 * fades and slides it in while the previous image fades and slides out. The main state follows the
 * current entry (1 fading in, 2 shown, 3 fading out, 0 idle, 4 finished) and secondState follows
 * the outgoing one; both read index, prevIndex and the shared alphas and offsets tables. Each
 * track steps at most once per draw, after 50 ms. Besides the image and caption, frame 190 is
 * drawn at a fixed spot while an entry fades in or is shown.
 */
package com.bf.animation;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.jalnotia.bftool.AppUtil;
import com.jalnotia.bftool.res.Frames;
import com.game.tool.LevelData;
import com.game.tool.LevelData2;

public final class TileSliderHint
{
	private long frameTime;
	/**
	 * Kept apart from frameTime so the incoming and outgoing fades step independently.
	 */
	private long secondFrameTime;
	private int frame;
	private int secondFrame;
	private int state;
	private int secondState;
	private int index;
	/**
	 * Stays -1 until the second advance, so the first call starts no outgoing fade.
	 */
	private int prevIndex;
	private int[] alphas = {100, 200, 255};
	private int[] offsets = {100, 50, 20};
	// per image: left x, y and right x, y; a kind of 0 selects the left pair, any other kind the pair it indexes
	private final int[][] positions = {{96, 567, 396, 567}, {184, 569, 306, 569}, {53, 600, 440, 600}, {124, 612, 363, 612}, {84, 650, 414, 650}, {78, 460, 389, 460}, {84, 650, 414, 650}, {84, 650, 414, 650}, {84, 650, 414, 650}};
	private String[] texts;
	private int[] imageIds;
	/**
	 * The kind is used as the positions column for x, with y in the next column, so only 0 and 2
	 * line up with a pair. Any kind other than 0 draws transformed.
	 */
	private int[] kinds;

	/**
	 * The arrays are indexed in parallel by entry and must cover every index below texts.length.
	 */
	public TileSliderHint(String[] texts, int[] imageIds, int[] kinds)
	{
		this.texts = texts;
		this.imageIds = imageIds;
		this.kinds = kinds;
		this.index = -1;
		this.prevIndex = -1;
	}

	/**
	 * Only 1 and 3 reset frame, to the start of a fade-in or a fade-out.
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
	 * The 0 case sets state 4 when no entry remains, so the end is reported only after the last
	 * image has faded.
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

	/**
	 * The outgoing entry is drawn after the current one, so it lies over it while both fade.
	 */
	public final void draw(Canvas canvas, Paint paint)
	{
		switch (this.state) {
			case 1:
				// fading and sliding in
				paint.setAlpha(this.alphas[this.frame]);
				switch (this.kinds[this.index]) {
					case 0:
						// For row 0, x goes -4, 46, 76 during the fade, then 96 once shown.
						AppUtil.imageDrawer.drawImage(canvas, paint, Frames.get(LevelData2.resourceIds[this.imageIds[this.index]]), this.positions[this.imageIds[this.index]][this.kinds[this.index]] - this.offsets[this.frame], this.positions[this.imageIds[this.index]][(this.kinds[this.index] + 1)], 0);
						break;
					default:
						// Mirrored from the right: row 0 goes 496, 446, 416, then 396.
						AppUtil.imageDrawer.drawTransformed(canvas, paint, Frames.get(LevelData2.resourceIds[this.imageIds[this.index]]), this.positions[this.imageIds[this.index]][this.kinds[this.index]] + this.offsets[this.frame], this.positions[this.imageIds[this.index]][(this.kinds[this.index] + 1)], 0, 4);
						break;
				}
				// Drawn between the image and the caption, using the fade alpha during fade-in.
				AppUtil.imageDrawer.drawImage(canvas, paint, Frames.get(190), 232, 714, 0);
				AppUtil.textDrawer.drawText(canvas, paint, this.texts[this.index], 8, 650, 462, 131, LevelData.borderColor, LevelData.fillColor, 2);
				paint.setAlpha(255);
				// After three steps the frame stays at 2, and state 2 then draws with no offset.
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
					case 0:
						AppUtil.imageDrawer.drawImage(canvas, paint, Frames.get(LevelData2.resourceIds[this.imageIds[this.index]]), this.positions[this.imageIds[this.index]][this.kinds[this.index]], this.positions[this.imageIds[this.index]][(this.kinds[this.index] + 1)], 0);
						break;
					default:
						AppUtil.imageDrawer.drawTransformed(canvas, paint, Frames.get(LevelData2.resourceIds[this.imageIds[this.index]]), this.positions[this.imageIds[this.index]][this.kinds[this.index]], this.positions[this.imageIds[this.index]][(this.kinds[this.index] + 1)], 0, 4);
						break;
				}
				AppUtil.imageDrawer.drawImage(canvas, paint, Frames.get(190), 232, 714, 0);
				AppUtil.textDrawer.drawText(canvas, paint, this.texts[this.index], 8, 650, 462, 131, LevelData.borderColor, LevelData.fillColor, 2);
				break;
			case 3:
				// Fade-out of the current entry: frames run from 2 back to 0 without the caption
				// or frame 190, ending in state 0.
				paint.setAlpha(this.alphas[this.frame]);
				switch (this.kinds[this.index]) {
					case 0:
						AppUtil.imageDrawer.drawImage(canvas, paint, Frames.get(LevelData2.resourceIds[this.imageIds[this.index]]), this.positions[this.imageIds[this.index]][this.kinds[this.index]] - this.offsets[this.frame], this.positions[this.imageIds[this.index]][(this.kinds[this.index] + 1)], 0);
						break;
					default:
						AppUtil.imageDrawer.drawTransformed(canvas, paint, Frames.get(LevelData2.resourceIds[this.imageIds[this.index]]), this.positions[this.imageIds[this.index]][this.kinds[this.index]] + this.offsets[this.frame], this.positions[this.imageIds[this.index]][(this.kinds[this.index] + 1)], 0, 4);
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
		// Frames run backwards from 2, so the old image moves further out and grows fainter on the
		// side it entered from.
		switch (this.secondState) {
			case 3:
				// the previous image fading and sliding out
				paint.setAlpha(this.alphas[this.secondFrame]);
				switch (this.kinds[this.prevIndex]) {
					case 0:
						AppUtil.imageDrawer.drawImage(canvas, paint, Frames.get(LevelData2.resourceIds[this.imageIds[this.prevIndex]]), this.positions[this.imageIds[this.prevIndex]][this.kinds[this.prevIndex]] - this.offsets[this.secondFrame], this.positions[this.imageIds[this.prevIndex]][(this.kinds[this.prevIndex] + 1)], 0);
						break;
					default:
						AppUtil.imageDrawer.drawTransformed(canvas, paint, Frames.get(LevelData2.resourceIds[this.imageIds[this.prevIndex]]), this.positions[this.imageIds[this.prevIndex]][this.kinds[this.prevIndex]] + this.offsets[this.secondFrame], this.positions[this.imageIds[this.prevIndex]][(this.kinds[this.prevIndex] + 1)], 0, 4);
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
	 * Ignored in states 1, 3 and 4, so calls made during a fade are lost. The call that moves
	 * index to texts.length shows nothing new; only the last image fades, and that fade then ends
	 * in state 4.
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
						// With an empty texts array this runs on the first call, and since no
						// outgoing fade starts, the state never reaches 4.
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
