/*
 * Sign-up screen that shows a header title, soft-key labels in the footer and a rich-text panel
 * holding two buttons. onEnter builds the panel and pushes it onto the screen stack; onHide
 * removes it and stops its worker. onSelect routes footer and button events, and key events go to
 * the panel whenever the base screen does not consume them.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TwitterSignupScreen extends BaseScreen
{
  public final void onEnter(Hashtable args)
  {
    super.onEnter(args);

    baseHeader.setSlotText((byte) 1,
                      getString((short) 5979));
    baseFooter.setRightText(getString((short) 4619));
    baseDataLoaded = false;
    // Devices with pointer motion get no left soft key. Other devices get a label whose action
    // stands in for FIRE.
    if (supportsPointerMotion()) {
      baseFooter.setLeftText(null);
    }
    else {
      baseFooter.setLeftText(getString((short) 4609));
    }
    signupForm = addPanel(this, false);
    // The button names in this markup are the tags that onSelect compares against.
    StringBuffer formText = new StringBuffer();
    formText.append("<br/><button name=\"twitteredit\">");
    formText.append(getString((short) 6675));
    formText.append("</button><br/><button name=\"signup\">");
    formText.append(getString((short) 6676));
    formText.append("</button><br/>");
    signupForm.setText(formText.toString());
    signupForm.updateLayout();
    signupForm.resetSelection();
    // Inserted at index 0 of the stack, and removed again in onHide.
    baseScreenStack.add(signupForm, 0);
  }

  public final synchronized void onHide()
  {
    super.onHide();
    if (signupForm != null) {
      baseScreenStack.remove(signupForm);
      signupForm.stopWorker();
    }
  }

  public final void paint(Graphics g)
  {
    // Painted in layers: background, then the form, then the base views on top. onEnter must have
    // run first, because signupForm is used here without a check.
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
    if (source.equals(baseFooter)) {
      if (TwoSidedItem.RIGHT.equals(action)) {
        baseCanvas.goBack();
      }
      else if (TwoSidedItem.LEFT.equals(action)) {
        // The left soft key acts like a release of FIRE, which is passed on to the form's
        // keyReleased.
        onKeyReleased(0, Canvas.FIRE);
      }
    }
    else if (source.equals(signupForm)) {
      if (action instanceof Button) {
        String tag = ((Button) action).getName();
        // "twitteredit" opens the login screen. Any other button name, which here can only be
        // "signup", launches the sign-up page.
        if (tag.equals("twitteredit")) {
          openLoginScreen(false);
        }
        else {
          baseMidlet.launchUrl("http://twitter.com/signup");
        }
      }
    }
    // Every event reaching this point is reported as handled, even when no branch matched.
    return true;
  }

  public final boolean onKeyPressed(int keyCode, int gameAction)
  {
    // The base screen sees each key first; only keys it does not consume reach the form.
    if (super.onKeyPressed(keyCode, gameAction)) {
      return true;
    }
    return signupForm.keyPressed(keyCode, gameAction);
  }

  public final boolean onKeyRepeated(int keyCode,
                                       int gameAction)
  {
    if (super.onKeyRepeated(keyCode, gameAction)) {
      return true;
    }
    return signupForm.keyRepeated(keyCode, gameAction);
  }

  public final boolean onKeyReleased(int keyCode, int gameAction)
  {
    if (super.onKeyReleased(keyCode, gameAction)) {
      return true;
    }
    return signupForm.keyReleased(keyCode, gameAction);
  }

  private RichTextField signupForm;
}
