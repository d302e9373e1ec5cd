package unnamed;

/**
 * This is the callback for select actions coming from views such as footers and forms.
 */
public interface SelectionListener
{
  /**
   * Called on action associated with a selectable source.
   *
   * @param source the source object
   * @param action an event associated with the source event
   * @return whether the event was handled
   */
  boolean onSelect(Object source, Object action);
}
