/*
 * Hands out increasing int ids from one shared static counter, starting at 1.
 */
package com.eldelin.fuugo.model.items;

public class IdGenerator {
	private static int lastId = 0;
	
	protected static int nextId() {
		return ++lastId;
	}
}
