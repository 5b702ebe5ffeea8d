package com.bf.board;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.jalnotia.bftool.core.CoreController;
import com.bf.sound.SoundId;
import com.bf.sound.SoundPlayer;
import com.game.tool.LevelData2;

/**
 * Monster actor whose state changes are gated by enemy.deathState and which drives
 * enemy.attackState.
 */
public final class StageScreen extends CoreController {
    @Override
    public final void onStateChange(int state, boolean solidInteract) {
        // Repeating the current state restarts it only when solidInteract is true. Otherwise the
        // call is ignored.
        if (currentState == state) {
            if (solidInteract)
                super.onStateChange(state, solidInteract);
            return;
        }
        // While enemy.deathState is 1 or 2, only a change to state 2 gets through.
        switch (LevelData2.enemy.deathState) {
            case 1: {
                if (state != 2)
                    return;
                break;
            }
            case 2: {
                if (state != 2)
                    return;
                break;
            }
        }
        playing = false;

        super.onStateChange(state, solidInteract);

        // Entering any of states 3 to 6 sets attackState to 1, which draw raises to 2 at
        // frame 5.
        switch (currentState) {
            case 3:
            case 4:
            case 5:
            case 6: {
                LevelData2.enemy.attackState = 1;
                SoundPlayer.INSTANCE.playEffect(SoundId.KEY_AU7);
                break;
            }
        }
        // Idle animates at 100 ms per frame, all other states at 50 ms.
        switch (currentState) {
            case 0: {
                frameDelay = 100;
                break;
            }
            default: {
                frameDelay = 50;
            }
        }
    }

    @Override
    public final void draw(Canvas canvas, Paint paint) {
        // Draw shifted by the enemy offsets, then restore x and y so the offset never
        // accumulates.
        int tempX = posX;
        int tempY = posY;
        posX = posX + LevelData2.enemy.offsetX;
        posY = posY + LevelData2.enemy.offsetY;
        boolean prev = playing;
        super.draw(canvas, paint);
        // Return to the idle state once an animation has finished
        if (!playing && prev) {
            // Request idle once playing drops during this step. Passing true restarts idle if it
            // is already current. enemy.deathState then moves from 1 to 2.
            onStateChange(0, true);
            switch (LevelData2.enemy.deathState) {
                case 1:{
                    LevelData2.enemy.deathState = 2;
                    break;
                }
            }
        }
        posX = tempX;
        posY = tempY;
        switch (LevelData2.enemy.attackState) {
            case 1: {
                switch (currentState) {
                    case 3:
                    case 4:
                    case 5:
                    case 6: {
                        switch (frame) {
                            case 5: {
                                LevelData2.enemy.attackState = 2;
                            }
                        }
                    }
                }
            }
        }
    }

    public StageScreen(int number) {
        id = number;
        posX = 385;
        posY = 180;
        mode = 1;
        // Same delay that onStateChange uses for state 0.
        frameDelay = 100;
        active = true;
    }
}
