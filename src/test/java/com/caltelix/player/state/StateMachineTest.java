/*
 * Checks that StateMachine.changeState returns whether a transition is allowed, and that it
 * switches state even when it returns false.
 */
package com.caltelix.player.state;

import static org.junit.Assert.*;

import org.junit.Test;

public class StateMachineTest {
	@Test
	public void changeStateReportsTheTransitionAndSwitchesEvenWhenRefused() {
		StateMachine machine = new StateMachine();
		assertTrue(machine.changeState(PlayerState.LOADING_PLAYER));
		// LOADING_PLAYER to INITIAL_BUFFERING returns false, yet the state is INITIAL_BUFFERING
		// afterwards.
		assertFalse(machine.changeState(PlayerState.INITIAL_BUFFERING));
		assertEquals(PlayerState.INITIAL_BUFFERING, machine.state);
		assertTrue(machine.changeState(PlayerState.PAUSED));
		assertTrue(machine.changeState(PlayerState.PLAY));
		// Going back to LOADING_PLAYER is refused from PLAY but allowed from STOP on the next
		// line.
		assertFalse(machine.changeState(PlayerState.LOADING_PLAYER));
		assertTrue(machine.changeState(PlayerState.STOP));
		assertTrue(machine.changeState(PlayerState.LOADING_PLAYER));
	}
}
