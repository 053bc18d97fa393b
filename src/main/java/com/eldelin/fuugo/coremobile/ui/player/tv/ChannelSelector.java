/*
 * Builds a two-level country and genre tree from a section's items and drives a country list, a
 * genre list and a channel grid from it. Country and genre names come from each item's
 * comma-separated keyword metadata: any keyword containing "country" or "genre" contributes the
 * text after its first colon. Tapping a country loads its genre names and selects its first genre,
 * and selecting a genre hands that genre's items to the ChannelBrowsingView. The chosen country
 * and genre, and whether each list is shown, are written to default shared preferences.
 * onFinishInflate must run before setSection, and setSection before setFocusToItem, because each
 * step uses views or holders that the previous step set up.
 */
package com.eldelin.fuugo.coremobile.ui.player.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.eldelin.fuugo.coremobile.R;
import com.eldelin.fuugo.coremobile.ui.adapters.MediaItemAdapter;
import com.eldelin.fuugo.coremobile.ui.sections.SectionView;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.sections.Section;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

/**
 * Lays out the country list, the genre list and a ChannelBrowsingView, whose children are looked
 * up by id once the layout has been inflated.
 */
@Deprecated
public class ChannelSelector extends LinearLayout {

    /**
     * Shows the country names; a row's position is also its index into countries.
     */
    ListView countryList;
    /**
     * Shows the genre names of the selected country; a row's position is also its index into that
     * country's genres.
     */
    ListView genreList;
    /**
     * Public, so code outside this class can reach the grid and its adapter directly.
     */
    public ChannelBrowsingView channelBrowsingView;
    
    MediaItemAdapter countryAdapter;
    MediaItemAdapter genreAdapter;

    /**
     * Toggles the genre list; hiding the genre list also hides the country list and its button.
     */
    private ImageButton showGenreButton;
    ImageButton showCountryButton;
    
    /**
     * One country node. genres and genreNames are always appended together, so index i in both
     * refers to the same genre; genreNames feeds the genre adapter and genres is indexed by the
     * clicked row.
     */
    private static final class CountryHolder {
        final String name;
        Vector<GenreHolder> genres = new Vector<GenreHolder>();
        Vector<String> genreNames = new Vector<String>();

        CountryHolder(final String name) {
            this.name = name;
        }

        public final String toString() {
            return "CountryHolder@name=" + name;
        }

        /**
         * Matches by getId() rather than by equals, checking every genre. It returns false when
         * there are no genres or no id matches. An item filed under several genres is found on the
         * first match.
         */
        final boolean containsItem(Item item) {
            for (GenreHolder currentGenre : genres) {
                boolean found = false;
                for (Item currentItem : currentGenre.items) {
                    if (currentItem.getId() == item.getId()) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    return true;
                }
            }

            return false;
        }
    }
    
    /**
     * Filled by buildCountryGenreTree. getCountryNames copies it in the same order, which keeps
     * adapter rows and list indices aligned.
     */
    private Vector<CountryHolder> countries = new Vector<CountryHolder>();
    /**
     * Stays null until selectCountry runs; the genre click handler reads genres from it.
     */
    private CountryHolder selectedCountry = null;
    public  GenreHolder   selectedGenre   = null;
    
    /**
     * Cleared when no item has a country keyword, which keeps the country list and its button
     * hidden.
     */
    boolean countryButtonEnabled = true;
    private boolean hasGenres = true;
    
    /**
     * Prepended to the "/country" and "/genre" preference keys. The "show-country" and
     * "show-genre" keys are not prefixed.
     */
    private String preferenceKeyPrefix = "";

    /**
     * Child lookups and listeners are left to onFinishInflate, because the children do not exist
     * until inflation has finished.
     */
    public ChannelSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        // These ids must exist in the inflated layout; a missing view would be null and fail on
        // the lines that follow.
        countryList = (ListView)findViewById(R.id.level1List);
        genreList   = (ListView)findViewById(R.id.level2List);
        channelBrowsingView = (ChannelBrowsingView)findViewById(R.id.channelBrowsingView);

        channelBrowsingView.setBackgroundSelector(R.drawable.selector_channel);

        countryAdapter = new MediaItemAdapter(getContext());
        countryList.setAdapter(countryAdapter);

        genreAdapter = new MediaItemAdapter(getContext());
        genreList.setAdapter(genreAdapter);

        // The same focused color is used for the active row in all three views.
        int selectedColor = getContext().getResources().getColor(R.color.selector_media_item_focused);
        countryAdapter.activationTextColor = selectedColor;
        genreAdapter.activationTextColor = selectedColor;
        channelBrowsingView.setActivationTextColor(selectedColor);

        channelBrowsingView.channelAdapter.activationEnabled = true;

        // When the list gains or loses focus it swaps the row background drawable and calls
        // notifyDataSetChanged so the visible rows redraw with it. The genre list below does the
        // same.
        countryList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public final void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    countryAdapter.backgroundSelector = R.drawable.selector_channel;
                    countryAdapter.notifyDataSetChanged();
                } else {
                    countryAdapter.backgroundSelector = R.drawable.selector_channel_hack;
                    countryAdapter.notifyDataSetChanged();
                }
            }
        });

        genreList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public final void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    genreAdapter.backgroundSelector = R.drawable.selector_channel;
                    genreAdapter.notifyDataSetChanged();
                } else {
                    genreAdapter.backgroundSelector = R.drawable.selector_channel_hack;
                    genreAdapter.notifyDataSetChanged();
                }
            }
        });
        
        // Changes only the drawable field of the grid adapter, with no notifyDataSetChanged call.
        channelBrowsingView.channelGrid.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public final void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    channelBrowsingView.channelAdapter.backgroundSelector = R.drawable.selector_channel;
                } else {
                    channelBrowsingView.channelAdapter.backgroundSelector = R.drawable.selector_channel_hack;
                }
            }
        });
        
        showCountryButton = (ImageButton)findViewById(R.id.show_level1_button);
        // When the country list is hidden, focus moves to the genre list; when it is shown, focus
        // moves to the country list itself. Either way the new state is stored under
        // "show-country".
        showCountryButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                if (countryList.isShown()) {
                    countryList.setVisibility(View.GONE);
                    
                    // Set focus to the genre list
                    genreList.requestFocus();

                    storeBooleanPreference("show-country", false);
                } else {
                    countryList.setVisibility(View.VISIBLE);
                    
                    // Set focus to the country list
                    countryList.requestFocus();

                    storeBooleanPreference("show-country", true);
                }
            }
        });
        
        showGenreButton = (ImageButton)findViewById(R.id.show_level2_button);
        // The country list hangs under the genre list, so this first hides the country list if it
        // is showing and then toggles the genre list.
        showGenreButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                // Hide the country also
                if (countryList.isShown()) {
                    countryList.setVisibility(View.GONE);
                    
                    // Set focus to the genre list
                    genreList.requestFocus();

                    storeBooleanPreference("show-country", false);
                }

                // Once the first block has run, the country list is already hidden, so only the
                // genre list's state decides this branch.
                if (genreList.isShown()) {
                    genreList.setVisibility(View.GONE);
                    // With the genre list gone the country button has nothing to sit beside, so it
                    // is hidden too and focus moves to the grid.
                    showCountryButton.setVisibility(View.GONE);
                    
                    // Set focus to the channel grid
                    channelBrowsingView.requestFocus();

                    storeBooleanPreference("show-genre", false);
                } else {
                    genreList.setVisibility(View.VISIBLE);
                    // The country button reappears only when country keywords were found.
                    if (countryButtonEnabled)
                        showCountryButton.setVisibility(View.VISIBLE);
                    
                    // Set focus to the genre list
                    genreList.requestFocus();

                    storeBooleanPreference("show-genre", true);
                }
            }
        });
    }
    
    /**
     * commit() writes synchronously, and its boolean result is ignored.
     */
    private void storeBooleanPreference(final String key, final boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }
    
    private void storeStringPreference(final String key, final String value) {
        new StringBuilder("storeUserPreference() - ").append(key).append(", ").append(value);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns an empty string when nothing has been stored under the prefixed key.
     */
    private String getPreviouslySelectedCountryName() {
        String key = preferenceKeyPrefix + "/country";
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        return sharedPreferences.getString(key, "");
    }

    /**
     * compareTo returning 0 means the names are exactly equal. The first country with that name is
     * returned, or null when none matches.
     */
    private CountryHolder getPreviouslySelectedCountry() {
        String countryName = getPreviouslySelectedCountryName();
        for (CountryHolder currentCountry : countries) {
            if (currentCountry.name.compareTo(countryName) == 0) {
                return currentCountry;
            }
        }
        
        return null;
    }

    private String getPreviouslySelectedGenreName() {
        String key = preferenceKeyPrefix + "/genre";
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        return sharedPreferences.getString(key, "");
    }
    
    /**
     * Searches only the given country's genres, and returns null for a null country or when no
     * genre name matches.
     */
    private GenreHolder getPreviouslySelectedGenre(CountryHolder previouslySelectedCountry) {
        if (previouslySelectedCountry != null) {
            String genreName = getPreviouslySelectedGenreName();
            for (GenreHolder currentGenre : previouslySelectedCountry.genres) {
                if (currentGenre.name.compareTo(genreName) == 0) {
                    return currentGenre;
                }
            }
        }

        return null;
    }

    // Public
    // ------------------------------------------------
    public void setSection(Section section) {
        // setSection wires the section into the grid, builds the tree and sets up click handling.
        // It also sets the initial visibility of the lists from the saved preferences, and finally
        // gives focus to the grid.
        new StringBuilder("setSection() - ").append(section);
        channelBrowsingView.setSection(section);
        // Appends holders to countries; getCountryNames and the click handlers below read the
        // result.
        buildCountryGenreTree(section.getItems());

        if (!countries.isEmpty()) {
            countryAdapter.setItems(getCountryNames());

            countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    CountryHolder countryHolder = countries.get(position);
                    selectCountry(countryHolder);
                }
            });

            // The country list is only shown when countries exist and "show-country" was saved as
            // true. Otherwise it keeps the visibility it has in the layout.
            boolean showCountryList = false;
            if (countryButtonEnabled) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                showCountryList = sharedPreferences.getBoolean("show-country", false);
            }
            
            if (showCountryList) {
                countryList.setVisibility(View.VISIBLE);
            }
        
            // In the branch with countries, hasGenres keeps its earlier value, starting at true.
            // Without countries, it is true only if some item had a genre keyword.
            if (hasGenres) {
                genreList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The row position indexes selectedCountry.genres, because genreNames was
                        // built in the same order.
                        GenreHolder genreHolder = selectedCountry.genres.get(position);
                        selectGenre(genreHolder);
                    }
                });

                boolean showGenreList = false;
                if (hasGenres) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                    showGenreList = sharedPreferences.getBoolean("show-genre", false);
                }

                // Showing the genre list also brings back both toggle buttons, though the country
                // button only appears when countries exist.
                if (showGenreList) {
                    genreList.setVisibility(View.VISIBLE);
                    showGenreButton.setVisibility(View.VISIBLE);
                    if (countryButtonEnabled)
                        showCountryButton.setVisibility(View.VISIBLE);
                }
            } else {
                // With no genres there is nothing to toggle, so the genre button is hidden.
                showGenreButton.setVisibility(View.GONE);
            }
        } else {
            showGenreButton.setVisibility(View.GONE);
        }
        
        channelBrowsingView.requestFocus();
    }

    /**
     * selectCountry highlights the country row, loads its genre names and selects its first genre.
     * It then stores the country name under the prefixed "/country" key.
     */
    private void selectCountry(final CountryHolder country) {
        new StringBuilder("selectCountry() - ").append(country);

        selectedCountry = country;
        countryAdapter.setSelectedItem(selectedCountry.name);

        genreAdapter.setItems(selectedCountry.genreNames);

        // firstElement throws on an empty Vector. Every holder built here gets one genre first:
        // the "all" genre, or the "unknown" genre for the unclassified country.
        GenreHolder genreHolder = selectedCountry.genres.firstElement();
        selectGenre(genreHolder);

        // This runs after selectGenre, so at this point the genre key holds the first genre's
        // name.
        storeStringPreference(preferenceKeyPrefix + "/country", country.name);
    }

    /**
     * selectGenre sets the public selectedGenre field, highlights the genre row and sends its
     * items to the grid. It then stores the genre name under the prefixed "/genre" key.
     */
    private void selectGenre(final GenreHolder genre) {
        new StringBuilder("selectGenre() - ").append(genre);

        selectedGenre = genre;
        genreAdapter.setSelectedItem(selectedGenre.name);

        channelBrowsingView.setData(selectedGenre.items);
        
        storeStringPreference(preferenceKeyPrefix + "/genre", genre.name);
    }

    // Private
    // ------------------------------------------------
    private void buildCountryGenreTree(Vector<Item> mediaItems) {
        // This label names the top "all" country and each country's first genre, which collects
        // all of that country's genre items.
        String allLabel = getContext().getString(R.string.all);

        // Build up list of countries
        ArrayList<String> knownCountries = new ArrayList<String>();
        // The first pass collects distinct country names in the order they are first seen. For
        // keywords "country:Finland,genre:News", the split gives "country:Finland" and
        // "genre:News", and the text after the colon yields "Finland". A keyword with no colon
        // gives indexOf -1, so substring(0) keeps the whole keyword. Spaces around values are not
        // trimmed.
        Iterator<Item> it = mediaItems.iterator();
        while (it.hasNext()) {
            Item currentItem = it.next();

            String keywords = currentItem.getMetadata(Item.MetadataKey.KEYWORDS);
            // The keyword metadata must not be null, or split throws.
            String[] keywordArray = keywords.split(",");
            for (String currentKeyword : keywordArray) {
                if (currentKeyword.contains("country")) {
                    String country = currentKeyword.substring(currentKeyword.indexOf(":") + 1);
                    if (!knownCountries.contains(country)) {
                        knownCountries.add(country);
                    }
                }
            }
        }

        // With countries, the list ends up as the "all" country, then each country in first-seen
        // order, then an "unknown" country when some items fit nowhere.
        if (knownCountries.isEmpty() == false) {
            // Create the "all" country and genre
            CountryHolder all = new CountryHolder(allLabel);
            countries.add(all);

            // Collects every item that has a genre in any country, with duplicates removed through
            // Vector.contains, which uses equals.
            GenreHolder allGenre = new GenreHolder(allLabel, new Vector<Item>());
            all.genres.add(allGenre);
            all.genreNames.add(allGenre.name);

            for (String countryName : knownCountries) {
                CountryHolder country = new CountryHolder(countryName);

                // This country's own "all" genre, holding the union of its genre items.
                GenreHolder allGenres = new GenreHolder(allLabel, new Vector<Item>());
                country.genres.add(allGenres);
                country.genreNames.add(allGenres.name);

                Vector<Item> countryItems = itemsForCountry(mediaItems, countryName);

                // Build up genres
                ArrayList<String> knownGenres = new ArrayList<String>();
                // Genres are collected per country, so a genre found in two countries makes two
                // holders. Both are added to the "all" country, and its list then shows that name
                // twice.
                it = countryItems.iterator();
                while (it.hasNext()) {
                    Item currentItem = it.next();
                    String keywords = currentItem.getMetadata(Item.MetadataKey.KEYWORDS);

                    if (keywords.contains("genre")) {
                        String[] keywordArray = keywords.split(",");
                        for (String currentKeyword : keywordArray) {
                            if (currentKeyword.contains("genre")) {
                                String genre = currentKeyword.substring(currentKeyword.indexOf(":") + 1);
                                if (!knownGenres.contains(genre)) {
                                    knownGenres.add(genre);

                                    // Only this country's items are considered, so the holder
                                    // keeps the country and genre apart.
                                    Vector<Item> genreItems = itemsForGenre(countryItems, genre);
                                    GenreHolder genreHolder = new GenreHolder(genre, genreItems);
                                    country.genres.add(genreHolder);
                                    country.genreNames.add(genreHolder.name);

                                    // The same holder object is shared by the country and the
                                    // "all" country, so its items vector is shared too.
                                    all.genres.add(genreHolder);
                                    all.genreNames.add(genreHolder.name);

                                    for (Item item : genreItems) {
                                        if (!allGenres.items.contains(item)) {
                                            allGenres.items.add(item);
                                        }
                                    }
                                    
                                    for (Item item : genreItems) {
                                        if (!allGenre.items.contains(item)) {
                                            allGenre.items.add(item);
                                        }
                                    }

                                    hasGenres = true;
                                }
                            }
                        }
                    }
                }

                // The country is added only after its genres are built, so the unclassified check
                // below sees it complete.
                countries.add(country);
            }

            // Items reached by no genre holder, for example those with a country but no genre
            // keyword, go into an "unknown" country.
            addUnclassifiedItems(mediaItems);
        } else {
            // With no country keywords, a single placeholder country holds all genres and the
            // country button is disabled. Its list stays hidden because showCountryList is only
            // read when the button is enabled.
            CountryHolder allCountry = new CountryHolder("placeholder");
            countries.add(allCountry);
            countryButtonEnabled = false;
            
            GenreHolder allGenre = new GenreHolder(allLabel, new Vector<Item>());
            allCountry.genres.add(allGenre);
            allCountry.genreNames.add(allGenre.name);

            ArrayList<String> knownGenres = new ArrayList<String>();

            // This local is written back to the field at the end of the branch, so the field
            // reflects whether any genre was found here.
            boolean hasGenres = false;
            Iterator<Item> it2 = mediaItems.iterator();
            while (it2.hasNext()) {
                Item currentItem = it2.next();
                String keywords = currentItem.getMetadata(Item.MetadataKey.KEYWORDS);
                String[] keywordArray = keywords.split(",");
                for (String currentKeyword : keywordArray) {
                    if (currentKeyword.contains("genre")) {
                        String genre = currentKeyword.substring(currentKeyword.indexOf(":") + 1);
                        if (!knownGenres.contains(genre)) {
                            knownGenres.add(genre);

                            Vector<Item> items = itemsForGenre(mediaItems, genre);
                            GenreHolder genreHolder = new GenreHolder(genre, items);
                            allCountry.genres.add(genreHolder);
                            allCountry.genreNames.add(genreHolder.name);

                            for (Item item : items) {
                                if (!allGenre.items.contains(item)) {
                                    allGenre.items.add(item);
                                }
                            }

                            hasGenres = true;
                        }
                    }
                }
            }

            // Any unclassified items land in an "unknown" country after the placeholder.
            addUnclassifiedItems(mediaItems);

            this.hasGenres = hasGenres;
        }

        dumpHierarchy();
    }

    /**
     * An item counts as unclassified when no country holds its id in any genre. The list then has
     * "unknown" appended, with one "unknown" genre holding those items.
     */
    private void addUnclassifiedItems(Vector<Item> mediaItems) {
        Vector<Item> unclassifiedItems = new Vector<Item>();

        Iterator<Item> it = mediaItems.iterator();
        while (it.hasNext()) {
            Item currentItem = it.next();
            boolean found = false;
            
            Iterator<CountryHolder> it2 = countries.iterator();
            while (it2.hasNext()) {
                CountryHolder currentCountry = it2.next();
                // After the first match, containsItem is no longer called for the remaining
                // countries.
                found = (!found) ? currentCountry.containsItem(currentItem) : found;
            }
            
            // Duplicates are removed with Vector.contains, which uses equals, whereas the
            // classification above matches by id.
            if (!found && !unclassifiedItems.contains(currentItem)) {
                unclassifiedItems.add(currentItem);
            }
        }

        if (!unclassifiedItems.isEmpty()) {
            CountryHolder unclassifiedCountry = new CountryHolder("unknown");
            GenreHolder unclassifiedGenre = new GenreHolder("unknown", unclassifiedItems);
            unclassifiedCountry.genres.add(unclassifiedGenre);
            unclassifiedCountry.genreNames.add(unclassifiedGenre.name);
            countries.add(unclassifiedCountry);
        }

        Iterator<Item> it2 = unclassifiedItems.iterator();
        while (it2.hasNext()) {
            Item item = it2.next();
            new StringBuilder("fixMissingKeywords() - WARNING - item doesn't belong anywhere: ").append(item);
        }
    }

    private void dumpHierarchy() {
        Iterator<CountryHolder> it = countries.iterator();
        while (it.hasNext()) {
            CountryHolder currentCountry = it.next();
            new StringBuilder("... ").append(currentCountry.name);

            Iterator<GenreHolder> it2 = currentCountry.genres.iterator();
            while (it2.hasNext()) {
                GenreHolder currentGenre = it2.next();
                new StringBuilder("... ... ").append(currentGenre.name);

                Iterator<Item> it3 = currentGenre.items.iterator();
                while (it3.hasNext()) {
                    Item item = it3.next();
                    new StringBuilder("... ... ... ").append(item);
                }
            }
        }
    }

    /**
     * The item is added once for each keyword that matches, so an item naming the same country
     * twice appears twice. itemsForGenre works the same way.
     */
    private static Vector<Item> itemsForCountry(Vector<Item> mediaItems, String country) {
        Vector<Item> items = new Vector<Item>();

        Iterator<Item> it = mediaItems.iterator();
        while (it.hasNext()) {
            Item currentItem = it.next();

            String keywords = currentItem.getMetadata(Item.MetadataKey.KEYWORDS);
            String[] keywordArray = keywords.split(",");
            for (String currentKeyword : keywordArray) {
                if (currentKeyword.contains("country")) {
                    String currentCountry = currentKeyword.substring(currentKeyword.indexOf(":") + 1);
                    if (currentCountry.compareTo(country) == 0) {
                        items.add(currentItem);
                    }
                }
            }
        }

        return items;
    }

    private static Vector<Item> itemsForGenre(Vector<Item> mediaItems, String genre) {
        Vector<Item> items = new Vector<Item>();

        Iterator<Item> it = mediaItems.iterator();
        while (it.hasNext()) {
            Item currentItem = it.next();

            String keywords = currentItem.getMetadata(Item.MetadataKey.KEYWORDS);
            String[] keywordArray = keywords.split(",");
            for (String currentKeyword : keywordArray) {
                if (currentKeyword.contains("genre")) {
                    String currentGenre = currentKeyword.substring(currentKeyword.indexOf(":") + 1);
                    if (currentGenre.compareTo(genre) == 0) {
                        items.add(currentItem);
                    }
                }
            }
        }

        return items;
    }

    /**
     * Copies names in countries order, so adapter position i matches countries.get(i).
     */
    private Vector<String> getCountryNames() {
        Vector<String> countryNames = new Vector<String>();

        Iterator<CountryHolder> it = countries.iterator();
        while (it.hasNext()) {
            CountryHolder country = it.next();
            countryNames.add(country.name);
        }

        return countryNames;
    }

    // Public
    // ------------------------------------------------
    public void setMediaItemSelectionListener(SectionView.MediaItemSelectionListener listener) {
        channelBrowsingView.setMediaItemSelectionListener(listener);
    }

    /**
     * setFocusToItem focuses the item in the grid, then restores the saved country and genre. If
     * no saved country matches, it falls back to the first country holding the item. These are
     * locals; selectCountry and selectGenre set the fields.
     */
    public void setFocusToItem(Item item) {
        new StringBuilder("setFocusToItem() - ").append(item);
        channelBrowsingView.setFocusToItem(item);

        CountryHolder selectedCountry = getPreviouslySelectedCountry();
        GenreHolder selectedGenre = getPreviouslySelectedGenre(selectedCountry);

        if (selectedCountry == null) {
            selectedCountry = findCountryFor(item);
        }

        if (selectedCountry != null) {
            selectCountry(selectedCountry);
            
            // selectCountry has already selected and stored the first genre, so the saved genre,
            // when found, replaces it in the view and in preferences.
            if (selectedGenre != null) {
                selectGenre(selectedGenre);
            }
        }
    }

    /**
     * Countries are checked in list order. When countries exist, the "all" country comes first and
     * holds every item that has a genre, so it wins for those items.
     */
    private CountryHolder findCountryFor(Item item) {
        for (CountryHolder country : countries) {
            for (GenreHolder genre : country.genres) {
                for (Item currentItem : genre.items) {
                    if (currentItem.getId() == item.getId()) {
                        return country;
                    }
                }
            }
        }

        new StringBuilder("findCountryFor() - WARNING - unable to find CountryHolder: ").append(item).append(", ").append(item.getMetadata(Item.MetadataKey.KEYWORDS));
        return null;
    }

    /**
     * Must be called before setFocusToItem reads, or the selection methods write, the prefixed
     * country and genre keys.
     */
    public void setAddress(String prefix) {
        preferenceKeyPrefix = prefix;
    }

    /**
     * A genre node with a private constructor, so only ChannelSelector creates it. One instance
     * can belong to both a country and the "all" country.
     */
    public static final class GenreHolder {
        final String name;
        public final Vector<Item> items;

        private GenreHolder(final String name, final Vector<Item> items) {
            this.name = name;
            this.items = items;
        }

        public final String toString() {
            return "GenreHolder@name=" + name;
        }
    }
}
