/*
 * Shows a help page built from string resources. onEnter sets the header title and footer labels
 * and joins two resource strings with two line breaks. It puts the result in a rich text panel
 * created with addPanel and lays it out. paint draws the background, then the panel, then the
 * shared views. Key events reach the base class first and go to the panel only when the base class
 * does not handle them. onHide removes the panel from the screen stack and stops its worker.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class HelpScreen extends BaseScreen {
	
	private RichTextField contentView;
	
	public HelpScreen() {
		super();
	}
	
	public final void onEnter(Hashtable params) {
		super.onEnter(params);
		
		baseScreenId = 11;
		
		baseHeader.setSlotText((byte) 1, getString((short) 4357));
		baseFooter.setLeftText(getString((short) 4618));
		baseFooter.setRightText(getString((short) 4619));

		StringBuffer buf = new StringBuffer();
		buf.append(BaseScreen.getString((short) 6667));
		// The two strings are joined by break tags, so the panel receives markup rather than plain
		// text.
		buf.append("<br/><br/>");
		buf.append(BaseScreen.getString((short) 6668));
		
		contentView = addPanel(this, true);
		contentView.setText(buf.toString());
		contentView.updateLayout();
	}
	

	public final synchronized void onHide() {
		super.onHide();
		// contentView is set only in onEnter, so a hide before any enter skips this cleanup.
		if (contentView != null) {
			baseScreenStack.remove(contentView);
			contentView.stopWorker();
		}
	}
	
	public final void paint(Graphics g) {
		super.paintBackground(g);
		
		contentView.paint(g);
				
		BaseScreen.paintViews(g);
	}
	
	public final boolean onSelect(final Object src, final Object data) {
		
		
		if (src.equals(baseFooter) && TwoSidedItem.LEFT.equals(data)) { //back
			startTagging(true);
			return true;
		} else if (src.equals(baseFooter) && TwoSidedItem.RIGHT.equals(data)) { //exit
			baseCanvas.goBack();
			return true;
		} else if (src.equals(contentView)) {
			// The panel is expected to report the chosen SelectableLabel as data; only href labels
			// launch anything.
			SelectableLabel link = (SelectableLabel) data;
			
			if ("href".equals(link.getAttributeName())) {
				final String value = link.getAttributeValue();
				baseMidlet.launchUrl(value);			
			}
					
			return true;
		}
		
		
		
		// Every selection counts as handled, including ones from sources not matched above.
		return true;
	}
	
public final boolean onKeyPressed(int keyCode, int gameAction) {
		
		if (super.onKeyPressed(keyCode, gameAction)) {
			return true;
		}
		
		return contentView.keyPressed(keyCode, gameAction);

	}
	

public final boolean onKeyRepeated(int keyCode, int gameAction) {
	if (super.onKeyRepeated(keyCode, gameAction)) {
		return true;
	}
	
	return contentView.keyRepeated(keyCode, gameAction);
}

public final boolean onKeyReleased(int keyCode, int gameAction) {
	if (super.onKeyReleased(keyCode, gameAction)) {
		return true;
	}
	
	return contentView.keyReleased(keyCode, gameAction);
}
}
