/*
 * Groups the sections shown on one page and gives the page an integer id. The id is either parsed
 * from a legacy id string or derived from the page's content, and HomeScreen looks pages up by it.
 */
package com.eldelin.fuugo.model.sections;

import java.util.Vector;

import com.eldelin.fuugo.model.items.Item;

public final class Page {

    public final String name;
    public final int type;

    public Vector<Section> sections = new Vector<>();

    private int id = -1;
    public String label = "";

    @Deprecated
    private String legacyName = null;

    @Deprecated
    public Page(final String name) {
        this.name = name;
        this.type = 0;
    }

    public Page(final String name, final int type, final String legacyId) {
        this.name = name;
        this.type = type;

        try {
            // Keeps only digits, dots and signs before parsing. "page-12" becomes "-12" and the id
            // -12, while "1.5" fails to parse and the id stays -1, as it does for a null legacyId.
            this.id = Integer.parseInt(legacyId.replaceAll("[^0-9.+-]", ""));
        } catch (final Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return "Page" +
                "@name=" + name +
                ", sections=" + sections.size() +
                ", id=" + id;
    }

    public int getId() {
        // -1 marks an id that is not yet set. The id then becomes the hash of the name followed by
        // each section title, and it is cached, so sections added later do not change it.
        if (id == -1) {
            // name + sections
            final StringBuffer sb = new StringBuffer();
            sb.append(name);

            for (final Section section : sections) {
                sb.append(section.getMetadata(Item.MetadataKey.TITLE));
            }

            id = sb.toString().hashCode();
        }

        return id;
    }

    public Section findSection(final int sectionId) {

        Section section = null;

        for (final Section hit : sections) {
            if (hit.getId() == sectionId) {
                section = hit;
                break;
            }
        }

        return section;
    }

    public void addSection(final Section section) {
        sections.add(section);
    }

    @Deprecated
    public String getLegacyName() {
        return legacyName != null ? legacyName : "";
    }
}
