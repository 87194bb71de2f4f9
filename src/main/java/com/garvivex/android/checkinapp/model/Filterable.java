/*
 * Base for named, selectable items that sort by Name case-sensitively and match a keyword ignoring
 * case; an empty keyword matches every item.
 */
package com.garvivex.android.checkinapp.model;

abstract public class Filterable implements Comparable<Filterable> {
	public Boolean IsHeader = false;
	public String Name;
	public Boolean Selected;

    @Override
    public int compareTo(Filterable another) {
        return this.Name.compareTo(another.Name);
    }
    
    public Boolean matchesKeywordSearch(String searchText)
    {
    	return this.Name.toUpperCase().contains(searchText.toUpperCase());
    }
}
