/*
 * Holds the pages of one home screen together with where its JSON lives and its load state.
 * Loaders set the public fields directly, and lookups by id go through Page.getId, which may
 * compute and cache a hash.
 */
package com.eldelin.fuugo.model.sections;

import java.io.File;
import java.util.Vector;

public final class HomeScreen {

    public Vector<Page> pages = new Vector<>();

    public String lastError = null;
    public boolean loaded = false;
    public long cacheDuration = 24 * 60 * 60 * 1000L;
    public String lastModified = "";

    public final String rootDir;
    public final String subDir;

    @Deprecated
    public String lastSourceUrl = null;

    private final String fileName;

    public HomeScreen(final String rootDir, final String subDir, final String fileName) {
        this.subDir = subDir;
        this.rootDir = rootDir;
        this.fileName = fileName;
    }

    @Override
    public String toString() {
        return "HomeScreen" +
                "@url=" + getPath() +
                ", pages=" + pages.size();
    }

    public String getPath() {
        // rootDir and subDir are joined without a separator, so "/data" + "/home" + separator "/"
        // + "screen.json" gives /data/home/screen.json.
        return rootDir + subDir + File.separator + fileName;
    }

    public void addPage(final Page page) {
        pages.add(page);
    }

    /**
     * Removes only the first page with that id, and breaks right away so the loop does not
     * continue over the changed Vector.
     */
    public void removePage(final int id) {
        for (final Page page  : pages) {
            if (page.getId() == id) {
                pages.remove(page);
                break;
            }
        }
    }

    public Page findPage(final int id) {
        Page page = null;

        for (final Page p  : pages) {
            if (p.getId() == id) {
                page = p;
                break;
            }
        }

        return page;
    }

    public void setCacheDuration(final long duration) {
        // at least
        if (duration >= 10000L) {
            this.cacheDuration = duration;
        }
    }

    public Section findFirstSection() {
        for (final Page page : pages) {
            for (final Section hit : page.sections) {
                if (hit instanceof AsyncSection) {
                    return hit;
                }
            }
        }

        return null;
    }

    /**
     * Inserting at the original's index before removing it keeps the replacement in the same slot.
     * Only the first page holding the section changes.
     */
    public void replaceSection(final Section section, final Section replacement) {
        for (final Page page : pages) {
            if (page.sections.contains(section)) {
                if (page.sections.contains(section)) {
                    page.sections.insertElementAt(replacement, page.sections.indexOf(section));
                    page.sections.remove(section);
                }
                break;
            }
        }
    }
}
