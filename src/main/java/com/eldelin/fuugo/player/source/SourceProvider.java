package com.eldelin.fuugo.player.source;

import com.eldelin.fuugo.model.sections.Page;

/**
 * Supplies an extra page that is added to each loaded home screen.
 */
public interface SourceProvider {
	Page getSource();
}
