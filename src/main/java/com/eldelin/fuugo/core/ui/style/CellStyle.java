package com.eldelin.fuugo.core.ui.style;

/**
 * How a table section lays out its cells: the number of columns.
 */
public final class CellStyle {
	public final int columnCount;

	public CellStyle(int columnCount) {
		this.columnCount = columnCount;
	}
}
