package com.eldelin.fuugo.coremobile.ui.player;

import com.eldelin.fuugo.coremobile.ui.curtain.CurtainBuilder;

import java.util.Vector;

/**
 * Stores optional flags that can be applied to {@link PlayerView} instances.
 */
@Deprecated
public final class PlayerOptions {

    // curtain listeners
    Vector<CurtainBuilder.CurtainListener> curtainListeners = new Vector<CurtainBuilder.CurtainListener>();

    // controls
    public boolean locked = false;
    public boolean visible = true;
    public boolean forced = false;


    /**
     * Adds a curtain listener unless it has already been added.
     *
     * @param curtainListener the {@link CurtainBuilder.CurtainListener} to be added
     */
    public final void addCurtainListener(final CurtainBuilder.CurtainListener curtainListener) {
        // Vector.contains uses equals, so a listener equal to one already present is not added
        // again; order of first addition is kept.
        if (!curtainListeners.contains(curtainListener)) curtainListeners.add(curtainListener);
    }
}
