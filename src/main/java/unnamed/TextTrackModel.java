package unnamed;

import javax.microedition.lcdui.Image;

/**
 * List model that reuses a single DualStyleItem for every row. Each request rebinds the label to the
 * track at that index.
 */
public final class TextTrackModel extends AbstractModel {

	private DualStyleItem label;
	
	public TextTrackModel(TextMetrics primaryPalette, TextMetrics secondaryPalette, TextMetrics highlightPalette, Image overlay, int iconWidth, Object[] data) {
		label = new DualStyleItem(primaryPalette, secondaryPalette, highlightPalette, AppConfig.getScreenHeight(), overlay);
		label.setHorizontalPadding(iconWidth);
		// iconWidth is used both as the horizontal padding and as the vertical margin.
		label.setVerticalMargin(iconWidth);
		setRoot(label);
		setItems(data);
	}
	
	public final Component replaceItem(int index, Component recycle) {
		// The recycle argument is ignored. The same label instance is always returned.
		label.setTrack((Track)getItemAt(index));
		return label;		
	}
}
