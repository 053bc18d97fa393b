package com.eldelin.fuugo.coremobile.ui.host;

import com.eldelin.fuugo.model.Resource;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.sections.Page;

import java.util.Vector;

/**
 * What fragments, dialogs and sections ask of the activity that hosts them: app state, navigation
 * (settings, EPG, web pages), items and pages, and the tags of dialogs that were used or cancelled.
 */
public interface FragmentHelper {
    boolean isAppReady();

    void onAppStateChanged();

    void onDataRefreshed();

    boolean isNativeAvailable();

    void openSettings();

    void openEpg();

    void openWebUrl(String url);

    void shareProgram();

    void onTagSelected(String tag);

    void onDialogCancelled(String tag);

    void removeFragment(String tag);

    Item findItemById(int id);

    Resource getResource(String id);

    Vector<Page> getSections();
}
