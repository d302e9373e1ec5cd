package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A Config record representing settings, tags and options used throughout the program.
 * Consists of various basic information about the configuration of the program, such as
 * text strings and value tags.
 * <p>Data is not sanitized.</p>
 */
public final class Config implements Persistable {

    /** The device id the server gave ("guid"), kept once set. */
    public String deviceId;

    /** The registration code ("regcode"). */
    public String regCode;

    /** The registration word ("regword"). */
    public String regWord;

    /** The service name ("service"); the service fields below are stored only with it. */
    public String serviceName;

    /** The portal address ("portalurl"). */
    public String portalUrl;

    /** The search address ("searchurl"). */
    public String searchUrl;

    /** The chart address ("chart"). */
    public String chartUrl;

    /** The tag list address ("taglist"). */
    public String tagListUrl;

    /** The recommendations address ("recommendations"). */
    public String recommendationsUrl;

    /** A cryptographic salt text string. */
    private String salt;

    /** The device model the server names ("model"). */
    public String model;

    /** The length of a recorded sample in seconds ("sampleseconds"); 12 by default. */
    public int sampleSeconds;

    /** The comma-separated advert keywords ("advertfilter"). */
    public String advertFilter;

    /** The MIDlet version the settings were stored under. */
    public String jarVersion;

    /** The server address the settings were stored under. */
    public String serverUrl;

    /** The app version the settings were stored under. */
    public String appVersion;

    /** The IMSI the settings were stored under. */
    public String imsi;

    /** The IMEI the settings were stored under. */
    public String imei;

    /** A time of creating, in long format; 0 by default. */
    public long createdAt;

    /** When the stored chart expires, in long format; 0 by default. */
    public long chartExpiry;

    /** When the stored chart was saved, in long format; 0 by default. */
    public long chartSavedAt;

    /** The track the stored recommendations were made for; 0 by default. */
    public long recommendationsTrackId;

    /** A time of last checking, in long format; 0 by default. */
    public long lastCheckedAt;

    /** Whether the registration has completed; false by default. */
    public boolean registered;

    /** A visible flag for GUI/display setting; true by default. */
    public boolean visible;

    /** A locked flag for say editing ability; false by default. */
    public boolean locked;

    /** An archived flag for archive creation setting. */
    private boolean archived;

    /** A notify flag for audio/visual cue setting; false by default. */
    public boolean notify;

    /** An auto-renew flag for auto-renewal setting. */
    private boolean autoRenew;

    /** A verified flag for precision setting; false by default. */
    public boolean verified;

    /** A trusted flag for enduring/monumental setting. */
    private boolean trusted;

    /** A reviewed flag for something that has been checked. */
    public boolean reviewed;

    /** A pinned flag for top-level setting; false by default. */
    public boolean pinned;

    /** A session locale/language string. */
    public String locale;

    /** A session payment code string; "PAY" by default. */
    public String paymentCode;

    /** A billing status flag; false by default. */
    public boolean billing;

    /** A tax exemption status boolean; false by default. */
    public boolean taxExempt;

    /** A maximum number of retries/loop count integer; 5 by default. */
    public int retryLimit;

    /** Whether Twitter sharing is on ("enabletwitter"); false by default. */
    public boolean twitterEnabled;

    /** A debug status; false by default. */
    private boolean debug;

    /** The address of a lyrics search by lyrics ("lyricssearchbylyrics"). */
    public String lyricsSearchByLyricsUrl;

    /** The address of a track search by lyrics ("tracksearchbylyrics"). */
    public String trackSearchByLyricsUrl;

    /** The artist search address ("artistsearch"). */
    public String artistSearchUrl;

    /** The album search address ("albumsearch"). */
    public String albumSearchUrl;

    /** The track search address ("tracksearch"). */
    public String trackSearchUrl;

    /** The most results a search asks for ("searchmaxresultcount"). */
    public int searchMaxResultCount;

    /** The subject of a message sharing the app ("shareappsubject"). */
    public String shareAppSubject;

    /** The text of a message sharing the app ("shareappmessage"). */
    public String shareAppMessage;

    /** A ready status flag; false by default. */
    public boolean ready;

    /** A beta mode/channel flag; false by default. */
    public boolean beta;

    /**
     * Creates a record.
     */
    public Config() {
        // Starts every field at the same defaults that reset() gives, so a new record and a reset
        // record are equal.
        reset();
    }

    /**
     * Resets the configuration record.
     */
    public final void reset() {

        // Nulls and defaults set here are what readState leaves in place for fields that an older
        // stream version does not carry.
        deviceId = null;
        regCode = null;
        regWord = null;
        serviceName = null;
        portalUrl = null;
        searchUrl = null;
        chartUrl = null;
        tagListUrl = null;
        recommendationsUrl = null;
        salt = null;
        model = null;
        // Every new or reset record has a sample length of 12 seconds until it is set or read.
        sampleSeconds = 12;

        advertFilter = null;
        jarVersion = null;
        serverUrl = null;
        appVersion = null;
        imsi = null;
        imei = null;

        createdAt = 0;
        chartExpiry = 0;
        chartSavedAt = 0;
        recommendationsTrackId = 0;

        registered = false;
        visible = true;
        archived = false;
        autoRenew = false;
        trusted = false;
        reviewed = false;

        lastCheckedAt = 0;
        locked = false;
        billing = false;
        taxExempt = false;
        notify = false;
        verified = false;

        pinned = false;
        locale = null;
        // Streams older than version 6 carry no payment code, so "PAY" stays after reading them.
        paymentCode = "PAY";
        // Streams older than version 6 carry no retry limit, so 5 stays after reading them.
        retryLimit = 5;
        twitterEnabled = false;
        debug = false;
        lyricsSearchByLyricsUrl = null;
        trackSearchByLyricsUrl = null;
        artistSearchUrl = null;
        albumSearchUrl = null;
        trackSearchUrl = null;
        searchMaxResultCount = 0;
        shareAppSubject = null;
        shareAppMessage = null;
        ready = false;
        beta = false;
    }

    /**
     * Writes this state of the configuration to stream.
     * @param out output stream, not null
     * @throws IOException if writing fails
     */
    public final void writeState(DataOutputStream out) throws IOException {
        // Version 9 must match the highest version readState handles; a new field needs a new
        // number here and a matching guarded read.
        final short version = 9;
        out.writeShort(version);

        // The field order written here is the wire format, and readState must read in exactly this
        // order.
        StreamIo.writeString(deviceId, out);
        StreamIo.writeString(regCode, out);
        StreamIo.writeString(regWord, out);
        StreamIo.writeString(serviceName, out);

        StreamIo.writeString(portalUrl, out);
        StreamIo.writeString(searchUrl, out);
        StreamIo.writeString(chartUrl, out);
        StreamIo.writeString(tagListUrl, out);

        StreamIo.writeString(recommendationsUrl, out);
        StreamIo.writeString(salt, out);
        StreamIo.writeString(model, out);
        out.writeInt(sampleSeconds);

        StreamIo.writeString(advertFilter, out);
        StreamIo.writeString(jarVersion, out);
        StreamIo.writeString(serverUrl, out);
        StreamIo.writeString(appVersion, out);
        StreamIo.writeString(imsi, out);
        StreamIo.writeString(imei, out);

        out.writeLong(createdAt);
        out.writeLong(chartExpiry);
        out.writeLong(chartSavedAt);
        out.writeLong(recommendationsTrackId);

        out.writeBoolean(registered);
        out.writeBoolean(visible);
        out.writeBoolean(locked);
        // These four flags sit before lastCheckedAt, and readState reads them in the same place.
        out.writeBoolean(archived);

        out.writeLong(lastCheckedAt);
        out.writeBoolean(notify);
        out.writeBoolean(autoRenew);
        out.writeBoolean(verified);
        out.writeBoolean(trusted);
        out.writeBoolean(reviewed);
        out.writeBoolean(pinned);

        StreamIo.writeString(locale, out);
        // The payment code is written even when null, so a reader gets whatever the string
        // encoding makes of null.
        StreamIo.writeString(paymentCode, out);
        out.writeBoolean(billing);
        out.writeBoolean(taxExempt);
        out.writeInt(retryLimit);

        out.writeBoolean(twitterEnabled);
        out.writeBoolean(debug);
        StreamIo.writeString(lyricsSearchByLyricsUrl, out);
        StreamIo.writeString(trackSearchByLyricsUrl, out);
        StreamIo.writeString(artistSearchUrl, out);
        StreamIo.writeString(albumSearchUrl, out);
        StreamIo.writeString(trackSearchUrl, out);
        out.writeInt(searchMaxResultCount);
        StreamIo.writeString(shareAppSubject, out);
        StreamIo.writeString(shareAppMessage, out);

        // ready and beta are written last, after the version 9 block, so their reads are also
        // last.
        out.writeBoolean(ready);
        out.writeBoolean(beta);
    }

    /**
     * Reads this state of the configuration from an InputStream.
     * @param in input stream, not null
     * @throws IOException if reading fails
     */
    public final void readState(DataInputStream in) throws IOException {
        // The result is the version found in the stream; each older version skips the fields added
        // after it.
        short version = StreamIo.readVersion(in, (short) 9, "config");

        deviceId = StreamIo.readString(in);
        regCode = StreamIo.readString(in);
        regWord = StreamIo.readString(in);
        serviceName = StreamIo.readString(in);

        portalUrl = StreamIo.readString(in);
        searchUrl = StreamIo.readString(in);
        chartUrl = StreamIo.readString(in);
        tagListUrl = StreamIo.readString(in);

        recommendationsUrl = StreamIo.readString(in);
        salt = StreamIo.readString(in);
        model = StreamIo.readString(in);
        sampleSeconds = in.readInt();

        advertFilter = StreamIo.readString(in);
        jarVersion = StreamIo.readString(in);
        serverUrl = StreamIo.readString(in);
        appVersion = StreamIo.readString(in);
        imsi = StreamIo.readString(in);
        imei = StreamIo.readString(in);

        createdAt = in.readLong();
        chartExpiry = in.readLong();
        chartSavedAt = in.readLong();
        recommendationsTrackId = in.readLong();

        registered = in.readBoolean();
        visible = in.readBoolean();
        locked = in.readBoolean();
        archived = in.readBoolean();

        lastCheckedAt = in.readLong();
        notify = in.readBoolean();

        // A version 1 stream ends after notify, so autoRenew and verified keep their current
        // values.
        if (version >= 2) {

            autoRenew = in.readBoolean();
            verified = in.readBoolean();
        }

        if (version >= 3) {

            trusted = in.readBoolean();
        }

        if (version >= 4) {

            reviewed = in.readBoolean();
        }

        if (version >= 5) {

            pinned = in.readBoolean();
        }

        // Streams from before version 6 leave locale, paymentCode, billing, taxExempt and
        // retryLimit untouched.
        if (version >= 6) {

            locale = StreamIo.readString(in);
            paymentCode = StreamIo.readString(in);
            billing = in.readBoolean();
            taxExempt = in.readBoolean();
            retryLimit = in.readInt();
        }

        // This block is guarded by version 9 but comes before the version 8 read of ready, because
        // the writer puts these fields before ready.
        if (version >= 9) {

            twitterEnabled = in.readBoolean();
            debug = in.readBoolean();
            lyricsSearchByLyricsUrl = StreamIo.readString(in);
            trackSearchByLyricsUrl = StreamIo.readString(in);
            artistSearchUrl = StreamIo.readString(in);
            albumSearchUrl = StreamIo.readString(in);
            trackSearchUrl = StreamIo.readString(in);
            searchMaxResultCount = in.readInt();
            shareAppSubject = StreamIo.readString(in);
            shareAppMessage = StreamIo.readString(in);
        }

        // A version 8 stream has ready but none of the block above it, so ready is its last field.
        if (version >= 8) {

            ready = in.readBoolean();
        }

        // beta exists only from version 9 on, and it is the last value in the stream.
        if (version >= 9) {

            beta = in.readBoolean();
        }
    }
}
