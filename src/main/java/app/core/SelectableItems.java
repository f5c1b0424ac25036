/*
 * A marker interface that adds no members to SelectableItemsBase.
 */
package app.core;

public interface SelectableItems extends SelectableItemsBase {
}
