/*
 * Cycles through a list of comments, fading a layer out, swapping in the next comment's title,
 * image and body, and fading it back in. NextCommentTask does the swap and reposts itself on the
 * view's handler every 20 seconds. It picks the comment after currentComment and wraps around to
 * the first at the end. The comments vector must not be empty when the task runs. fadeIn replays a
 * fade-in of the whole view, but only while shown is true.
 */
package com.eldelin.fuugo.coremobile.ui.player.tv;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldelin.fuugo.coremobile.R;
import com.eldelin.fuugo.model.Comment;
import com.eldelin.fuugo.model.Resource;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.Vector;

@Deprecated
public class CommentView extends LinearLayout {

    TextView      titleView;
    ImageView     imageView;
    TextView      bodyView;
    View animatorLayer;

    static final class NextCommentTask implements Runnable {

        /**
         * Once the view has been garbage collected, run does nothing and no longer reposts itself.
         */
        private final WeakReference<CommentView> viewRef;

        public NextCommentTask(final CommentView view) {
            viewRef = new WeakReference<CommentView>(view);
        }

        public final void run() {
            if (this.viewRef.get() != null) {
                final CommentView view = this.viewRef.get();
                // indexOf returns -1 when currentComment is null or absent, so index + 1 is 0 and
                // the first comment is shown. With 3 comments and the current one at index 2, 3 <
                // 3 fails and the task wraps to the first comment.
                int index = view.comments.indexOf(view.currentComment);
                final Comment nextComment;
                if ((index + 1) < view.comments.size()) {
                    nextComment = view.comments.get(index + 1);
                } else {
                    nextComment = view.comments.firstElement();
                }

                new StringBuilder("showComment() - ").append(nextComment);

                Animation anim = AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_out);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    public final void onAnimationStart(final Animation animation) {
                    }

                    public final void onAnimationRepeat(final Animation animation) {
                    }

                    // The content is swapped only when the fade-out ends, so the change is not
                    // seen mid-animation.
                    public final void onAnimationEnd(final Animation animation) {
                        view.currentComment = nextComment;

                        view.titleView.setText(nextComment.getTitle());
                        // Images skip Picasso's memory cache, and the default background is shown
                        // if loading fails.
                        Picasso.with(view.getContext())
                            .load(nextComment.getImageUrl())
                            .skipMemoryCache()
                            .error(R.drawable.default_background)
                            .into(view.imageView);
                        
                        view.bodyView.setText(nextComment.getBody());

                        Animation anima = AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_in);
                        view.animatorLayer.startAnimation(anima);
                        view.animatorLayer.setVisibility(View.VISIBLE);
                    }
                });
                view.animatorLayer.startAnimation(anim);
                // A view animation does not change visibility, so the layer is set invisible to
                // stay hidden after the fade-out.
                view.animatorLayer.setVisibility(View.INVISIBLE);

                // Reposting at the end of each run gives one run every 20000 ms, counted from when
                // run starts rather than from when the fade finishes.
                view.handler.postDelayed(this, CommentView.duration);
            }
        }
    }

    static final class ViewKeeper
    {
        final CommentView view;

        public ViewKeeper(final CommentView view) {
            this.view = view;
        }
    }

    public String defaultText = "";
    public Resource controller;
    Vector<Comment> comments = new Vector<Comment>();
    /**
     * The interval between comments, in milliseconds.
     */
    private static final int duration = 20000;
    /**
     * Handler() binds to the looper of the thread that constructs the view.
     */
    public Handler handler = new Handler();
    Comment currentComment = null;

    public boolean shown = false;

    public CommentView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        titleView = (TextView) findViewById(R.id.comment_title);
        imageView = (ImageView) findViewById(R.id.comment_image);
        bodyView  = (TextView) findViewById(R.id.comment_body);

        animatorLayer = findViewById(R.id.comment_animator_layer);
    }

    /**
     * fadeIn clears any running animations on the layer and the view, so the fade-in starts from
     * the beginning, and then makes both visible.
     */
    public final void fadeIn() {
        if (shown) {
            animatorLayer.clearAnimation();
            this.clearAnimation();

            final Animation fadeIn = AnimationUtils.loadAnimation(this.getContext(), R.anim.fade_in);

            this.startAnimation(fadeIn);

            animatorLayer.setVisibility(VISIBLE);
            this.setVisibility(VISIBLE);
        }
    }
}
