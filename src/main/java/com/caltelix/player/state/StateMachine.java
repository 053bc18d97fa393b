/*
 * Tracks the player's current PlayerState and judges each requested transition against the state
 * it replaces. changeState always moves to the requested state, even when it returns false. Its
 * return value only reports whether the move is one of the listed ones, so callers must act on it
 * themselves. The constructor enters START, which is accepted from any state.
 */
package com.caltelix.player.state;

public final class StateMachine {

    private static final LogTag  tag = LogTag.create("VMTX");
    public  PlayerState     state;
    /**
     * Overwritten on every changeState call with the state being left.
     */
    private PlayerState     previousState = PlayerState.START;

    public StateMachine() {
        state = PlayerState.START;
        // state is already START here, so this first call records START as the previous state and
        // returns true.
        changeState(state);
    }

    /**
     * Provide to change the state of player status corresponding to user action.
     * @param state PlayerState
     * @return whether the transition from the previous state is accepted
     */
    public final boolean changeState(PlayerState state) {
        boolean acceptable = false;
        previousState = this.state;
        switch(state) {
            case START:
                acceptable = true;
                break;

            case LOADING_PLAYER:
                // For example, START to LOADING_PLAYER returns true, while PLAY to LOADING_PLAYER
                // returns false yet still leaves the state at LOADING_PLAYER.
                acceptable = (previousState == PlayerState.START
                        || previousState == PlayerState.STOP);
                break;

            case PLAYER_READY:
                acceptable = (previousState == PlayerState.LOADING_PLAYER);
                break;

            case PLAYER_LOADING_FAILURE:
                acceptable = (previousState == PlayerState.LOADING_PLAYER);
                break;

            case INITIAL_BUFFERING:
                acceptable = (previousState == PlayerState.PLAYER_READY
                        ||previousState == PlayerState.STOP);
                break;

            case FIRST_PLAY:
                // FIRST_PLAY is accepted only after STOP, so INITIAL_BUFFERING to FIRST_PLAY
                // returns false.
                acceptable = (previousState == PlayerState.STOP);
                break;

            case PLAY:
                acceptable = (previousState == PlayerState.COMPLETION
                        ||    previousState == PlayerState.STOP
                        ||    previousState == PlayerState.PAUSED
                        ||    previousState == PlayerState.SEEK_BUFFERING);
                break;

            case PAUSED:
                acceptable = (previousState == PlayerState.FIRST_PLAY
                        ||previousState == PlayerState.PLAY
                        ||previousState == PlayerState.INITIAL_BUFFERING
                        ||previousState == PlayerState.SEEK_BUFFERING);
                break;

            case SEEK_BUFFERING:
                // SEEK_BUFFERING, STOP, COMPLETION and START are accepted from any state.
                acceptable = true;
                break;

            case STOP:
                acceptable = true;
                break;

            case COMPLETION:
                acceptable = true;
                break;
        }
        // Assigned whatever acceptable turned out to be.
        this.state = state;
        new StringBuilder("CurrentState : ").append(state);
        return acceptable;
    }

}
