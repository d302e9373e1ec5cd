package unnamed;

/**
 * Factory whose instance methods are unused; createMenu returns a new XmlParser each time.
 */
public final class ComponentFactory {
  public static ComponentFactory create() {
    return new ComponentFactory();
  }

  protected ComponentFactory() {
  }

  public static XmlParser createMenu() {
    return new XmlParser();
  }
}
