package unnamed;

/**
 * An interface for models in lists.
 */
public interface ListModel {
    /**
     * Gets the item count.
     *
     * @return item count
     */
    int getCount();

    /**
     * Gets a component that represents the item at the given index, optionally
     * replacing the given component.
     *
     * @param index the item's index
     * @param previous the previous component
     *
     * @return a component
     */
    Component replaceItem(int index, Component previous);

    /**
     * Gets the type of the item at the given index, which picks the cell that shows it.
     *
     * @param index the item's index
     *
     * @return the type of the item
     */
    int getItemType(int index);

    /**
     * Gets the recommended capacity for this list.
     *
     * @return an estimated recommended capacity
     */
    int getCapacity();

    /**
     * Gets the item at the given index.
     *
     * @param index the item index
     *
     * @return the item
     */
    Object getItemAt(int index);

    /**
     * Gets the items in this list. It is up to the caller not to modify the
     * list.
     *
     * @return the items
     */
    Object[] getItems();

    /**
     * Returns a boolean indicating whether the item at the given index is
     * selectable.
     *
     * @param index the index of the item
     *
     * @return true if the item is selectable, false if not
     */
    boolean isSelectable(int index);
}
