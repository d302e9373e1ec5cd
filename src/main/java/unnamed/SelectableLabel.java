/*
 * Text item that also carries an attribute name and value and paints itself highlighted while
 * selected. The three colours are static, so changing one affects every label painted afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class SelectableLabel
   extends TextItem
{
  public SelectableLabel(String text,
                         Font font,
                         String attributeName,
                         String attributeValue)
  {
    // The text colour is read from the static field at construction time and passed to the
    // superclass.
    super(text, font, textColor);
    this.attributeName = attributeName;
    this.attributeValue = attributeValue;
  }

  public final String getAttributeName()
  {
    return attributeName;
  }
  
  public final String getAttributeValue()
  {
    return attributeValue;
  }

  public final void setAttributeValue(String text)
  {
    this.attributeValue = text;
  }

  public void paint(Graphics g)
  {
    // When selected, the whole item area is filled first and the text is then drawn over it in the
    // selected colour; a corner arc of 0 gives square corners.
    if (selected) {
      g.setColor(selectionColor);
      g.fillRoundRect(x, y, width, height, 0, 0);
      g.setColor(selectedTextColor);
    }
    else {
      g.setColor(textColor);
    }
    g.setFont(font);
    g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
  }

  public final void setSelected(boolean value)
  {
    selected = value;
  }

  /**
   * Static accessor for the selected flag, for code that holds a label but not through its own
   * methods.
   */
  static boolean isSelected(SelectableLabel label)
  {
    return label.selected;
  }

  /**
   * Colours use the 0xRRGGBB form that Graphics.setColor takes.
   */
  public static int textColor = 0x0000FF;
  public static int selectedTextColor = 0xFF0000;
  public static int selectionColor = 0x555555;
  private boolean selected;
  private String attributeName;
  private String attributeValue;
}
