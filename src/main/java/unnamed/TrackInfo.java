package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * An addon with a title followed by the URL it points to.
 */
public final class TrackInfo implements Persistable {
    /**
     * Always false and never read by the code shown.
     */
    private static boolean defaultsLoaded = false;

    private long id;

    /** The tag this addon is attached to. */
    private TrackRef signature;

    /** The attachment' title. */
    private String title;

    /** This attachment's MIME type. */
    private String mimeType;

    /** The target link, absolute or relative. */
    private String link;

    /** Track flags. */
    private int flags;

    /** The addon subtitle. */
    private String subtitle;

    /** The addon description. */
    private String description;

    /** CHAPI-specific information. */
    private ConfigRecord extras;

    /** A filter to specifically select or reject certain channels. */
    private String filters;

    /**
     * Constructs an empty track reference.
     */
    public TrackInfo() {
        reset();
    }

    /**
     * Constructs a fully populated track reference.
     *
     * @param id the addon identifier
     * @param link the addon link
     * @param signatureId the tag identifier
     * @param signatureCategory the tag category
     * @param filters a channel filter
     */
    public TrackInfo(long id, String link, long signatureId, String signatureCategory, String filters) {
        // Runs reset first so that every field not given here starts at null or zero.
        this();

        this.id = id;
        this.link = link;
        this.signature = new TrackRef(signatureId, signatureCategory);
        this.filters = filters;
    }

    /**
     * Returns a boolean indicating whether the track is OK.
     *
     * @return a boolean indicating whether the track is OK
     */
    public final boolean isValid() {
        // Check that the addon is correctly attached to a tag
        if (!StreamIo.isBeanEnabled(this.signature)) {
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
     * Returns a boolean indicating whether this track passes its checks: the
     * tag id must not be 888, it must not be a CHAPI, it must pass its channel
     * filters and it must be a URL.
     *
     * @return a boolean indicating whether this track passes its checks
     */
    public final boolean matchesFilters() {
        // The tag id must not be 888
        if (!(this.signature.getId() != 888)) {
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
     * is true if its tag id is 888 and its MIME type is application/x-url or
     * application/vnd.shazam.smoid.
     *
     * @return a boolean indicating whether this attachment is playable
     */
    public final boolean isPlayable() {
        // The tag id must be 888
        if (!(signature.getId() == 888)) {
            return false;
        }

        return isUrl() || isSmoid();
    }

    /**
     * Returns a boolean indicating whether this attachment is a URL, given that
     * it's a valid track.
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
     * Gets the tag reference.
     *
     * @return the tag reference
     */
    public final TrackRef getSignature() {
        return this.signature;
    }

    /**
     * Gets the title.
     *
     * @return the title
     */
    public final String getTitle() {
        return this.title;
    }

    /**
     * Sets the track's title.
     *
     * @param title a new title
     */
    public final void setTitle(String title) {
        this.title = title;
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
     * Gets the link target.
     *
     * @return the link target
     */
    public final String getLink() {
        return this.link;
    }

    /**
     * Gets the track flags.
     *
     * @return track flags
     */
    public final int getFlags() {
        return this.flags;
    }

    /**
     * Sets the track flags.
     *
     * @param flags track flags to set
     */
    public final void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Gets the subtitle.
     *
     * @return the subtitle
     */
    public final String getSubtitle() {
        return this.subtitle;
    }

    /**
     * Sets the subtitle.
     *
     * @param subtitle the subtitle to set
     */
    public final void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * Gets the description.
     *
     * @return the description
     */
    public final String getDescription() {
        return this.description;
    }

    /**
     * Sets the description.
     *
     * @param description the description to set
     */
    public final void setDescription(String description) {
        this.description = description;
    }

    public final void reset() {
        this.id = 0;
        this.signature = null;
        this.title = null;
        this.mimeType = null;
        this.link = null;
        this.flags = 0;
        this.subtitle = null;
        this.description = null;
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
        StreamIo.writeBean(this.signature, out);
        StreamIo.writeString(this.title, out);
        StreamIo.writeString(this.mimeType, out);
        StreamIo.writeString(this.link, out);
        out.writeInt(this.flags);
        StreamIo.writeString(this.subtitle, out);
        StreamIo.writeString(this.description, out);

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
        this.signature = StreamIo.readBean(in);
        this.title = StreamIo.readString(in);
        this.mimeType = StreamIo.readString(in);
        this.link = StreamIo.readString(in);
        this.flags = in.readInt();
        this.subtitle = StreamIo.readString(in);
        this.description = StreamIo.readString(in);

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
