package com.eldelin.fuugo.coremobile.ui.player.tv;

/**
 * Only keeps the CommentView passed in; it has no behaviour.
 */
public final class CommentView$1 
{
    final CommentView view;

    public CommentView$1(final CommentView view) {
        this.view = view;
    }
}
