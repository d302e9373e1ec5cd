/*
 * Presents a login form as markup in a rich text panel, lets the user edit the user name and
 * password through a native TextBox, and runs a ShareWorker to check them. onSelect and the footer
 * feed handleAnswer, which acts on the integer state field: -1 is the idle form, and each dialog
 * this class opens sets its own value first, so the next answer is read against that dialog. Edits
 * stay in userName and password until saveCredentials writes them to SettingsStore. params carries
 * unsaved values across a resize or a forward navigation, and onEnter prefers them to the stored
 * settings.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public final class LoginScreen extends BaseScreen implements TaskListener, CommandListener
{
    /**
     * Panel rendering the form markup; created in onEnter, then removed from the screen stack and
     * stopped in onHide.
     */
    private RichTextField htmlView;
    /**
     * Worker started by startLogin; kept so that a cancel during state 0 can terminate it.
     */
    private ShareWorker loginWorker;
    private Command okCommand;
    private Command cancelCommand;
    /**
     * Native editor shared by both fields; built on first entry and reused after that, with this
     * screen as its command listener.
     */
    private TextBox textBox;
    /**
     * Field whose value the TextBox is currently editing; commandAction writes the result back to
     * it.
     */
    private PasswordField editedField;
    /**
     * Which dialog the next answer belongs to: -1 the idle form, 0 login worker running, 1 and 2
     * set by worker events, 4 the empty-field warning, 5 the clear confirmation, 6 the prompt
     * shown when leaving with unsaved entries.
     */
    private int state;
    /**
     * True while the TextBox is on screen; makes prepareResize report false.
     */
    private boolean editing;
    /**
     * Canvas width recorded when the canvas was hidden, compared on return to detect a size
     * change.
     */
    private int lastWidth;
    private String userName;
    private String password;
    private Hashtable params;

    public LoginScreen() {
        this.okCommand = new Command(BaseScreen.getString((short)5122), Command.OK, 1);
        this.cancelCommand = new Command(BaseScreen.getString((short)4611), Command.BACK, 1);
        // Starts idle, so the first footer answer goes to the form rather than to a dialog.
        this.state = -1;
        this.editing = false;
        this.lastWidth = 0;
    }

    @Override
    public final void onEnter(final Hashtable params) {
        super.onEnter(params);
        this.params = params;
        BaseScreen.baseHeader.setSlotText((byte)1, BaseScreen.getString((short)5979));
        BaseScreen.baseFooter.setLeftText(BaseScreen.getString((short)5172));
        BaseScreen.baseFooter.setRightText(BaseScreen.getString((short)4619));
        BaseScreen.baseDataLoaded = false;
        this.htmlView = this.addPanel(this, true);
        // Values left in params by prepareResize or by the clear action win over stored settings.
        // A null at either level becomes an empty string, so later length and equals calls never
        // see null.
        this.userName = (String)this.params.get("currentUserName");
        if (this.userName == null) {
            this.userName = SettingsStore.getUserName();
            if (this.userName == null) {
                this.userName = "";
            }
        }
        this.password = (String)this.params.get("currentPassword");
        if (this.password == null) {
            this.password = SettingsStore.getPassword();
            if (this.password == null) {
                this.password = "";
            }
        }
        final String userLabel = BaseScreen.getString((short)6680);
        final String passwordLabel = BaseScreen.getString((short)6678);
        final StringBuffer buffer = new StringBuffer();
        buffer.append(BaseScreen.getString((short)6679));
        buffer.append("<br/>");
        buffer.append("<br/>");
        buffer.append(userLabel);
        // Each field carries its label as its name attribute; the plain textarea holds the user
        // name and textareapass the password.
        buffer.append("<textarea name=\"" + userLabel + "\">");
        buffer.append(this.userName);
        buffer.append("</textarea>");
        buffer.append("<br/>");
        buffer.append(passwordLabel);
        buffer.append("<textareapass name=\"" + passwordLabel + "\">");
        buffer.append(this.password);
        buffer.append("</textareapass><br/>");
        // Pointer-driven devices get an extra line break before the button.
        if (BaseScreen.supportsPointerMotion()) {
            buffer.append("<br/>");
        }
        buffer.append("<button name=\"clear\">");
        buffer.append(BaseScreen.getString((short)6677));
        buffer.append("</button>");
        final String html = RichTextField.formatText(buffer.toString(), null);
        ShamlParser.clearCache(null);
        this.htmlView.setText(html);
        this.htmlView.updateLayout();
        BaseScreen.baseDataLoaded = false;
        // Created once per screen instance, so repeated entries reuse the same TextBox and
        // commands. Its 64-character limit caps both fields, and constraint 0 allows any text.
        if (this.textBox == null) {
            this.textBox = new TextBox("", "", 64, 0);
            this.textBox.addCommand(this.okCommand);
            this.textBox.addCommand(this.cancelCommand);
            this.textBox.setCommandListener(this);
        }
    }

    @Override
    public final boolean prepareResize() {
        // Refuses while the TextBox is up. Otherwise it parks the current entries in params under
        // the keys onEnter reads first, so a rebuilt form keeps unsaved input.
        if (this.editing) {
            return false;
        }
        this.params.put("currentUserName", this.userName);
        this.params.put("currentPassword", this.password);
        return true;
    }

    @Override
    public final synchronized void onHide() {
        super.onHide();
        // Takes the panel off the shared screen stack and stops its worker, so it no longer draws
        // or loads after the screen leaves.
        if (this.htmlView != null) {
            BaseScreen.baseScreenStack.remove(this.htmlView);
            this.htmlView.stopWorker();
        }
    }

    @Override
    public final void onHideNotify() {
        // Showing the TextBox hides the canvas; the width at that moment is the reference for
        // onShowNotify.
        this.lastWidth = BaseScreen.baseCanvas.getWidth();
    }

    @Override
    public final void onShowNotify() {
        // If the width changed while the canvas was hidden, this replays sizeChanged with the
        // current dimensions so the layout matches.
        if (this.lastWidth != BaseScreen.baseCanvas.getWidth()) {
            BaseScreen.baseCanvas.sizeChanged(BaseScreen.baseCanvas.getWidth(), BaseScreen.baseCanvas.getHeight());
        }
    }

    @Override
    public final void paint(final Graphics graphics) {
        // Background first, then the form, then the shared views on top.
        super.paintBackground(graphics);
        this.htmlView.paint(graphics);
        BaseScreen.paintViews(graphics);
    }

    @Override
    public final boolean onSelect(final Object source, final Object value) {
        // When the base class consumes the event, the choice still reaches handleAnswer, treated
        // as confirm when it was the left side, so dialog buttons drive the state machine.
        if (super.onSelect(source, value)) {
            this.handleAnswer(TwoSidedItem.LEFT.equals(value));
            return true;
        }
        // The footer's left soft key confirms and the right one declines.
        if (source.equals(BaseScreen.baseFooter)) {
            this.handleAnswer(TwoSidedItem.LEFT.equals(value));
        }
        else if (source.equals(this.htmlView)) {
            // A field tap opens the native editor. The masked field starts empty, so the stored
            // password is never shown, and OK replaces it wholesale.
            if (value instanceof PasswordField) {
                this.editedField = (PasswordField)value;
                final String title = this.editedField.getAttributeValue();
                final String text = this.editedField.isMasked() ? "" : this.editedField.getText();
                this.textBox.setTitle(title);
                this.textBox.setString(text);
                this.editing = true;
                BaseScreen.baseMidlet.getDisplay().setCurrent(this.textBox);
            }
            else if (value instanceof Button && ((Button)value).getName().equals("clear")) {
                this.state = 5;
                BaseScreen.showDialog((short)10, BaseScreen.getString((short)6677), BaseScreen.getString((short)5995), null, null, null, BaseScreen.getString((short)5120), BaseScreen.getString((short)5121));
            }
        }
        return true;
    }

    private void startLogin() {
        // Both fields must be non-empty; otherwise a warning is shown in state 4 and no worker
        // starts.
        if (this.userName.length() == 0 || this.password.length() == 0) {
            this.state = 4;
            BaseScreen.showDialog((short)10, null, BaseScreen.getString((short)5992), null, null, null, null, BaseScreen.getString((short)4619));
            return;
        }
        // State 0 marks the worker as running, so a decline in handleAnswer can terminate it;
        // results arrive later through onTaskEvent.
        this.state = 0;
        BaseScreen.showDialog((short)10, null, BaseScreen.getString((short)5978), null, null, null, null, BaseScreen.getString((short)4611));
        (this.loginWorker = new ShareWorker(this, null, 0, this.userName, this.password)).start();
    }

    /**
     * Persists both values together and commits the store; called after the success event and when
     * clearing.
     */
    private void saveCredentials() {
        SettingsStore.setUserName(this.userName);
        SettingsStore.setPassword(this.password);
        SettingsStore.save();
    }

    private void handleAnswer(final boolean confirmed) {
        // Idle: confirm logs in. Decline leaves directly only when both entries equal the stored
        // ones; otherwise a prompt in state 6 asks whether to log in before leaving.
        if (this.state == -1) {
            if (confirmed) {
                this.startLogin();
            }
            else if (this.password.equals(SettingsStore.getPassword()) && this.userName.equals(SettingsStore.getUserName())) {
                BaseScreen.baseCanvas.goBack();
            }
            else {
                BaseScreen.showDialog((short)10, BaseScreen.getString((short)4617), BaseScreen.getString((short)5989), null, null, null, BaseScreen.getString((short)5120), BaseScreen.getString((short)5121));
                this.state = 6;
            }
            return;
        }
        else if (this.state == 1) {
            this.saveCredentials();
            BaseScreen.hideDialog();
            this.state = -1;
            BaseScreen.baseCanvas.goBack();
        }
        else if (5 == this.state) {
            if (confirmed) {
                this.password = "";
                this.userName = "";
                this.saveCredentials();
                try {
                    this.params.put("currentUserName", this.userName);
                    this.params.put("currentPassword", this.password);
                    BaseScreen.baseCanvas.goForward();
                }
                catch (Exception ex) {}
            }
            BaseScreen.hideDialog();
        }
        else if (6 == this.state) {
            this.state = -1;
            if (confirmed) {
                this.startLogin();
                return;
            }
            else {
                BaseScreen.hideDialog();
                this.state = -1;
                BaseScreen.baseCanvas.goBack();
            }
        }
        else if (this.state == 0) {
            if (!confirmed) {
                if (this.loginWorker != null) {
                    this.loginWorker.terminate();
                }
                this.state = -1;
                BaseScreen.hideDialog();
            }
            return;
        }
        // States 2 and 4, and any other value, just return to idle so that the next answer acts on
        // the form.
        this.state = -1;
    }

    @Override
    public final boolean onKeyPressed(final int keyCode, final int gameAction) {
        // Keys the base class does not consume go to the form panel.
        if (super.onKeyPressed(keyCode, gameAction)) {
            return true;
        }
        return this.htmlView.keyPressed(keyCode, gameAction);
    }

    @Override
    public final boolean onKeyReleased(final int keyCode, final int gameAction) {
        if (super.onKeyReleased(keyCode, gameAction)) {
            return true;
        }
        return this.htmlView.keyReleased(keyCode, gameAction);
    }

    @Override
    public final boolean onKeyRepeated(final int keyCode, final int gameAction) {
        if (super.onKeyRepeated(keyCode, gameAction)) {
            return true;
        }
        return this.htmlView.keyRepeated(keyCode, gameAction);
    }

    @Override
    public final void onTaskEvent(final Object source, final int event, final Object data) {
        // Only four event codes change the state. 65527 leads to state 1, whose next answer saves
        // the credentials; 65524 to 65526 lead to state 2, which the next answer simply resets.
        // The other listed codes, and any unlisted one, are ignored.
        switch (event) {
            case 65525:
                this.state = 2;
                BaseScreen.showDialog((short)10, null, BaseScreen.getString((short)5982), null, null, null, null, BaseScreen.getString((short)4619));
                break;
            case 65527:
                this.state = 1;
                BaseScreen.showDialog((short)10, null, BaseScreen.getString((short)5980), null, null, null, null, BaseScreen.getString((short)4619));
                break;
            case 65524:
            case 65526:
                this.state = 2;
                BaseScreen.showDialog((short)10, BaseScreen.getString((short)5979), BaseScreen.getString((short)5997), null, null, null, null, BaseScreen.getString((short)4619));
                break;
            case 65520:
            case 65522:
            case 65523:
            case 65528: {
                break;
            }
        }
    }

    @Override
    public final void commandAction(final Command command, final Displayable displayable) {
        // Only OK on the TextBox keeps the text: the masked field updates password and the other
        // updates userName. Any other command discards the edit.
        if (command.equals(this.okCommand) && displayable.equals(this.textBox)) {
            final String text = this.textBox.getString();
            this.editedField.setText(text);
            if (this.editedField.isMasked()) {
                this.password = text;
            }
            else {
                this.userName = text;
            }
        }
        // Every command returns to the canvas in full-screen mode and ends editing, which lets
        // prepareResize act again.
        BaseScreen.baseMidlet.getDisplay().setCurrent(BaseScreen.baseCanvas);
        ((Canvas)BaseScreen.baseCanvas).setFullScreenMode(true);
        this.editing = false;
    }
}
