package unnamed;

import java.util.Hashtable;

import javax.microedition.media.Manager;

/**
 * An enumeration of audio formats that the client supports.
 */
public final class AudioFormat {
    /** The SIG signature format. */
    private static AudioFormat SIG_FORMAT = new AudioFormat("SIG", "sig");

    /** The AMR audio format. */
    private static AudioFormat AMR_FORMAT = new AudioFormat("AMR", "amr");

    /** The QCELP audio format. */
    private static AudioFormat QCELP_FORMAT = new AudioFormat("QCELP", "qcp");

    /** A map of MIME types to formats. */
    private static final Hashtable formatsByMimeType = new Hashtable();

    /** A boolean indicating whether the supported types have been queried. */
    private static boolean supportedTypesQueried;

    /** A cached list of the supported types. */
    private static String supportedTypes;

    // Map the known MIME types to their formats
    static {
        // Each MIME type maps to exactly one format. A type listed twice would keep the format
        // from the last loop that adds it.
        String[] knownSigTypes = {
            "audio/vnd.shazam.sig",
        };

        String[] knownAmrTypes = {
            "audio/amr-wb",
            "audio/amr",
        };

        String[] knownQcpTypes = {
            "audio/qcelp",
            "audio/vnd.qcelp",
        };

        for (int i = 0; i < knownSigTypes.length; i++) {
            formatsByMimeType.put(knownSigTypes[i], SIG_FORMAT);
        }

        for (int i = 0; i < knownAmrTypes.length; i++) {
            formatsByMimeType.put(knownAmrTypes[i], AMR_FORMAT);
        }

        for (int i = 0; i < knownQcpTypes.length; i++) {
            formatsByMimeType.put(knownQcpTypes[i], QCELP_FORMAT);
        }
    }

    /**
     * Find an audio format for the given MIME type.
     *
     * @param mimeType the MIME type for which to find a format
     * @return the associated format, or null if the MIME type is not known
     */
    public static AudioFormat forMimeType(String mimeType) {
        // The lookup is exact and case-sensitive. A type with parameters, such as "audio/amr; x",
        // finds nothing.
        if (mimeType == null) {
            return null;
        } else {
            return (AudioFormat)formatsByMimeType.get(mimeType);
        }
    }

    /**
     * Queries the platform once and caches the result as a comma-separated list. If the platform
     * reports no types, null is cached and the query is not repeated.
     */
    public static String getSupportedTypes() {
        if (!supportedTypesQueried) {
            String[] types = Manager.getSupportedContentTypes("file");

            if ((types != null) && (types.length > 0)) {
                StringBuffer buffer = new StringBuffer();

                for (int i = 0; i < types.length; i++) {
                    if (i > 0) {
                        buffer.append(",");
                    }

                    buffer.append(types[i]);
                }

                supportedTypes = buffer.toString();
            }

            supportedTypesQueried = true;
        }

        return supportedTypes;
    }

    private String name;
    private String extension;

    private AudioFormat(String name, String extension) {
        this.name = name;
        this.extension = extension;
    }

    public final String getExtension() {
        return this.extension;
    }

    public final String toString() {
        return this.name;
    }
}
