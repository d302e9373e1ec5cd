package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * This screen offers two form buttons: one opens preferences, and the other opens the Twitter
 * signup page in the browser.
 */
public final class TwitterSignupScreen extends BaseScreen
{
  public final void onEnter(Hashtable args)
  {
    super.onEnter(args);

    header.setTitle((byte) 1,
                      getString((short) 5979));
    footer.setRightLabel(getString((short) 4619));
    loaded = false;
    // Devices with pointer motion get no left soft-key label.
    if (supportsPointerMotion()) {
      footer.setLeftLabel((String) null);
    }
    else {
      footer.setLeftLabel(getString((short) 4609));
    }
    // The form is rebuilt on every enter and then removed and released again in onHide.
    signupForm = addPanel(this, false);
    StringBuffer formText = new StringBuffer();
    // The button names "twitteredit" and "signup" must match the tags that onSelect checks.
    formText.append("<br/><button name=\"twitteredit\">");
    formText.append(getString((short) 6675));
    formText.append("</button><br/><button name=\"signup\">");
    formText.append(getString((short) 6676));
    formText.append("</button><br/>");
    signupForm.setText(formText.toString());
    signupForm.updateLayout();
    signupForm.resetSelection();
    viewStack.add(signupForm, 0);
  }

  public final synchronized void onHide()
  {
    super.onHide();
    if (signupForm != null) {
      viewStack.remove(signupForm);
      signupForm.release();
    }
  }

  public final void paint(Graphics g)
  {
    super.paintBackground(g);
    signupForm.paint(g);
    super.paintViews(g);
  }

  public final boolean onSelect(Object source,
                                   Object action)
  {
    if (super.onSelect(source, action)) {
      return true;
    }
    if (source.equals(footer)) {
      if (TwoSidedItem.RIGHT.equals(action)) {
        canvas.back();
      }
      else if (TwoSidedItem.LEFT.equals(action)) {
        // The left soft key acts like a pointer release at (0, 8), which is passed on to the
        // form's handleKey.
        onPointerReleased(0, 8);
      }
    }
    else if (source.equals(signupForm)) {
      if (action instanceof Button) {
        String tag = ((Button) action).getName();
        if (tag.equals("twitteredit")) {
          openPreferences(false);
        }
        else {
          midlet.openUrl("http://twitter.com/signup");
        }
      }
    }
    // Every selection counts as handled, even one from an unknown source.
    return true;
  }

  public final boolean onPointerPressed(int x, int y)
  {
    if (super.onPointerPressed(x, y)) {
      return true;
    }
    return signupForm.pointerPressed(x, y);
  }

  public final boolean onKeyPressed(int keyCode,
                                       int gameAction)
  {
    if (super.onKeyPressed(keyCode, gameAction)) {
      return true;
    }
    return signupForm.keyPressed(keyCode, gameAction);
  }

  public final boolean onPointerReleased(int x, int y)
  {
    if (super.onPointerReleased(x, y)) {
      return true;
    }
    return signupForm.handleKey(x, y);
  }

  private RichTextField signupForm;
}
