/*
 * Animates one drifting bubble sprite across the screen. Each drawBubble call draws it when it is
 * near the visible area. Separate timers then advance the sprite frame, step the position along
 * angle at speed, and now and then play a sound effect. When the bubble passes the screen edge on
 * the side it is heading toward, respawn picks a new start point and target, and derives angle,
 * scale, alpha and speed from them. The constructor stores the mode so later respawns reuse the
 * same placement rule.
 */
package com.bf.board;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.jalnotia.bftool.AppUtil;
import com.jalnotia.bftool.res.Frames;
import com.bf.data.ScreenConfig;
import com.bf.sound.SoundId;
import com.bf.sound.SoundPlayer;
import com.game.tool.ShareCtrl;

public final class Bubble {
    private int[] frames = {238, 239, 240, 239};

    private int frameIndex;
    private long lastFrameTime;
    private long lastSparkleTime;
    private long lastMoveTime;

    private int alpha;
    private float scale;
    private boolean wrapMode;

    private int x;
    private int y;
    private int targetX;
    private int targetY;
    private int angle;
    private int speed;

    public final void drawBubble(Canvas canvas, Paint paint) {
        // Drawing is skipped when the centre is more than 50 px outside the screen, but the timers
        // below still run, so an off-screen bubble keeps moving and can respawn.
        if (x > -50 && x < ScreenConfig.SCREEN_WIDTH + 50 && y > -50 && y < ScreenConfig.SCREEN_HEIGHT + 50) {
            canvas.save();
            // The clip is set before scale and rotate, so it stays an unscaled 80 by 50 box around
            // the centre.
            canvas.clipRect(x - 40, y - 25, x + 40, y + 25);
            canvas.scale(scale, scale, x, y);
            canvas.rotate(angle + 30, x, y);
            paint.setAlpha(alpha);
            AppUtil.imageDrawer.drawImage(canvas, paint, Frames.get(frames[frameIndex]), x, y, 0);
            paint.setAlpha(255);
            canvas.restore();
        }
        if (AppUtil.currentTime() - lastFrameTime > 100) {
            frameIndex = frameIndex + 1;
            if (frameIndex >= frames.length) {
                frameIndex = 0;
            }
            lastFrameTime = AppUtil.currentTime();
        }
        if (AppUtil.currentTime() - lastMoveTime > 50) {
            Point point = AppUtil.hitTester.stepVector(angle, speed);
            x = x + point.x;
            y = y + point.y;
            // Respawn once the bubble has left the screen in its direction of travel
            if ((targetX < 0 && x < -40) || (targetY <= 0 && y < -40) || (targetX > 0 && x > ScreenConfig.SCREEN_WIDTH + 40) || (targetY > 0 && y > ScreenConfig.SCREEN_HEIGHT + 40)) {
                // A targetX of 0 matches neither horizontal test, while a targetY of 0 is checked
                // against the top edge.
                respawn(wrapMode);
            }
            lastMoveTime = AppUtil.currentTime();
        }
        if (AppUtil.currentTime() - lastSparkleTime > 500) {
            // The sound plays only when random(100) returns 1, and this check runs at most once
            // every 500 ms.
            switch (AppUtil.random(100)) {
                case 1:{
                    SoundPlayer.INSTANCE.playEffect(SoundId.KEY_AU15);
                    break;
                }
            }
            lastSparkleTime = AppUtil.currentTime();
        }
    }

    private void respawn(boolean mode) {
        Point p1;
        Point p2;
        // In wrap mode the bubble starts off the left or right side and aims past the other side.
        // Otherwise it starts at x 500 to 700 with y from random(260), and aims left and at or
        // above y 0.
        if (mode) {
            switch (AppUtil.random(2)) {
                case 0: {
                    x = AppUtil.randomRange(500, 700);
                    y = AppUtil.randomRange(-300, 1200);
                    targetX = AppUtil.randomRange(-300, -180);
                    break;
                }
                default: {
                    x = AppUtil.randomRange(-300, -100);
                    y = AppUtil.randomRange(-300, 1200);
                    targetX = AppUtil.randomRange(500, 700);
                    break;
                }
            }
            if (y < 100) {
                targetY = AppUtil.randomRange(50, 1200);
            } else if (y > 700) {
                targetY = AppUtil.randomRange(-400, 50);
            } else {
                targetY = AppUtil.randomRange(-320, 1000);
            }
        } else {
            x = AppUtil.randomRange(500, 700);
            y = AppUtil.random(260);
            targetX = AppUtil.randomRange(-200, 380);
            targetY = AppUtil.randomRange(-320, 0);
        }

        p1 = new Point(x, y);
        p2 = new Point(targetX, targetY);

        angle = ShareCtrl.INSTANCE.angleBetween(p1, p2);
        // Example: randomRange returning 8 gives scale 0.8 and alpha (int)(255 * 0.8) = 204. If
        // random(4) returns 2, the float sum 7.6 truncates to speed 7. Larger bubbles are
        // therefore both more opaque and faster.
        scale = (float) AppUtil.randomRange(5, 11) / 10;
        alpha = (int) (255 * scale);
        speed = (int) (AppUtil.random(4) + scale * 7);
        lastSparkleTime = AppUtil.currentTime();
    }

    public Bubble(boolean mode) {
        respawn(mode);
        wrapMode = mode;
    }
}
