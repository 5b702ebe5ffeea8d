/*
 * Serves as the base for game screens. enter rebuilds both resource lists from imageIds and
 * extraImageIds, then calls prepareResources so a subclass can add ids, then loads everything
 * through Frames. release unloads those same lists, so it is meant to follow enter.
 */
package com.bf.animation;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.jalnotia.bftool.res.Frames;

import java.util.ArrayList;

public class BaseScreen {
	protected int[] imageIds = new int[0], extraImageIds = new int[0];
	protected ArrayList imageList = new ArrayList();
	protected ArrayList extraImageList = new ArrayList();

	public void update() {
	}

	public void draw(Canvas canvas, Paint paint) {
	}

	public void enter() {
		// Clearing first keeps ids from an earlier enter from being loaded a second time.
		imageList.clear();
		extraImageList.clear();
		for (int i : imageIds) {
			imageList.add(new Integer(i));
		}
		for (int i : extraImageIds) {
			extraImageList.add(new Integer(i));
		}
		prepareResources();
		Frames.load(imageList, extraImageList);
	}

	// Lets a screen add further resource ids before they are loaded.
	public void prepareResources() {
	}

	public void exit() {
	}

	public void release() {
		Frames.unload(imageList, extraImageList);
	}
}
