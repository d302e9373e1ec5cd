package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A cached image for one page of a base name. It is keyed by name plus page index and carries the
 * revision the data was stored under.
 */
public final class ImageCacheItem implements Persistable {
    public static String buildKey(String baseName, int pageIndex) {
        StringBuffer buffer = new StringBuffer();

        // A null base name becomes "unknown", so all unnamed items with the same page share one
        // key. For example, ("cover", 2) gives "cover###2".
        buffer.append((baseName == null) ? "unknown" : baseName);
        buffer.append("###");
        buffer.append(pageIndex);

        return buffer.toString();
    }

    private String baseName;

    private String label;

    private int pageIndex;

    private int revision;

    private byte[] imageData;

    /**
     * Construct an empty image query.
     */
    public ImageCacheItem() {
        reset();
    }

    /**
     * Leaves revision at 0 and the image data null until setImage is called.
     */
    public ImageCacheItem(String baseName, int pageIndex, String label) {
        this.baseName = baseName;
        this.label = label;
        this.pageIndex = pageIndex;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final void setImage(int newRevision, byte[] imageData) {
        this.revision = newRevision;
        this.imageData = imageData;
    }

    public final String getLabel() {
        return this.label;
    }

    /**
     * Lets a caller skip reloading when the cached copy is already at or above the wanted
     * revision.
     */
    public final boolean hasRevisionAtLeast(int other) {
        return this.revision >= other;
    }

    public final int getPageIndex() {
        return this.pageIndex;
    }

    public final byte[] getImageData() {
        return this.imageData;
    }

    public final String getKey() {
        return buildKey(this.baseName, this.pageIndex);
    }

    public final boolean hasImageData() {
        return this.imageData != null;
    }

    public final void reset() {
        this.label = null;
        this.baseName = null;
        this.revision = 0;
        this.pageIndex = 0;
        this.imageData = null;
    }

    /**
     * The write order must match readState field for field, under version 1.
     */
    public final void writeState(DataOutputStream out) throws IOException {
        out.writeShort(1);
        StreamIo.writeString(this.label, out);
        StreamIo.writeString(this.baseName, out);
        out.writeInt(this.revision);
        out.writeInt(this.pageIndex);
        StreamIo.writeBytes(this.imageData, out);
    }

    public final void readState(DataInputStream in) throws IOException {
        StreamIo.readVersion(in, (short)1, "imageCacheItem");
        this.label = StreamIo.readString(in);
        this.baseName = StreamIo.readString(in);
        this.revision = in.readInt();
        this.pageIndex = in.readInt();
        this.imageData = StreamIo.readBytes(in);
    }
}
