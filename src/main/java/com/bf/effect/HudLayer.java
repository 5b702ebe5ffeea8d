/*
 * Keeps one touch layer on viewport 0 that shows a marker under the finger while it is down and
 * hides it by scaling it to zero. The marker is built in onEnter, so the touch handlers expect the
 * layer to have entered first. refresh checks for null because it can be called before that.
 */
package com.bf.effect;

import android.view.MotionEvent;

import com.abc.game.main.BFFAActivity;
import com.joniy.graphics.Marker;
import com.joniy.node.Layer;
import com.joniy.types.Position;
import com.joniy.types.Viewport;

public final class HudLayer extends Layer {

    protected HudLayer() {
        super(Viewport.get(0));
        prepare();
    }

    // marker follows the touch point
    private Marker overlay;

    private static HudLayer instance;

    /**
     * Replaces any earlier instance, disposing it first, and adds the new one, hidden, to the
     * activity's sprite layer.
     */
    public static void create() {
        if (instance != null) {
            instance.dispose();
        }
        instance = new HudLayer();
        instance.setVisible(false);
        BFFAActivity.instance.spriteLayer.addChild(instance);
    }

    public static HudLayer getInstance() {
        if (instance == null) {
            if (instance == null) {
                instance = new HudLayer();
                BFFAActivity.instance.spriteLayer.addChild(instance);
            }
            return instance; 
        }
        synchronized (instance) {
            if (instance == null) {
                instance = new HudLayer();
                BFFAActivity.instance.spriteLayer.addChild(instance);
            }
            return instance;
        }
    }

    @Override
    public final void onEnter() {
        super.onEnter();

        overlay = Marker.create();
        // Scale 0 keeps the marker invisible until the first touch.
        overlay.setScale(0.0F);

        addChild(overlay);
    }

    @Override
    public final boolean onTouchDown(MotionEvent event) {
    	Position p = toPosition(event);
    	// The scale is the marker's width over its texture width, and onTouchUp sets it back to 0
    	// to hide the marker again.
    	overlay.setScale(overlay.getWidth() / overlay.getTextureWidth());
        overlay.setPosition(p);
    	return super.onTouchDown(event);
    }

    @Override
    public final boolean onTouchUp(MotionEvent event) {
    	overlay.setScale(0.0F);
        return super.onTouchUp(event);
    }

    public final void refresh() {
        if (overlay != null){
        	overlay.update();
        }
    }

    @Override
    public final boolean onTouchMove(MotionEvent event) {
        Position p = toPosition(event);
        overlay.setPosition(p);
        return super.onTouchMove(event);
    }
}
