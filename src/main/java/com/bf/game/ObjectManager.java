/*
 * Lazily created singleton layer that keeps a list of EffectSprite objects. Each change to the
 * list happens while a single-permit Semaphore is held. add replaces an entry already present,
 * appends the sprite to the list and attaches it as a child of the layer. remove and clearAll take
 * sprites out of the list and call dispose on each.
 */
package com.bf.game;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Semaphore;

import com.bf.effect.EffectSprite;
import com.joniy.node.Layer;

public final class ObjectManager extends Layer {
    private static ObjectManager instance = null;
    public ArrayList list = new ArrayList();
    /**
     * One permit, so only one of add, remove or clearAll changes the list at a time.
     */
    private Semaphore lock = new Semaphore(1);

    public static ObjectManager getInstance() {
        if (instance == null) {
            instance = new ObjectManager();
        }
        return instance;
    }

    public final void add(EffectSprite vo) {
        try {
            this.lock.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Adding a sprite that is already listed removes and disposes it first, then appends it
        // again, so it appears in the list only once.
        if (this.list.contains(vo)) {
            // the lock is already held here, so the sprite is removed directly
            this.list.remove(vo);
            vo.dispose();
        }
        this.list.add(vo);
        addChild(vo);
        this.lock.release();
    }

    public final void clearAll() {
        try {
            this.lock.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Entries are removed through the iterator, which avoids a ConcurrentModificationException
        // while the list is being walked.
        Iterator it = this.list.iterator();
        while (it.hasNext()) {
            ((EffectSprite) it.next()).dispose();
            it.remove();
        }
        this.lock.release();
    }

    public final void remove(EffectSprite vo) {
        try {
            this.lock.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // dispose is called even when the sprite was not in the list.
        this.list.remove(vo);
        vo.dispose();
        this.lock.release();
    }
}
