package com.eldelin.fuugo.content.model.pages;

/**
 * A part of a page, known by its id.
 */
public interface PageComponent {
	int getId();
}
