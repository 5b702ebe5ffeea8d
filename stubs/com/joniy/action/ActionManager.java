/* Stand-in for the outside scene-graph engine (com.joniy): it renders nothing; only the members the game calls. */
package com.joniy.action;

import java.util.concurrent.CopyOnWriteArrayList;

import com.joniy.action.motion.MoveTo;

/** Keeps the running move actions. */
public class ActionManager {
    private static final ActionManager instance = new ActionManager();
    private final CopyOnWriteArrayList<MoveTo> actions = new CopyOnWriteArrayList<MoveTo>();

    public static ActionManager getInstance() {
        return instance;
    }

    public void addAction(MoveTo action) {
        actions.add(action);
    }

    public void removeAction(MoveTo action) {
        actions.remove(action);
    }
}
