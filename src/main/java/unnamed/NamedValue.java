/*
 * Holds one string value, which getValue returns as given.
 */
package unnamed;

public final class NamedValue
{
  public NamedValue(String value, String name)
  {
    this.value = value;
  }

  public final String getValue()
  {
    return value;
  }

  private String value;
}
