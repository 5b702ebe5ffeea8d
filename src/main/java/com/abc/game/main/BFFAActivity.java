/*
 * Runs the game on the main looper. onCreate builds the 480x800 buffer, the root layer holding
 * ObjectManager's instance, the CanvasView and the logo, loading and battle scenes, and starts on
 * the logo. The loop runnable ticks the current scene, then the layer tree, then the view once per
 * frame, and only then applies at most one recorded switch, so a scene never changes in the middle
 * of a frame. startGame, changeStage and startBattle record a switch that passes through the
 * loading screen, and showMenu and showGameScreen record the scene to reveal afterwards. The same
 * handler also carries toast, leaderboard and purchase messages.
 */
package com.abc.game.main;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.abc.service.Billing;
import com.abc.service.Leaderboard;
import com.bf.data.GameState;
import com.bf.data.ScreenConfig;
import com.bf.game.GameLogoCanvas;
import com.bf.game.GameMenuCanvas;
import com.bf.game.GameScreen;
import com.bf.game.LoadingCanvas;
import com.bf.game.ObjectManager;
import com.bf.sound.SoundPlayer;
import com.jalnotia.bftool.plugin.CanvasView;
import com.jalnotia.bftool.res.Frames;
import com.joniy.node.Layer;

/**
 * The game's only activity. It runs one scene at a time in a loop on the main looper, about 30
 * frames a second, drawing into Frames.buffer, which the CanvasView shows. Scene switches are
 * recorded when called and applied after the frame, through the loading screen.
 */
public class BFFAActivity extends Activity {
    static {
        System.loadLibrary("bfgame");
    }

    /**
     * Set in onCreate. Frames.decode reads assets through it, so no image can be decoded before
     * onCreate runs.
     */
    public static BFFAActivity instance;
    /**
     * A main-looper handler that both reposts the frame loop and takes messages: what 100 shows
     * msg.obj as a toast, 0 opens the leaderboard, and 1..14 attempts the purchase of that item.
     */
    public Handler handler;
    /**
     * The engine's root layer; its tree is ticked once per frame.
     */
    public Layer spriteLayer;
    /**
     * The battle scene.
     */
    public SceneView gameScreen;
    /**
     * True while a switch's loading work runs.
     */
    public volatile boolean busy;
    /**
     * True from a shop purchase until billing answers.
     */
    public boolean purchasing;

    CanvasView canvasView;
    SceneView current;
    private GameLogoCanvas logo;
    private LoadingCanvas loading;
    private GameMenuCanvas menu;
    private Canvas bufferCanvas;
    private Paint paint = new Paint();
    /**
     * The menuChoice of the recorded switch (1 start, 2 stage, 3 battle), 0 for none.
     */
    private int request;
    /**
     * The stage that applyRequest copies into GameState.stage when the recorded switch is 2.
     */
    private int nextStage;
    /**
     * The scene recorded by showMenu or showGameScreen.
     */
    private SceneView shown;
    private boolean logoDone;

    /**
     * One frame runs input, logic, post-logic and drawing of the current scene, then the layer
     * tree and the view, then any pending switch. The 33 ms delay counts from the end of the
     * frame, so a slow frame lowers the rate below 30 per second.
     */
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // Read once, so the whole frame runs on one scene even if a switch is recorded during
            // it.
            SceneView scene = current;
            scene.handleInput();
            scene.update();
            scene.postUpdate();
            scene.draw(bufferCanvas, paint);
            spriteLayer.draw(null);
            canvasView.draw();
            // Switches run after drawing, so a scene switched to in this frame is first drawn in
            // the next one.
            applyRequest();
            handler.postDelayed(this, 33);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        paint.setTextSize(ScreenConfig.textSize);
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 100) {
                    Toast.makeText(BFFAActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                } else if (msg.what == 0) {
                    Leaderboard.open();
                } else if (msg.what >= 1 && msg.what <= 14) {
                    // The menu is rewarded only when the purchase succeeds, but purchasing is
                    // cleared either way, so the shop accepts the next purchase.
                    if (Billing.purchase(msg.what)) {
                        menu.rewardSpirit(msg.what);
                    }
                    purchasing = false;
                }
            }
        };
        // requestWindowFeature must come before setContentView, so the window setup precedes the
        // view.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Frames.buffer = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        bufferCanvas = new Canvas(Frames.buffer);
        spriteLayer = new Layer();
        spriteLayer.addChild(ObjectManager.getInstance());
        canvasView = new CanvasView(this);
        canvasView.setFocusable(true);
        setContentView(canvasView);
        logo = new GameLogoCanvas();
        loading = new LoadingCanvas();
        gameScreen = new GameScreen();
        // The logo is loaded directly rather than through applyRequest, since there is no earlier
        // scene to unload.
        current = logo;
        logo.load();
        logo.onShow();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SoundPlayer.INSTANCE.resume();
        // Removing first keeps only one loop running if onResume comes twice without onPause in
        // between.
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(loop);
        SoundPlayer.INSTANCE.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(loop);
        SoundPlayer.INSTANCE.release();
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is consumed on both down and up, so the activity never finishes on its own. The
        // scene gets onBack once, on release.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                current.onBack();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * The first call, at the end of the splash, keeps the logo up for the sound question; the call
     * after the answer loads the menu.
     */
    public void startGame() {
        if (logoDone) {
            request = 1;
        }
        logoDone = true;
    }

    public void changeStage(int stage) {
        nextStage = stage;
        // applyRequest calls menu.load for this switch, so the menu built by the start switch must
        // already exist.
        request = 2;
    }

    public void startBattle() {
        request = 3;
    }

    public void showMenu() {
        shown = menu;
    }

    public void showGameScreen() {
        shown = gameScreen;
    }

    /**
     * Shows the loading screen and runs the recorded switch's loading work, or shows the scene
     * that the loading screen handed over to.
     */
    private void applyRequest() {
        // Example: changeStage(4) while GameState.stage is 2 stores home = 2, sets stage 4 and
        // reloads the menu while the loading screen is current. Once showMenu is called, a later
        // applyRequest with no pending switch makes the menu current again and calls its onShow.
        if (request != 0) {
            int choice = request;
            request = 0;
            SceneView left = current;
            current = loading;
            // menuChoice tells the loading screen which switch it is covering.
            LoadingCanvas.menuChoice = choice;
            loading.onShow();
            // The loading work runs synchronously on the main thread inside this frame. busy is
            // volatile, so other threads that read it see the change.
            busy = true;
            // Unload comes before load, so an image whose only user is the left scene is recycled,
            // and it is decoded again if the next scene loads the same id.
            left.unload();
            switch (choice) {
                case 1:
                    menu = new GameMenuCanvas();
                    menu.load();
                    break;
                case 2:
                    // Entering stage 4 from another stage remembers the previous stage in
                    // GameState.home. Going from 4 to 4 keeps the earlier home.
                    if (nextStage == 4 && GameState.stage != 4) {
                        GameState.home = GameState.stage;
                    }
                    GameState.stage = nextStage;
                    menu.load();
                    break;
                case 3:
                    gameScreen.load();
                    break;
            }
            busy = false;
        } else if (shown != null) {
            current = shown;
            shown = null;
            current.onShow();
        }
    }
}
