/*
 * Shows a search field in the action bar and lays out query results in a grid of compact episode
 * cards. Submitting a query sends one HTTP request whose endpoint and parameters come from the
 * launching intent's extras. The response is parsed into items, and the grid switches between
 * three empty views: a default one while typing, a loading one while waiting, and a no-results one
 * for zero hits or a failed request. Tapping a result copies all current results into page and
 * section -2 of the application's active home screen. It then opens the product screen or the
 * player with a data address into that page. clearSearchCache removes the page again on each new
 * query and when leaving.
 */
package com.eldelin.fuugo.coremobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.GridLayoutAnimationController;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldelin.fuugo.core.CoreApplication;
import com.eldelin.fuugo.core.ui.metric.CellStyleFactory;
import com.eldelin.fuugo.core.ui.metric.Metric;
import com.eldelin.fuugo.core.utils.DataAddress;
import com.eldelin.fuugo.core.utils.PlayerConfig;
import com.eldelin.fuugo.coremobile.ui.adapters.EpisodeAdapter;
import com.eldelin.fuugo.d.factory.MediaItemFactory;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.sections.Page;
import com.eldelin.fuugo.model.sections.Section;
import com.eldelin.fuugo.utils.http.HttpRequest;
import com.eldelin.fuugo.utils.http.HttpResponse;

/**
 * Registers itself as the query listener, so onQueryTextSubmit and onQueryTextChange receive the
 * SearchView's events once onCreateOptionsMenu has wired it up.
 */
public class SearchActivity extends ActionBarActivity implements SearchView.OnQueryTextListener {

    private static final String TAG = "SearchActivity";
    GridView resultGrid;
    EpisodeAdapter resultAdapter;
    /**
     * Null until onCreateOptionsMenu runs; the response callback later clears its focus.
     */
    SearchView searchView;
    /**
     * Tells the user whether more hits exist than were returned, and is hidden when there are
     * none.
     */
    TextView infoText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "onCreate() - " + this);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);
        // Adding FLAG_FULLSCREEN and clearing FLAG_FORCE_NOT_FULLSCREEN together make the window
        // hide the status bar even if the other flag had been set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(R.string.search_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_back);

        resultGrid = (GridView) findViewById(R.id.result_grid);
        resultAdapter = new EpisodeAdapter(SearchActivity.this);
        resultAdapter.compact = true;
        resultGrid.setAdapter(resultAdapter);

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        GridLayoutAnimationController animationController = new GridLayoutAnimationController(animation);
        resultGrid.setLayoutAnimation(animationController);

        // One fixed card layout drives a single metric, so the grid's column count and width and
        // the adapter's cell sizing all agree.
        com.eldelin.fuugo.model.sections.Section.CardLayout cardLayout = com.eldelin.fuugo.model.sections.Section.CardLayout.MEDIUM_16_TO_9_L1;
        Metric metric = CellStyleFactory.getInstance().getMetric(this, cardLayout);
        resultGrid.setNumColumns(metric.numColumns);
        resultGrid.setColumnWidth(metric.columnWidth);
        resultAdapter.setMetric(metric);

        resultGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CoreApplication application = (CoreApplication) getApplication();

                // Cache the current search results as a page of the home screen
                Page page = application.activeHomeScreen.findPage(-2);
                // With no cached page, a new page and section, both id -2, are built and filled
                // with every current result. Otherwise the existing section -2 is cleared and
                // refilled, so the cache mirrors the latest results. If that page exists without a
                // section -2, nothing is copied.
                if (page == null) {
                    page = new Page("search-cache", -2, "-2");
                    com.eldelin.fuugo.model.sections.Section section = new com.eldelin.fuugo.model.sections.Section(-2, "search-cache");
                    page.addSection(section);
                    for (Item item : resultAdapter.getItems()) {
                        section.addItem(item);
                    }
                    application.activeHomeScreen.addPage(page);
                } else {
                    Section section = page.findSection(-2);
                    if (section != null) {
                        section.clear();
                        for (Item item : resultAdapter.getItems()) {
                            section.addItem(item);
                        }
                    }
                }

                // The item is looked up by grid position after caching, so the address built from
                // it points into the freshly filled section.
                Item item = resultAdapter.getItemAt(position);
                if (item.getItemType() == Item.ItemType.PRODUCT) {
                    Intent intent = new Intent(SearchActivity.this, ProductActivity.class);
                    // Page -2, section -2 and the item id let the product screen find the item in
                    // the search cache rather than in a regular home page.
                    DataAddress address = DataAddress.forContentItem(-2, -2, item.getId());
                    intent.putExtra("com.eldelin.fuugo.core.extras.id.data.address", address);
                    // CLEAR_TOP reuses an existing ProductActivity in the task.
                    // startActivityIfNeeded launches only when a new instance is needed, and the
                    // -1 request code asks for no result.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityIfNeeded(intent, -1);
                } else {
                    // The player configuration is chosen per item, and it is sent together with
                    // the same cache address used for products.
                    PlayerConfig config = ActivityRouter.selectPlayerConfig(item);
                    DataAddress address = DataAddress.forContentItem(-2, -2, item.getId());
                    Intent intent = new Intent(SearchActivity.this, PlayerActivity2.class);
                    intent.putExtra("com.eldelin.fuugo.core.extras.id.player.config", config);
                    intent.putExtra("com.eldelin.fuugo.core.extras.id.data.address", address);
                    startActivity(intent);
                }
            }
        });

        infoText = (TextView) findViewById(R.id.search_info_text);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);

        MenuItem searchItem = menu.findItem(R.id.search);
        // This local variable shadows the field until it is stored on the next lines. The response
        // callback relies on the field being set.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        searchView.setOnQueryTextListener(this);
        this.searchView = searchView;
        this.searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus resets the screen after an earlier search: the default empty view
                // returns, and the loading and no-results views are hidden. Losing focus changes
                // nothing, so clearFocus after a response keeps the result state.
                if (hasFocus) {
                    View emptyView = findViewById(R.id.search_default_empty_view);
                    resultGrid.setEmptyView(emptyView);
                    findViewById(R.id.search_loading_empty_view).setVisibility(View.GONE);
                    findViewById(R.id.search_empty_view).setVisibility(View.GONE);
                }
            }
        });
        searchView.setQueryHint(getString(R.string.search_hint));

        searchItem.expandActionView(); // immediately expand the action view
        // The SearchView's own magnifier icon is found by its id, swapped for the app drawable,
        // and forced visible.
        ImageView icon = (ImageView) searchView.findViewById(R.id.search_mag_icon);
        icon.setImageResource(R.drawable.icon_magnifying_glass);
        icon.setVisibility(View.VISIBLE);

        // Both callbacks return false, which suppresses the expand or collapse. Collapsing instead
        // leaves the screen through onBackPressed, which also clears the cache.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return false;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                onBackPressed(); // finish activity when search view CLOSES
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // The Up arrow goes through onBackPressed so the search cache is cleared exactly as on the
        // hardware back key.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Clearing first means a previous query's cached page never survives a new search, even if
        // this request fails.
        clearSearchCache();

        findViewById(R.id.search_default_empty_view).setVisibility(View.GONE);
        findViewById(R.id.search_empty_view).setVisibility(View.GONE);
        // While results are pending the grid is empty, so pointing it at the loading view shows a
        // spinner-like state instead of the default view.
        resultGrid.setEmptyView(findViewById(R.id.search_loading_empty_view));

        Intent intent = getIntent();
        // All three values are string extras of the launching intent and are sent as given. The
        // start index is not advanced here, so every query asks for the same offset.
        String endpointUrl = intent.getStringExtra("search-url");
        String mediaTypes = intent.getStringExtra("search-types");
        String startIndex = intent.getStringExtra("search-start");
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "search() -  url=" + endpointUrl + ", query=" + query + ", types=" + mediaTypes +
                ", start=" + startIndex);
        }
        HttpRequest httpRequest = new HttpRequest(endpointUrl);
        httpRequest.addParam("q", query);
        httpRequest.addParam("type", mediaTypes);
        httpRequest.addParam("start", startIndex);
        httpRequest.send(new HttpResponse.RequestListener() {

            @Override
            public void onFinished(HttpResponse response, boolean success) {
                if (success) {
                    // The body is parsed into items plus hit counts, and the items replace the
                    // adapter's previous ones even when the list is empty.
                    MediaItemFactory.Result result = MediaItemFactory.parse(response.body);
                    resultAdapter.setItems(result.items);
                    // With zero items the grid is empty, so switching its empty view to
                    // search_empty_view shows the no-results message and hides the other two.
                    if (result.items.isEmpty()) {
                        infoText.setVisibility(View.GONE);
                        findViewById(R.id.search_default_empty_view).setVisibility(View.GONE);
                        findViewById(R.id.search_loading_empty_view).setVisibility(View.GONE);
                        resultGrid.setEmptyView(findViewById(R.id.search_empty_view));
                    } else {
                        infoText.setVisibility(View.VISIBLE);
                        // For example, totalHits 120 with pageSize 50 shows the
                        // more-hits-available text; 50 hits with pageSize 50 shows the plain
                        // results text.
                        if (result.totalHits > result.pageSize) {
                            infoText.setText(getString(R.string.search_more_hits_available));
                        } else {
                            infoText.setText(R.string.search_results);
                        }
                    }
                } else {
                    if (BuildConfig.DEBUG) {
                        Log.e(TAG, "onFinished() - ERROR - " + response.getErrorMessage() + ", " + response.error);
                    }
                    // A failed request shows the same views as an empty result, with the error
                    // logged only in debug builds.
                    infoText.setVisibility(View.GONE);
                    findViewById(R.id.search_default_empty_view).setVisibility(View.GONE);
                    findViewById(R.id.search_loading_empty_view).setVisibility(View.GONE);
                    resultGrid.setEmptyView(findViewById(R.id.search_empty_view));
                }
                searchView.clearFocus();
            }
        });
        // Returning false lets the SearchView also run its default submit handling after the
        // request is sent.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (newText.isEmpty()) {
        }
        // Returning false leaves text changes to the SearchView's default handling; no request is
        // sent while typing.
        return false;
    }

    /**
     * Removes home-screen page -2 if the application and its active home screen exist. It is
     * called on every submit and after back, so the cache lives only while a result screen may
     * still open.
     */
    private void clearSearchCache() {
        CoreApplication application = (CoreApplication) getApplication();
        if (application == null || application.activeHomeScreen == null) {
            return;
        }
        application.activeHomeScreen.removePage(-2);
    }

    @Override
    public void onBackPressed() {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "onBackPressed() - " + this);
        }
        // super.onBackPressed finishes the activity, but this method still runs to the end, so the
        // cache is cleared afterwards.
        super.onBackPressed();
        clearSearchCache();
    }

}
