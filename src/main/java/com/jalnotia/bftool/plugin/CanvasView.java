/*
 * SurfaceView that copies the offscreen bitmap Frames.buffer to the screen and gathers raw input.
 * draw locks the surface canvas and paints the buffer in one of two ways, chosen by
 * ScreenScale.scaleMode: centred at offsets that surfaceChanged computes, or stretched to the
 * whole screen. Key presses go to KeyState. Touch positions are kept in the static touchPoints
 * map, keyed by pointer id, which other code reads. Events with up to two pointers update the map.
 * Events with more are left out, and ids of 2 or above are dropped.
 */
package com.jalnotia.bftool.plugin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.jalnotia.bftool.AppUtil;
import com.jalnotia.bftool.core.KeyState;
import com.jalnotia.bftool.core.ScreenScale;
import com.jalnotia.bftool.res.Frames;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class CanvasView extends SurfaceView implements SurfaceHolder.Callback {
    public final String TAG = "CanvasView";

    public CanvasView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CanvasView(Context context) {
        super(context);
        AppUtil.log(this.TAG, "构造函数");
        this.holder = getHolder();
        this.holder.addCallback(this);
    }

    private PaintFlagsDrawFilter drawFilter;
    private int offsetX;
    private int offsetY;
    private Paint paint;

    public final void draw() {
        Canvas canvas = (this.holder == null) ? null : this.holder.lockCanvas();
        // Without a holder, or while no surface exists (lockCanvas returns null), a frame drawn
        // then is skipped and nothing is posted.
        if (this.holder != null && canvas != null) {
            if (this.drawFilter == null) {
                // Flag value 3 is Paint.ANTI_ALIAS_FLAG plus Paint.FILTER_BITMAP_FLAG, so scaled
                // bitmaps are smoothed. The filter is created once and reused.
                this.drawFilter = new PaintFlagsDrawFilter(0, 3);
            }
            canvas.setDrawFilter(this.drawFilter);
            if (this.paint == null) {
                this.paint = new Paint();
            }
            // The Paint is reused on every frame, so it is reset before use to keep settings from
            // carrying over from the last frame.
            this.paint.reset();
            this.paint.setAntiAlias(true);
            // -16777216 is 0xFF000000, opaque black.
            this.paint.setColor(-16777216);
            if (Frames.buffer != null) {
                // Any other mode, or a null buffer, still posts the locked canvas unchanged.
                switch (ScreenScale.scaleMode) {
                    case 0:
                        canvas.drawBitmap(Frames.buffer, this.offsetX, this.offsetY, this.paint);
                        break;
                    case 1:
                        AppUtil.imageDrawer.drawScaled(canvas, this.paint, Frames.buffer, 0, 0, ScreenScale.screenWidth,
                                ScreenScale.screenHeight);
                        break;
                }
            }
            this.holder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Every key goes to KeyState first. Returning false for the volume keys leaves them to the
     * system, while all other keys are reported as handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        KeyState.instance.onKeyDown(keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                return false;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return false;
            default:
                return true;
        }
    }

    /**
     * Field initialisers run before the constructor body, so this null is set before the
     * single-argument constructor assigns the holder. The other two constructors leave it null,
     * and draw then does nothing.
     */
    SurfaceHolder holder = null;

    /**
     * Example: with a 720-pixel-wide screen and a baseWidth of 480, offsetX is 120 and the buffer
     * is centred. A screen narrower than the base gives a negative offset.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        ScreenScale.screenWidth = width;
        ScreenScale.screenHeight = height;
        this.offsetX = (ScreenScale.screenWidth - ScreenScale.baseWidth) / 2;
        this.offsetY = (ScreenScale.screenHeight - ScreenScale.baseHeight) / 2;
        AppUtil.log(this.TAG, String.valueOf(format) + " " + width + " " + height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    private final int MAX_POINTERS = 2;
    /**
     * Static and shared with readers in other classes. Events fill it and the scenes read it.
     */
    public static TreeMap touchPoints = new TreeMap();
    ArrayList pointerIdsToRemove = new ArrayList();

    /**
     * Removes the entry with this id through the key iterator, if there is one.
     */
    private static void removePointer(Integer pointerId) {
        Iterator iter = touchPoints.keySet().iterator();
        while (iter.hasNext()) {
            if (((Integer) iter.next()).equals(pointerId)) {
                iter.remove();
            }
        }
    }

    // Drops every tracked pointer whose id is 2 or higher.
    private void removeExtraPointers() {
        // Ids are gathered into a second list first because the map cannot be changed while its
        // entries are being walked.
        this.pointerIdsToRemove.clear();
        for (Map.Entry entry : (Set<Map.Entry>) touchPoints.entrySet()) {
            if (((Integer) entry.getKey()).intValue() >= 2) {
                this.pointerIdsToRemove.add(entry.getKey());
            }
        }
        Iterator it = this.pointerIdsToRemove.iterator();
        while (it.hasNext()) {
            removePointer((Integer) it.next());
        }
    }

    /**
     * Events with more than two pointers leave the map unchanged, yet they are still reported as
     * handled by returning true.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int i;
        int pointerId;
        int x;
        int y;
        int pointerCount = e.getPointerCount();
        if (pointerCount <= 2) {
            // getAction includes the pointer index. 5 and 261 are pointer-down for index 0 and 1,
            // and 6 and 262 are pointer-up for index 0 and 1. 0, 1, 2 and 3 are down, up, move and
            // cancel.
            int actionCode = e.getAction();
            switch (actionCode) {
                case 0:
                case 2:
                case 5:
                case 261:
                    for (i = 0; i < pointerCount; i++) {
                        pointerId = e.getPointerId(i);
                        // A pointer is stored if the map holds fewer entries than the event has
                        // pointers, or if the pointer is already tracked. Example: one finger is
                        // tracked and a second goes down, so size 1 is less than 2 and both are
                        // stored. On a later move with both tracked, both are updated.
                        if (touchPoints.size() < pointerCount || touchPoints.get(Integer.valueOf(pointerId)) != null) {
                            x = (int) e.getX(i);
                            y = (int) e.getY(i);
                            touchPoints.put(Integer.valueOf(pointerId), new Point(x, y));
                        }
                    }
                    break;
                case 1:
                case 3:
                    // When the last finger lifts, or the gesture is cancelled, the map is emptied.
                    touchPoints.clear();
                    // Up and cancel empty the whole map.
                    break;
                case 6:
                    // Removes the pointer at index 0. Case 262 below does the same for index 1.
                    if (0 < pointerCount) {
                        removePointer(Integer.valueOf(e.getPointerId(0)));
                        break;
                    }
                    break;
                case 262:
                    if (1 < pointerCount) {
                        removePointer(Integer.valueOf(e.getPointerId(1)));
                        break;
                    }
                    break;
                default:
                    AppUtil.log(this.TAG, "     default : " + actionCode);
                    break;
            }
            // Runs after every event with up to two pointers, so ids of 2 or above never stay in
            // the map.
            removeExtraPointers();
        }
        return true;
    }
}
