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

    /** A basic information text string. */
    public String name;

    /** A title information text string. */
    public String title;

    /** A description information text string. */
    public String description;

    /** A filepath information text string. */
    public String path;

    /** An operating mode information text string. */
    public String mode;

    /** A token information text string. */
    public String token;

    /** A host information text string. */
    public String host;

    /** A cryptographic key text string. */
    public String key;

    /** A cryptographic secret text string. */
    public String secret;

    /** A cryptographic salt text string. */
    private String salt;

    /** A regional information text string. */
    public String region;

    /** The goal timeout for the given system settings; 12 by default. */
    public int timeoutSeconds;

    /** A user identification string. */
    public String userId;

    /** An e-mail address string. */
    public String email;

    /** A phone number string. */
    public String phone;

    /** A street address string. */
    public String address;

    /** A city/area information text string. */
    public String city;

    /** A country information text string. */
    public String country;

    /** A time of creating, in long format; 0 by default. */
    public long createdAt;

    /** A time of updating, in long format; 0 by default. */
    public long updatedAt;

    /** A time of expiry, in long format; 0 by default. */
    public long expiresAt;

    /** A time of last syncing, in long format; 0 by default. */
    public long syncedAt;

    /** A time of last checking, in long format; 0 by default. */
    public long lastCheckedAt;

    /** An enabled status for service; false by default. */
    public boolean enabled;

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

    /** A compact text-mode/size minimum-footprint setting; false by default. */
    public boolean compact;

    /** A debug status; false by default. */
    private boolean debug;

    /** A street information string. */
    public String street;

    /** A zip reference string. */
    public String zip;

    /** A fax information string. */
    public String fax;

    /** A web item/shortcut reference string. */
    public String website;

    /** A descriptive/non-volatile note string. */
    public String notes;

    /** A revision reference. */
    public int revision;

    /** A referrer item string. */
    public String referrer;

    /** A campaign reference/item string. */
    public String campaign;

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
        name = null;
        title = null;
        description = null;
        path = null;
        mode = null;
        token = null;
        host = null;
        key = null;
        secret = null;
        salt = null;
        region = null;
        // Every new or reset record has a timeout of 12 seconds until it is set or read.
        timeoutSeconds = 12;

        userId = null;
        email = null;
        phone = null;
        address = null;
        city = null;
        country = null;

        createdAt = 0;
        updatedAt = 0;
        expiresAt = 0;
        syncedAt = 0;

        enabled = false;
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
        compact = false;
        debug = false;
        street = null;
        zip = null;
        fax = null;
        website = null;
        notes = null;
        revision = 0;
        referrer = null;
        campaign = null;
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
        StreamIo.writeString(name, out);
        StreamIo.writeString(title, out);
        StreamIo.writeString(description, out);
        StreamIo.writeString(path, out);

        StreamIo.writeString(mode, out);
        StreamIo.writeString(token, out);
        StreamIo.writeString(host, out);
        StreamIo.writeString(key, out);

        StreamIo.writeString(secret, out);
        StreamIo.writeString(salt, out);
        StreamIo.writeString(region, out);
        out.writeInt(timeoutSeconds);

        StreamIo.writeString(userId, out);
        StreamIo.writeString(email, out);
        StreamIo.writeString(phone, out);
        StreamIo.writeString(address, out);
        StreamIo.writeString(city, out);
        StreamIo.writeString(country, out);

        out.writeLong(createdAt);
        out.writeLong(updatedAt);
        out.writeLong(expiresAt);
        out.writeLong(syncedAt);

        out.writeBoolean(enabled);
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

        out.writeBoolean(compact);
        out.writeBoolean(debug);
        StreamIo.writeString(street, out);
        StreamIo.writeString(zip, out);
        StreamIo.writeString(fax, out);
        StreamIo.writeString(website, out);
        StreamIo.writeString(notes, out);
        out.writeInt(revision);
        StreamIo.writeString(referrer, out);
        StreamIo.writeString(campaign, out);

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

        name = StreamIo.readString(in);
        title = StreamIo.readString(in);
        description = StreamIo.readString(in);
        path = StreamIo.readString(in);

        mode = StreamIo.readString(in);
        token = StreamIo.readString(in);
        host = StreamIo.readString(in);
        key = StreamIo.readString(in);

        secret = StreamIo.readString(in);
        salt = StreamIo.readString(in);
        region = StreamIo.readString(in);
        timeoutSeconds = in.readInt();

        userId = StreamIo.readString(in);
        email = StreamIo.readString(in);
        phone = StreamIo.readString(in);
        address = StreamIo.readString(in);
        city = StreamIo.readString(in);
        country = StreamIo.readString(in);

        createdAt = in.readLong();
        updatedAt = in.readLong();
        expiresAt = in.readLong();
        syncedAt = in.readLong();

        enabled = in.readBoolean();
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

            compact = in.readBoolean();
            debug = in.readBoolean();
            street = StreamIo.readString(in);
            zip = StreamIo.readString(in);
            fax = StreamIo.readString(in);
            website = StreamIo.readString(in);
            notes = StreamIo.readString(in);
            revision = in.readInt();
            referrer = StreamIo.readString(in);
            campaign = StreamIo.readString(in);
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
