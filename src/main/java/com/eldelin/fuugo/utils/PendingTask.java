package com.eldelin.fuugo.utils;

/**
 * A started request that can still be called off.
 */
public interface PendingTask {
	void cancel();
}
