/*
 * Runs a help screen that either lists topics in a menu or shows one formatted text page, chosen
 * by the screenId entry passed to onEnter. Without a recognised id a menu is built from resource
 * values and pushed on the screen stack. Picking an entry builds the page text, swaps the menu for
 * the text view and clears menuShown; the footer's right action swaps back, restoring the saved
 * selection, or leaves the screen. Key events go first to the base screen, then to whichever view
 * menuShown names, and onHide takes both off the stack and stops their workers.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends BaseScreen
{
	private ListMenu		menu;
	private RichTextField	textView;
	
	private int				screenId;
	private boolean			menuShown;
	private int				savedIndex;
	
	public final void onEnter(Hashtable params)
	{
		super.onEnter(params);
		
		try
		{
			// A missing or non-Integer screenId, or any failure reading it, falls back to -1,
			// which means the menu.
			screenId = ((Integer) params.get("screenId")).intValue();
		}
		catch (Throwable t)
		{
			screenId = -1;
		}
		
		baseHeader.setSlotText((byte) 1, BaseScreen.getString((short) 4365));
		if (!supportsPointerMotion())
			baseFooter.setLeftText(BaseScreen.getString((short) 4609));
		baseFooter.setRightText(BaseScreen.getString((short) 4619));
		baseDataLoaded = false;

		String		subTitle;
		int			contentId;

		subTitle = null;
		contentId = -1;
		// Ids 5, 6, 7 and 11 open a single resource text page directly, 8 opens the generated
		// settings help, and any other id resets to -1 and shows the menu.
		if (screenId != -1)
		{
			switch (screenId)
			{
				case 5:
					contentId = 5925;
					break;
					
				case 6:
					contentId = 5926;
					break;

				case 7:
					contentId = 5923;
					break;
					
				case 8:
					subTitle = buildSettingsHelp();
					break;

				case 11:
					contentId = 5920;
					break;
					
				default:
					screenId = -1;
			}
		}
		
		if (screenId == -1)
		{
			baseDataLoaded = false;

			menu = new ListMenu(BaseScreen.supportsPointerMotion());
			menu.setStyle(baseResources.getSection((byte) 6));
			menu.setHighlightStyle(baseResources.getSection((byte) 7));
			menu.setScrollBarStyle(baseResources.getSection((byte) 12));
			
			// Width is fixed to the canvas and height left at -1 so the menu's layout chooses it,
			// capped at the content area.
			menu.setBounds(0, 0, BaseScreen.baseCanvas.getWidth(), -1);
			menu.setMaxWidth(BaseScreen.baseCanvas.getWidth());
			menu.setMaxHeight(BaseScreen.baseContentHeight);

			// border width
			menu.setBorderWidth(0);

			// rowHeight
			baseRowHeight = scaleWidth(baseResources.getInt((short) 28768));
			menu.setThumbWidth(baseRowHeight);
			
			// padding/margins
			int padding, margin, spacing;
			padding = scaleHeight(baseResources.getInt((short) 28731));
			margin = scaleHeight(baseResources.getInt((short) 28732));
			// Row spacing comes from a different resource value when pointer motion is supported.
			if (supportsPointerMotion())
				spacing = scaleHeight(baseResources.getInt((short) 28734));
			else
				spacing = scaleHeight(baseResources.getInt((short) 28733));
			menu.setPadding(padding, padding, margin, margin);
			menu.setPadding(scaleHeight(baseResources.getInt((short) 28733)));
			menu.setSpacing(spacing);
			
			// event listener
			menu.addListener(this);

			// each item id is also the id of its label
			menu.addItem(4640, getString((short) 4640));
			menu.addItem(4641, getString((short) 4641));
			menu.addItem(4402, getString((short) 4402));
			menu.addItem(4643, getString((short) 4643));
			menu.addItem(4644, getString((short) 4644));
			menu.addItem(4650, getString((short) 4650));
			menu.addItem(4358, getString((short) 4358));
			menu.addItem(4359, getString((short) 4359));
			menu.addItem(4369, getString((short) 4369));
			menu.addItem(4361, getString((short) 4361));
			menu.addItem(4649, getString((short) 4649));
			menu.addItem(4651, getString((short) 4651));

			this.menu.updateLayout();
			
			menu.setX(0);
			menu.setRight(-1);
			// A menu that fits is centred vertically in the content area, e.g. header 30, content
			// 200 and menu 120 give y = 30 + 40 = 70; a scrolling menu is instead pinned to the
			// footer top.
			if (!menu.isScrollable())
			{
				menu.setY(baseHeaderHeight + (baseContentHeight - menu.getHeight()) / 2);
				menu.setBottom(-1);
			}
			else
			{
				menu.setBottom(baseFooterTop);
			}

			menu.showList();
			
			savedIndex = 0;
			
			baseScreenStack.add(this.menu, 0);
			menuShown = true;
		}
		
		// The text view is created in both modes; in menu mode it stays off the stack until an
		// entry is picked.
		textView = addPanel(this, false);

		if (screenId != -1)
		{
			if (subTitle == null)
				subTitle = getString((short) contentId);
			textView.setText(subTitle);
			textView.updateLayout();
			baseScreenStack.add(textView, 0);
		}
	}

	public final synchronized void onHide()
	{
		super.onHide();

		if (menu != null)
		{
			baseScreenStack.remove(menu);
			menu.stopWorker();
		}
		if (textView != null)
		{
			baseScreenStack.remove(textView);
			textView.stopWorker();
		}
	}

	public final void paint(Graphics g)
	{
		super.paintBackground(g);
		
		if (menuShown)
			menu.paint(g);
		else
			textView.paint(g);
			
		BaseScreen.paintViews(g);
	}

	

	public final boolean onSelect(Object source, Object argument)
	{
		if (super.onSelect(source, argument))
			return true;
		
		if (source.equals(baseFooter))
		{
			// On a page opened from the menu, the right action returns to the menu at the saved
			// entry and restores the left footer label when pointer motion is not supported;
			// otherwise it leaves the screen, so a page opened directly by screenId goes straight
			// back.
			if ((TwoSidedItem.RIGHT).equals(argument))
			{
				if (!menuShown && screenId == -1)
				{
					baseScreenStack.remove(textView);
					menu.setSelected(savedIndex);
					menu.showList();
					baseScreenStack.add(menu, 0);
					menuShown = true;
					if (BaseScreen.supportsPointerMotion())
						baseFooter.setLeftText(null);
					else
						baseFooter.setLeftText(BaseScreen.getString((short) 4609));
					repaint();
				}
				else
					BaseScreen.baseCanvas.goBack();
			}
			else if ((TwoSidedItem.LEFT).equals(argument))
			{
				// The left action is passed to the menu as a fire key release.
				if (menuShown)
					menu.keyReleased(0, Canvas.FIRE);
			}
		}
		else if (source.equals(menu))
		{
			// Each menu id maps to a heading label and a body text id; 4361 and 4651 build the
			// body themselves and have no heading.
			int id = ((Integer) argument).intValue();
			int	labelId, contentId;
			String	subTitle;
			labelId = -1;
			contentId = -1;
			subTitle = null;
			switch (id)
			{
				case 4640:
					labelId = 6685;
					contentId = 5920;
					break;
					
				case 4641:
					labelId = 6686;
					contentId = 5921;
					break;
					
				case 4402:
					labelId = 6687;
					contentId = 5922;
					break;
					
				case 4643:
					labelId = 6688;
					contentId = 5923;
					break;
					
				case 4644:
					labelId = 6689;
					contentId = 5924;
					break;
					
				case 4650:
					labelId = 6694;
					contentId = 5930;
					break;
					
				case 4358:
					labelId = 6690;
					contentId = 5925;
					break;
					
				case 4359:
					labelId = 6691;
					contentId = 5926;
					break;
					
				case 4369:
					labelId = 4369;
					contentId = 5927;
					break;
					
				case 4361:
					subTitle = buildSettingsHelp();
					break;
					
				case 4649:
					labelId = 6693;
					contentId = 5929;
					break;
					
				case 4651:
					{
						StringBuffer	buffer;
						
						buffer = new StringBuffer();
						// This page bolds string 4096 and follows it with string 6664, the
						// resource version and revision, and string 6665.
						buffer.append("<b>");
						buffer.append(getString((short) 4096));
						buffer.append("</b><br/>");
						buffer.append(getString((short) 6664));
						buffer.append(" ");
						buffer.append(baseResources.getVersion());
						buffer.append(" / ");
						buffer.append(baseResources.getRevision());
						buffer.append("<br/>");
						buffer.append(getString((short) 6665));
						buffer.append("<br/>");
						subTitle = buffer.toString();
					}
					break;
			}
			// The index is saved before the list is hidden so the right footer action can reselect
			// it.
			savedIndex = menu.getSelected();
			menu.hideList();
			baseScreenStack.remove(menu);
			
			StringBuffer	buffer = new StringBuffer();
			if (labelId != -1)
				appendLabel(buffer, (short) labelId);
			String text;
			if (subTitle != null)
				text = subTitle;
			else
				text = getString((short) contentId);
			buffer.append(text);
			text = buffer.toString();
			// The joined heading and body go through RichTextField.formatText before display, and
			// the left footer label is cleared while a page is shown.
			textView.setText(RichTextField.formatText(text, null));
			textView.updateLayout();
			baseScreenStack.add(textView, 0);
			
			menuShown = false;
			baseFooter.setLeftText(null);
			repaint();
		}
		return true;
	}
	
	public final boolean onKeyPressed(int keyCode, int gameAction)
	{
		if (super.onKeyPressed(keyCode, gameAction))
			return true;
		
		// Keys not consumed by the base screen go only to the view currently shown.
		if (menuShown)
			return menu.keyPressed(keyCode, gameAction);
		else
			return textView.keyPressed(keyCode, gameAction);
	}
	
	public final boolean onKeyRepeated(int keyCode, int gameAction)
	{
		if (super.onKeyRepeated(keyCode, gameAction))
			return true;
		
		if (menuShown)
			return menu.keyRepeated(keyCode, gameAction);
		else
			return textView.keyRepeated(keyCode, gameAction);
	}
	
	public final boolean onKeyReleased(int keyCode, int gameAction)
	{
		if (super.onKeyReleased(keyCode, gameAction))
			return true;
		
		if (menuShown)
			return menu.keyReleased(keyCode, gameAction);
		else
			return textView.keyReleased(keyCode, gameAction);
	}
	
	private String buildSettingsHelp()
	{
		StringBuffer	buffer;
		
		buffer = new StringBuffer();
		appendLabel(buffer, (short) 6695);
		buffer.append(getString((short) 6696));
		buffer.append("<br/><br/>");
		appendLabel(buffer, (short) 6697);
		buffer.append(getString((short) 6698));
		buffer.append("<br/><br/>");
		appendLabel(buffer, (short) 6699);
		buffer.append(getString((short) 6700));
		buffer.append("<br/><br/>");
		// Sections are a heading plus a body separated by blank lines; the section built from
		// strings 4626 and 6706 appears only when AppConfig2.hasPortalUrl() is true.
		if (AppConfig2.hasPortalUrl())
		{
			appendLabel(buffer, (short) 4626);
			buffer.append(getString((short) 6706));
			buffer.append("<br/><br/>");
		}
		appendLabel(buffer, (short) 6701);
		buffer.append(getString((short) 6702));
		buffer.append("<br/><br/>");
		appendLabel(buffer, (short) 6703);
		buffer.append(getString((short) 6704));
		buffer.append("<br/><br/>");
		appendLabel(buffer, (short) 6707);
		buffer.append(getString((short) 6708));
		
		return buffer.toString();
	}

	private static void appendLabel(StringBuffer buffer, short id)
	{
		String		label;
		boolean		bold;
		
		
		label = BaseScreen.getString(id);
		// Labels already starting with <b> are appended unchanged; others are wrapped, e.g. Help
		// becomes <b>Help</b><br/>, and every label ends with a line break.
		if (bold = !label.startsWith("<b>"))
			buffer.append("<b>");
		buffer.append(label);
		if (bold)
			buffer.append("</b>");
		buffer.append("<br/>");
	}
}
