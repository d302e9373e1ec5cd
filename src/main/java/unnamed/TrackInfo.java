package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * An add-on of a track: its type, its content (such as the URL it points to), its provider and
 * the addresses of its two icons.
 */
public final class TrackInfo implements Persistable {
    /**
     * Always false and never read by the code shown.
     */
    private static boolean defaultsLoaded = false;

    private long id;

    /** The add-on's type. */
    private TrackRef type;

    /** The add-on's content, such as the URL it points to. */
    private String content;

    /** This attachment's MIME type. */
    private String mimeType;

    /** The provider's name. */
    private String providerName;

    /** The version of the icons. */
    private int iconVersion;

    /** The address of the add-on's icon. */
    private String iconUrl;

    /** The address of the add-on's icon when focused. */
    private String focusIconUrl;

    /** CHAPI-specific information. */
    private ConfigRecord extras;

    /** A filter to specifically select or reject certain channels. */
    private String filters;

    /**
     * Constructs an empty add-on.
     */
    public TrackInfo() {
        reset();
    }

    /**
     * Constructs an add-on with its ids, provider and filters.
     *
     * @param id the addon identifier
     * @param providerName the provider's name
     * @param typeId the type identifier
     * @param typeName the type name
     * @param filters a channel filter
     */
    public TrackInfo(long id, String providerName, long typeId, String typeName, String filters) {
        // Runs reset first so that every field not given here starts at null or zero.
        this();

        this.id = id;
        this.providerName = providerName;
        this.type = new TrackRef(typeId, typeName);
        this.filters = filters;
    }

    /**
     * Returns a boolean indicating whether the add-on is OK.
     *
     * @return a boolean indicating whether the add-on is OK
     */
    public final boolean isValid() {
        // Check that the addon has a type
        if (!StreamIo.isBeanEnabled(this.type)) {
            return false;
        }

        // The MIME type must be set
        if (!StringUtil.hasText(this.mimeType)) {
            return false;
        }

        // A CHAPI must have extras with at least one value set
        if (isChapi()) {
            if ((this.extras == null) || ((this.extras.id == null) &&
                    (this.extras.type == null) &&
                    (this.extras.url == null))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns a boolean indicating whether this add-on passes its checks: the
     * type id must not be 888, it must not be a CHAPI, it must pass its channel
     * filters and it must be a URL.
     *
     * @return a boolean indicating whether this add-on passes its checks
     */
    public final boolean matchesFilters() {
        // The type id must not be 888
        if (!(this.type.getId() != 888)) {
            return false;
        }

        boolean typeMatches;

        // CHAPI links are rejected
        if (isChapi()) {
            // CHAPI is rejected here, so the isChapi term at the end of this method never
            // contributes.
            return false;
        }

        // Do we have filters?
        if (this.filters != null) {
            // Filters are parsed as runs like "+a,b-c". A '+' or '-' starts a positive or negative
            // group and clears the current token. A comma, or the last character, ends a token.
            typeMatches = true;

            Vector positiveFilters = new Vector(1);
            Vector negativeFilters = new Vector(1);
            boolean positiveFilter = false;
            int length = this.filters.length();
            String filter = "";

            for (int i = 0; i < length; i++) {
                char currentChar = this.filters.charAt(i);

                if ("+".equals("" + currentChar)) {
                    // We have a positive filter
                    positiveFilter = true;
                    filter = "";

                    continue;
                } else if ("-".equals("" + currentChar)) {
                    // We have a negative filter
                    positiveFilter = false;
                    filter = "";

                    continue;
                }

                if (",".equals("" + currentChar) || (i == (this.filters.length() - 1))) {
                    // The terminating character is appended to the token. For "+x,y", this gives
                    // "x," and "y".
                    filter = filter + currentChar;

                    if (!filter.equals("")) {
                        if (positiveFilter) {
                            positiveFilters.addElement(filter);
                        } else {
                            negativeFilters.addElement(filter);
                        }
                    }
                    filter = "";
                } else {
                    filter = filter + currentChar;
                }
            }

            // Now compare
            int positiveFilterCount = positiveFilters.size();

            // Every positive filter must match, and no negative filter may match.
            for (int i = 0; i < positiveFilterCount; i++) {
                filter = (String)positiveFilters.elementAt(i);

                if (!StringUtil.isPattern(filter)) {
                    typeMatches = false;

                    break;
                }
            }

            int negativeFilterCount = negativeFilters.size();

            for (int i = 0; i < negativeFilterCount; i++) {
                filter = (String)negativeFilters.elementAt(i);

                if (StringUtil.isPattern(filter)) {
                    typeMatches = false;

                    break;
                }
            }
        } else {
            typeMatches = true;
        }

        if (typeMatches == false) {
            return false;
        }

        // After the filter checks, only URL attachments are accepted.
        return this.isUrl() || this.isChapi();
    }

    /**
     * Returns a boolean indicating whether this attachment is playable. This
     * is true if its type id is 888 and its MIME type is application/x-url or
     * application/vnd.shazam.smoid.
     *
     * @return a boolean indicating whether this attachment is playable
     */
    public final boolean isPlayable() {
        // The type id must be 888
        if (!(type.getId() == 888)) {
            return false;
        }

        return isUrl() || isSmoid();
    }

    /**
     * Returns a boolean indicating whether this attachment is a URL, given that
     * it's a valid add-on.
     *
     * @return a boolean indicating whether this attachment is a URL
     */
    public final boolean isUrl() {
        return "application/x-url".equalsIgnoreCase(this.mimeType);
    }

    /**
     * Returns a boolean indicating whether this attachment is a smoid.
     *
     * @return a boolean indicating whether this attachment is a smoid
     */
    public final boolean isSmoid() {
        return "application/vnd.shazam.smoid".equalsIgnoreCase(this.mimeType);
    }

    /**
     * Returns a boolean indicating whether this attachment is a CHAPI.
     *
     * @return a boolean indicating whether this attachment is a CHAPI
     */
    public final boolean isChapi() {
        return "application/vnd.shazam.chapi".equalsIgnoreCase(this.mimeType);
    }

    /**
     * Gets the type reference.
     *
     * @return the type reference
     */
    public final TrackRef getType() {
        return this.type;
    }

    /**
     * Gets the content.
     *
     * @return the content
     */
    public final String getContent() {
        return this.content;
    }

    /**
     * Sets the add-on's content.
     *
     * @param content a new content
     */
    public final void setContent(String content) {
        this.content = content;
    }

    /**
     * Sets the given MIME type on this attachment.
     *
     * @param mimeType the MIME type to set
     */
    public final void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * Gets the provider's name.
     *
     * @return the provider's name
     */
    public final String getProviderName() {
        return this.providerName;
    }

    /**
     * Gets the icon version.
     *
     * @return icon version
     */
    public final int getIconVersion() {
        return this.iconVersion;
    }

    /**
     * Sets the icon version.
     *
     * @param iconVersion icon version to set
     */
    public final void setIconVersion(int iconVersion) {
        this.iconVersion = iconVersion;
    }

    /**
     * Gets the icon address.
     *
     * @return the icon address
     */
    public final String getIconUrl() {
        return this.iconUrl;
    }

    /**
     * Sets the icon address.
     *
     * @param iconUrl the icon address to set
     */
    public final void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    /**
     * Gets the focused icon address.
     *
     * @return the focused icon address
     */
    public final String getFocusIconUrl() {
        return this.focusIconUrl;
    }

    /**
     * Sets the focused icon address.
     *
     * @param focusIconUrl the focused icon address to set
     */
    public final void setFocusIconUrl(String focusIconUrl) {
        this.focusIconUrl = focusIconUrl;
    }

    public final void reset() {
        this.id = 0;
        this.type = null;
        this.content = null;
        this.mimeType = null;
        this.providerName = null;
        this.iconVersion = 0;
        this.iconUrl = null;
        this.focusIconUrl = null;
        this.extras = null;
        this.filters = null;
    }

    /**
     * The field order must match readState exactly. Version 3 added the extras presence flag and
     * version 4 added filters.
     */
    public final void writeState(DataOutputStream out) throws IOException {
        // Version 4 -- Added filters
        out.writeShort(4);
        out.writeLong(this.id);
        StreamIo.writeBean(this.type, out);
        StreamIo.writeString(this.content, out);
        StreamIo.writeString(this.mimeType, out);
        StreamIo.writeString(this.providerName, out);
        out.writeInt(this.iconVersion);
        StreamIo.writeString(this.iconUrl, out);
        StreamIo.writeString(this.focusIconUrl, out);

        // Added as of version 3
        if (this.extras == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            this.extras.writeState(out);
        }

        // Added as of version 4
        StreamIo.writeString(this.filters, out);
    }

    public final void readState(DataInputStream in) throws IOException {
        short version = StreamIo.readVersion(in, (short)4, "addon");
        this.id = in.readLong();
        this.type = StreamIo.readBean(in);
        this.content = StreamIo.readString(in);
        this.mimeType = StreamIo.readString(in);
        this.providerName = StreamIo.readString(in);
        this.iconVersion = in.readInt();
        this.iconUrl = StreamIo.readString(in);
        this.focusIconUrl = StreamIo.readString(in);

        // Older records leave extras and filters as they were before the read, so callers should
        // call reset first.
        if (version >= 3) {
            if (in.readBoolean()) {
                this.extras = new ConfigRecord();
                this.extras.readState(in);
            }
        }

        if (version >= 4) {
            this.filters = StreamIo.readString(in);
        }
    }

    public final ConfigRecord getExtras() {
        return this.extras;
    }

    public final void setExtras(ConfigRecord extras) {
        this.extras = extras;
    }
}
