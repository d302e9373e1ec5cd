package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A cached image of one kind for a provider. It is keyed by provider name plus kind, and carries
 * the image's address and the revision the data was stored under.
 */
public final class ImageCacheItem implements Persistable {
    public static String buildKey(String providerName, int kind) {
        StringBuffer buffer = new StringBuffer();

        // A null provider name becomes "unknown", so all items without a provider and of the same
        // kind share one key. For example, ("cover", 1) gives "cover###1".
        buffer.append((providerName == null) ? "unknown" : providerName);
        buffer.append("###");
        buffer.append(kind);

        return buffer.toString();
    }

    private String providerName;

    private String imageUrl;

    private int kind;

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
    public ImageCacheItem(String providerName, int kind, String imageUrl) {
        this.providerName = providerName;
        this.imageUrl = imageUrl;
        this.kind = kind;
    }

    public final void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public final void setImage(int newRevision, byte[] imageData) {
        this.revision = newRevision;
        this.imageData = imageData;
    }

    public final String getImageUrl() {
        return this.imageUrl;
    }

    /**
     * Lets a caller skip reloading when the cached copy is already at or above the wanted
     * revision.
     */
    public final boolean hasRevisionAtLeast(int other) {
        return this.revision >= other;
    }

    public final int getKind() {
        return this.kind;
    }

    public final byte[] getImageData() {
        return this.imageData;
    }

    public final String getKey() {
        return buildKey(this.providerName, this.kind);
    }

    public final boolean hasImageData() {
        return this.imageData != null;
    }

    public final void reset() {
        this.imageUrl = null;
        this.providerName = null;
        this.revision = 0;
        this.kind = 0;
        this.imageData = null;
    }

    /**
     * The write order must match readState field for field, under version 1.
     */
    public final void writeState(DataOutputStream out) throws IOException {
        out.writeShort(1);
        StreamIo.writeString(this.imageUrl, out);
        StreamIo.writeString(this.providerName, out);
        out.writeInt(this.revision);
        out.writeInt(this.kind);
        StreamIo.writeBytes(this.imageData, out);
    }

    public final void readState(DataInputStream in) throws IOException {
        StreamIo.readVersion(in, (short)1, "imageCacheItem");
        this.imageUrl = StreamIo.readString(in);
        this.providerName = StreamIo.readString(in);
        this.revision = in.readInt();
        this.kind = in.readInt();
        this.imageData = StreamIo.readBytes(in);
    }
}
