package unnamed;

/**
 * Factory whose instance methods are unused; createParser returns a new XmlParser each time.
 */
public final class ComponentFactory {
  public static ComponentFactory create() {
    return new ComponentFactory();
  }

  protected ComponentFactory() {
  }

  public static XmlParser createParser() {
    return new XmlParser();
  }
}
