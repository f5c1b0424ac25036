/*
 * List extension that adds a plain-List view, copying, indexed lookup and sorting by criteria.
 */
package app.core;

import java.util.List;

public interface OrderedList extends List {
    List asList();
    OrderedList copy();
    Object getAt(int i);
    void sortBy(SortCriteria criteria);
}
