package com.eldelin.fuugo.model.content.sections;

/**
 * A section as one entry of a page.
 */
public interface PageSection {
	int getId();
}
