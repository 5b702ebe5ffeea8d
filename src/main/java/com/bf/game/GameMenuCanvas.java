/*
 * Hosts one BaseScreen chosen from GameState.stage and passes the view's lifecycle, input and
 * drawing to it. The constructor resets GameState.mode to -1 and stage to 0 and loads the save.
 * load then builds the scene for stages 0 to 4 and calls its enter method. Each input pass plays a
 * key sound when a touch begins and then updates the scene. draw paints the scene with the
 * ShareCtrl overlay on top. rewardSpirit adds gold from a fixed table, but only while the current
 * scene is the level map.
 */
package com.bf.game;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.abc.game.main.BFFAActivity;
import com.abc.game.main.SceneView;
import com.bf.formula.GameSave;
import com.bf.formula.LevelState;
import com.bf.sound.SoundId;
import com.bf.sound.SoundPlayer;
import com.bf.data.GameState;
import com.game.tool.ShareCtrl;
import com.bf.animation.BaseScreen;
import com.bf.animation.BattleScene;
import com.bf.animation.GameScene;
import com.bf.animation.LevelMapScene;
import com.bf.animation.LevelScene;
import com.bf.animation.PlayScreen;

public final class GameMenuCanvas extends SceneView {
    public final String name;
    private BaseScreen currentScene;
    /**
     * Set while pointer 0 is down and cleared when it lifts, so the press can be told apart from
     * the frames it is held.
     */
    private Point touchStart;

    public GameMenuCanvas() {
        this.name = "GameMenuCanvas";
        GameState.mode = -1;
        GameState.stage = 0;
        GameSave.instance.load();
    }

    @Override
    public final void update() {
    }

    @Override
    public final void postUpdate() {
    }

    @Override
    public final void unload() {
        this.touchStart = null;
        if (this.currentScene != null) {
            this.currentScene.release();
            this.currentScene = null;
        }
    }

    /**
     * The base onShow runs first. Any scene left from before then gets exit.
     */
    @Override
    public final void onShow() {
        super.onShow();
        if (this.currentScene != null) {
            this.currentScene.exit();
        }
    }

    /**
     * A stage outside 0 to 4 leaves currentScene unchanged. That is null after unload, so in that
     * case no scene is entered or drawn.
     */
    @Override
    public final void load() {
        switch (GameState.stage) {
            case 0:
                this.currentScene = new GameScene();
                break;
            case 1:
                this.currentScene = new PlayScreen();
                break;
            case 2:
                this.currentScene = new LevelScene();
                break;
            case 3:
                this.currentScene = new BattleScene();
                break;
            case 4:
                this.currentScene = new LevelMapScene();
                break;
        }
        if (this.currentScene != null) {
            this.currentScene.enter();
        }
    }

    /**
     * ShareCtrl is drawn after the scene so its overlay is on top, and it is drawn even when there
     * is no scene.
     */
    @Override
    public final void draw(Canvas canvas, Paint paint) {
        if (this.currentScene != null) {
            this.currentScene.draw(canvas, paint);
        }
        ShareCtrl.INSTANCE.draw(canvas, paint);
    }

    /**
     * Pointer 0 comes from the shared touch map that the surface view fills. The key sound plays
     * once per press, not on every frame the finger is held.
     */
    @Override
    public final void handleInput() {
        Point touchPoint = (Point) touchPoints.get(Integer.valueOf(0));
        if (touchPoint != null) {
            if (this.touchStart == null) {
                this.touchStart = new Point(touchPoint);
                SoundPlayer.INSTANCE.playEffect(SoundId.KEY_AU1);
            }
        } else {
            this.touchStart = null;
        }
        if (this.currentScene != null) {
            this.currentScene.update();
        }
    }

    public final void rewardSpirit(int index) {
        if (this.currentScene instanceof LevelMapScene) {
            // index is 1-based. Index 1 gives 1 and index 5 gives 100. Any index outside 1 to 14
            // throws ArrayIndexOutOfBoundsException.
            int spirit = new int[]{1, 10, 20, 30, 100, 200, 300, 400, 500, 800, 1250, 2500, 5000, 25000}[index - 1];
            LevelState levelState = LevelState.instance;
            levelState.setGold(levelState.getGold() + spirit);
            // The save is written right after the gold changes, so the reward survives a restart.
            LevelState.saveGame();
            // Posts message 100, carrying a text that includes the amount, to the activity's
            // handler for display on the UI thread.
            BFFAActivity.instance.handler.obtainMessage(100, "成果聚灵" + spirit + "枚").sendToTarget();
        }
    }
}
