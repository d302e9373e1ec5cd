package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A list model that renders every entry with a single reused item view.
 */
public final class ResultListView extends AbstractModel {
    /** A reused item instance that will be repopulated for every entry. */
    private DualStyleItem view;

    public ResultListView(TextMetrics titleStyle, TextMetrics detailStyle, TextMetrics footerStyle,
                          Image placeholderImage, int leftPadding, Object[] media) {
        this.view = new DualStyleItem(titleStyle, detailStyle, footerStyle, AppConfig.getScreenHeight(),
                                      placeholderImage);
        view.setHorizontalPadding(leftPadding);
        view.setVerticalMargin(leftPadding);

        setRoot(view);
        setItems(media);
    }

    public final Component replaceItem(int index, Component previous) {
        LyricsInfo entry = (LyricsInfo)getItemAt(index);

        view.setAlbum(entry);

        return view;
    }
}
