package unnamed;

/**
 * This is a list model over a plain array, and a null array counts as empty. Capacity and item
 * width are both fixed at 1.
 */
public abstract class AbstractModel implements ListModel
{
  public final int getCapacity()
  {
    return 1;
  }

  /**
   * Sets the root component in this view.
   *
   * @param root the root component to set
   */
  public final void setRoot(Component root)
  {
    this.root = root;
    // The height is read at once and the result discarded. A null root throws here.
    root.getHeight();
  }

  /**
   * Replaces the list of items in this model with the given items.
   *
   * @param items the array of items to replace in this model
   */
  public final void setItems(Object[] items)
  {
    this.items = items;
  }

  /**
   * Returns the number of items in this model.
   *
   * @return the count of items in this model
   */
  public final int getCount()
  {
    return (items != null) ? items.length : 0;
  }

  /**
   * Returns the item at the given index.
   *
   * @return the item at the given index
   */
  public final Object getItemAt(int i)
  {
    // A null array gives null for any index, but with a non-null array an index out of range
    // throws.
    return (items != null) ? items[i] : null;
  }

  /**
   * {@inheritDoc}
   *
   * All items in this model are selectable.
   */
  public final boolean isSelectable(int index)
  {
    return true;
  }

  public final int getItemType(int index)
  {
    return 1;
  }

  public abstract Component replaceItem(int i,
                                        Component existing);

  /**
   * Returns a reference to the objects this model contains.
   *
   * @return the items this model contains
   */
  public final Object[] getItems()
  {
    return items;
  }

  private Component root;
  private Object[] items;
}
