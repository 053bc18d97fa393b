package com.caltelix.player.state;

/**
 * Player lifecycle states. StateMachine.changeState decides which transitions between them are
 * accepted.
 */
public enum PlayerState {
    START
    , LOADING_PLAYER     //* Loading an player
    , PLAYER_READY       //* After player successfully loaded
    , PLAYER_LOADING_FAILURE  //* After player loaded with failure
    , INITIAL_BUFFERING  //* Before video start occurred after player ready
    , FIRST_PLAY         //* After the first video display
    , PLAY
    , BUFFERING          //* On buffering state after calling start never followed by pause.
    , PAUSED
    , SEEK_BUFFERING     //* On buffering state after pause.
    , STOP               //* After player has been released
    , COMPLETION         //* After playing until the end of stream
}
