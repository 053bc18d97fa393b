package com.eldelin.fuugo.impl.loader;

import com.eldelin.fuugo.homescreen.loader.HomeScreenLoader;

/**
 * The loader's lifecycle without video frontends of its own: each step reports to the listener at
 * once, which then drives the start-up (authentication, home-screen load) or the shutdown.
 */
public final class DefaultStreamLoader implements HomeScreenLoader {
	private LoaderListener listener;

	@Override
	public void setListener(LoaderListener listener) {
		this.listener = listener;
	}

	@Override
	public void start() {
		listener.onStarted(this);
	}

	@Override
	public void pause() {
		listener.onPaused(this);
	}

	@Override
	public void resume() {
		listener.onResumed(this);
	}

	@Override
	public void stop() {
		listener.onStopped(this);
	}

	@Override
	public void release() {
		listener.onReleased(this);
	}

	@Override
	public String toString() {
		return "DefaultStreamLoader";
	}
}
