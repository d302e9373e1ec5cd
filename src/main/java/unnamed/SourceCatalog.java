/*
 * Groups a title, a subtitle and four vectors: primary and secondary items read as ProductInfo,
 * extra items, and entries read as ChartEntry. The getters hand out the vectors themselves, so
 * callers fill and change their contents in place. The has and getFirst methods report on whatever
 * is there at the time.
 */
package unnamed;

import java.util.Vector;

public final class SourceCatalog extends Measurable
{
    private String title;
    private String subtitle;
    private Vector primaryItems;
    private Vector secondaryItems;
    private Vector extraItems;
    private Vector entries;

    public SourceCatalog() {
        this.primaryItems = new Vector();
        this.secondaryItems = new Vector();
        this.extraItems = new Vector();
        this.entries = new Vector();
    }

    public final int size() {
        return 6;
    }

    public final Vector getPrimaryItems() {
        return this.primaryItems;
    }

    public final Vector getSecondaryItems() {
        return this.secondaryItems;
    }

    public final Vector getExtraItems() {
        return this.extraItems;
    }

    public final Vector getEntries() {
        return this.entries;
    }

    public final boolean hasSecondaryItems() {
        return this.secondaryItems.size() > 0;
    }

    public final boolean hasPrimaryItems() {
        return this.primaryItems.size() > 0;
    }

    public final boolean hasExtraItems() {
        return this.extraItems.size() > 0;
    }

    /**
     * True only when no entry matches "500" and there are no secondary or extra items; primary
     * items are not consulted. Because findEntry returns only entries with a nonzero index, a
     * valid match maps to that nonzero index and an invalid one to -1, so any match makes the
     * first test fail.
     */
    public final boolean hasNoContent() {
        final ChartEntry entry = this.findEntry("500");
        return ((entry == null) ? 0 : (entry.isInvalid() ? -1 : entry.getIndex())) == 0 && !this.hasSecondaryItems() && !this.hasExtraItems();
    }

    /**
     * Returns the first entry, in vector order, whose index is nonzero and whose findItems for the
     * key is non-empty. Entries with index 0 are skipped, and null means none matched.
     */
    public final ChartEntry findEntry(final String s) {
        final int size = this.entries.size();
        if (size > 0) {
            for (int i = 0; i < size; ++i) {
                final ChartEntry chartEntry = (ChartEntry)this.entries.elementAt(i);
                if (chartEntry.getIndex() != 0) {
                    if (chartEntry.findItems(s).length > 0) {
                        return chartEntry;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns null when the vector is empty rather than throwing.
     */
    public final ProductInfo getFirstPrimary() {
        if (this.primaryItems.size() == 0) {
            return null;
        }
        return (ProductInfo)this.primaryItems.elementAt(0);
    }

    public final ProductInfo getFirstSecondary() {
        if (this.secondaryItems.size() == 0) {
            return null;
        }
        return (ProductInfo)this.secondaryItems.elementAt(0);
    }

    public final void setTitle(final String title) {
        this.title = title;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setSubtitle(final String subtitle) {
        this.subtitle = subtitle;
    }

    public final String getSubtitle() {
        return this.subtitle;
    }
}
