/*
 * Shows a movie's detail screen: poster, title, price, duration, release year and description,
 * plus sharing buttons when cfg_sharing_enabled is true. Content arrives in two steps driven by
 * the base class. First, onStartupComplete creates a ContentLoader fed with the home screen
 * sections. Then onResumeComplete asks that loader to resolve the intent's DataAddress. The loader
 * calls onContentReady with the item, which fills the views; only after that do Watch Now and the
 * share buttons act. onCreate and onStart run these steps directly when the app is already ready,
 * and onStop stops the loader.
 */
package com.eldelin.fuugo.coremobile;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.homescreen.loader.HomeScreenLoader;
import com.eldelin.fuugo.model.sections.Section;
import com.eldelin.fuugo.core.ui.metric.MetricFactory;
import com.eldelin.fuugo.core.utils.ContentLoader;
import com.eldelin.fuugo.core.utils.DataAddress;
import com.eldelin.fuugo.core.utils.ShareText;
import com.eldelin.fuugo.utils.Error;
import com.eldelin.fuugo.utils.TimeFormat;
import com.squareup.picasso.Picasso;

import java.util.Locale;

@SuppressLint("Registered")
public class MovieActivity extends CastPlayerActivity implements ContentLoader.ContentListener {

    /**
     * Null until onContentReady runs. Every click handler does nothing while it is null.
     */
    private Item movie;

    // movie specific views
    private TextView durationView;
    private TextView titleView;
    private TextView yearView;
    private TextView priceView;
    private TextView descriptionView;
    ImageView posterView;

    /**
     * Created in onStartupComplete and null before that, which is why onStop checks it.
     */
    private ContentLoader contentLoader = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        validateIntentAddress();

        setContentView(R.layout.activity_movie);

        this.titleView = (TextView) findViewById(R.id.movie_title);
        this.posterView = (ImageView) findViewById(R.id.movie_poster);
        this.durationView = (TextView) findViewById(R.id.movie_duration);
        this.yearView = (TextView) findViewById(R.id.movie_year);
        this.priceView = (TextView) findViewById(R.id.movie_price);
        this.descriptionView = (TextView) findViewById(R.id.movie_description);

        // The poster is resized after its first layout, once its measured height is known.
        final ViewTreeObserver viewTreeObserver = posterView.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                public void onGlobalLayout() {

                    // The listener removes itself so the resize runs only once. The removal method
                    // has a different name on API 16 and above, which is why there are two
                    // branches.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        posterView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        posterView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    // The width comes from MetricFactory.widthForAspect with aspect 2 to 3 and the
                    // measured height. The height itself is kept.
                    final int h = posterView.getMeasuredHeight();
                    final int w = MetricFactory.widthForAspect(2, 3, h);

                    posterView.setLayoutParams(new LinearLayout.LayoutParams(w, h));
                }
            });
        }

        // show the sharing buttons
        if (getResources().getBoolean(R.bool.cfg_sharing_enabled)) {
            findViewById(R.id.button_twitter).setVisibility(View.VISIBLE);
            findViewById(R.id.button_facebook).setVisibility(View.VISIBLE);
            findViewById(R.id.button_share_chooser).setVisibility(View.VISIBLE);
        }

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);

        // set text on header - path
        String headerText = getResources().getString(R.string.genre_movies).toUpperCase(Locale.getDefault());
        // For example, a genre_movies string "Movies" with header extra "Drama" gives
        // "MOVIES/Drama"; without the extra the title is just "MOVIES". Upper-casing uses the
        // default locale.
        final String additionalHeaderText = getIntent().getStringExtra("com.eldelin.fuugo.core.extras.id.header.text");
        if (additionalHeaderText != null) {
            headerText = headerText + "/" + additionalHeaderText;
        }

        setActionBarTitle(headerText);

        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_back);

        // The startup step runs right away only when isAppReady() is already true.
        if (isAppReady()) {
            onStartupComplete();
        }

        setupMiniController();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected final void onStartupComplete() {
        super.onStartupComplete();

        // prepare content loader
        contentLoader = new ContentLoader();
        contentLoader.listener = this;
        try {
            // If the home screen items fail to load, sections stays unset and an error dialog with
            // code 3025 is shown.
            contentLoader.sections = ((MobileApplication) getApplication()).getHomeScreenItems();
        } catch (HomeScreenLoader.LoaderException e) {
            e.printStackTrace();
            showErrorDialogWithError(new Error(getResources().getString(R.string.failed_to_load_data), 3025));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onResumeComplete needs the contentLoader made in onStartupComplete, so it must run after
        // that step.
        if (isAppReady()) {
            onResumeComplete();
        }
    }

    @Override
    protected final void onResumeComplete() {
        super.onResumeComplete();

        // resolve the content
        try {
            final DataAddress address = getDataAddress();
            contentLoader.resolveContent(address);

        } catch (final Exception e) {
            new StringBuilder("resolveContent() -  WARNING - unable to resolve content: ").append(getIntent()).append(", ").append(getIntent().getExtras());
            e.printStackTrace();
            // Any failure while resolving, including a missing address or a loader that was never
            // created, shows the same 3025 error dialog.
            showErrorDialogWithError(new Error(getResources().getString(R.string.failed_to_load_data), 3025));
        }
    }

    public void onWatchNowButtonClick(final View view) {

        if (movie != null) {
            final DataAddress address = getDataAddress();
            // The player receives a deep-link copy of the movie from ActivityRouter, together with
            // this screen's data address.
            openPlayer(ActivityRouter.copyConfigForDeeplink(movie), address);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (contentLoader != null) {
            contentLoader.stop();
        }
    }

    /**
     * This screen acts only on onContentReady; this callback and the other content callbacks do
     * nothing.
     */
    @Override
    public final void onContent(final Item item) {

    }

    @Override
    public final void onError(final String message) {

    }

    @Override
    public final void onContentReady(final Item item) {
        this.movie = item;

        final String imageMovie = this.movie.getImageUrl(Item.ImageType.POSTER_LARGE);
        // An empty poster URL shows the default background directly. Otherwise Picasso loads the
        // poster without its memory cache and falls back to the same default image on error. The
        // load is posted to the poster view, so it runs on the UI thread after work already queued
        // there.
        if (imageMovie.length() > 0) {
            posterView.post(new Runnable() {
                @Override
                public void run() {
                    Picasso.with(MovieActivity.this)
                            .load(imageMovie)
                            .skipMemoryCache()
                            .error(R.drawable.default_background)
                            .into(posterView);
                }
            });
        } else {
            posterView.setImageResource(R.drawable.default_background);
        }

        titleView.setText(this.movie.getMetadata(Item.MetadataKey.TITLE));
        priceView.setText(this.movie.getMetadata(Item.MetadataKey.PRICE));

        // The DURATION value is multiplied by 1000 before TimeFormat.format; for example, 5400
        // becomes 5400000. The result fills the info_length format string.
        String duration = String.format(getResources().getString(R.string.info_length),
                TimeFormat.format(movie.findPosition(Item.MetadataKey.DURATION, 0) * 1000));
        durationView.setText(duration);
        // The year label is the message_year string, then a space, then the FIRST_RELEASED
        // metadata.
        String movieYear = getResources().getString(R.string.message_year);
        movieYear += " " + this.movie.getMetadata(Item.MetadataKey.FIRST_RELEASED);
        yearView.setText(movieYear);

        descriptionView.setText(this.movie.getMetadata(Item.MetadataKey.DESCRIPTION));

    }

    @Override
    public final void onContent(final Section section) {

    }

    /**
     * Each share action needs the loaded movie, so a click before onContentReady is ignored.
     */
    public void onTwitterClick(final View view) {
        if (movie != null) {
            shareTwitter(getResources().getString(R.string.sharing_default_subject), ShareText.getShareText(this, movie));
        }
    }

    public void onFacebookClick(final View view) {
        if (movie != null) {
            shareFacebook(getResources().getString(R.string.sharing_default_subject), ShareText.getShareLink(this, movie));
        }
    }

    public void onChooserClick(final View view) {
        if (movie != null) {
            shareText(getResources().getString(R.string.sharing_default_subject), ShareText.getShareText(this, movie));
        }
    }
}
