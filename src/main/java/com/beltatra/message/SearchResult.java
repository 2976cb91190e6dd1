package com.beltatra.message;

/**
 * One search-engine row of the search screen: its name, a line of description and an icon URL.
 */
public final class SearchResult {
	public String name = "";
	public String description = "";
	public String icon = "";
}
