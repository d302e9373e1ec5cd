/*
 * A list model that draws every row with one shared TextCell. It rebinds that cell to the Artist
 * at the requested index each time a row is needed.
 */
package unnamed;

public final class CellListModel extends AbstractModel {

	private TextCell cell;
	
	public CellListModel(TextMetrics textPalette, TextMetrics dropShadowPalette, int height, Object[] data, int textPadding) {
		cell = new TextCell(textPalette, dropShadowPalette);
		cell.setPadding(height);
		cell.setTextPadding(textPadding);
		setRoot(cell);
		setItems(data);
	}
	
	public final Component replaceItem(int index, Component recycle) {
		// The recycle argument is ignored, so each call returns the same cell, which now shows
		// only this index's artist.
		cell.setTextSource((Artist)getItemAt(index));
		return cell;
	}
}
