package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

/**
 * Helpers for parsing content types and reading HTTP responses.
 */
public final class HttpUtil {
    /**
     * Extracts the MIME type part from the given content type string. This is
     * basically the part before the semicolon.
     *
     * @param contentType the content type to parse
     *
     * @return the MIME type, or null if it cannot be determined
     */
    public static String getMimeType(String contentType) {
        if (!StringUtil.hasText(contentType)) {
            return null;
        }

        // The MIME type is cut only when a charset parameter is present. Otherwise the whole
        // string, including any other parameters, is returned.
        int pos = contentType.indexOf("charset=");

        if (pos == -1) {
            return contentType;
        }

        String mime = contentType.substring(0, pos);

        pos = mime.indexOf(';');

        if (pos == -1) {
            return mime;
        }

        String mimeType = mime.substring(0, pos);

        // A string such as "; charset=x" leaves an empty type and yields null.
        if (!StringUtil.hasText(mimeType)) {
            return null;
        }

        return mimeType;
    }

    /**
     * Extracts the character set from the given MIME type, with the given
     * default if the content type does not contain a character set.
     *
     * @param contentType the content type to parse
     * @param defaultCharSet the default character set
     *
     * @return the character set
     */
    public static String getCharset(String contentType, String defaultCharSet) {
        if (!StringUtil.hasText(contentType)) {
            return defaultCharSet;
        }

        String charSet = null;
        int charsetIndex = contentType.indexOf("charset=");

        if (charsetIndex == -1) {
            return defaultCharSet;
        }

        // Everything after "charset=" is taken, including any parameters that follow it.
        String restOfContentType = contentType.substring(charsetIndex + "charset=".length());

        // Strip quotes around the charset name, if any
        if ((restOfContentType.length() < 2) || !restOfContentType.startsWith("\"") ||
                !restOfContentType.endsWith("\"")) {
            charSet = restOfContentType;
        } else {
            charSet = restOfContentType.substring(1, restOfContentType.length() - 1);
        }

        // Double quotes are stripped first, then single quotes, so "\"'utf-8'\"" becomes utf-8.
        if ((charSet.length() < 2) || !charSet.startsWith("'") || !charSet.endsWith("'")) {
            ;
        } else {
            charSet = charSet.substring(1, charSet.length() - 1);
        }

        if (StringUtil.hasText(charSet)) {
            return charSet;
        } else {
            return defaultCharSet;
        }
    }

    /**
     * Reads the response from the given HTTP connection's input stream and
     * returns the result as a byte array.
     *
     * @param task a task that is listening to the process
     * @param conn the connection with the response to read
     *
     * @return the byte array, or null if the response is empty or the task
     *         was cancelled
     */
    public static byte[] readResponseBytes(Worker task, HttpConnection conn) throws IOException {
        // An unknown length (-1) still reads the stream. Only a declared length of 0 returns null.
        int length = (int)((ContentConnection)conn).getLength();

        if (length == 0) {
            return null;
        }

        byte[] data = null;
        InputStream in = ((InputConnection)conn).openInputStream();

        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            try {
                final byte[] updateData = new byte[2048];

                int bytesUpdateData = 0;

                // The first pass writes zero bytes. Reading stops at end of stream or when the
                // task is cancelled, and a cancelled read returns null.
                do {
                    buffer.write(updateData, 0, bytesUpdateData);
                } while (((bytesUpdateData = in.read(updateData)) != -1) &&
                        !task.isCancelled());

                // Only keep the data if the task was not cancelled
                if (!task.isCancelled()) {
                    data = buffer.toByteArray();
                }
            } finally {
                // Ignore failures while closing
                try {
                    buffer.close();
                } catch (IOException ex) {
                }
            }
        } finally {
            // Ignore failures while closing
            try {
                in.close();
            } catch (IOException ex) {
            }
        }

        return data;
    }

    /**
     * Decodes a byte array into a string. When the given character set is null
     * or unsupported, the default character set is used.
     *
     * @param bytes the byte array to decode
     * @param charConverterName the character set to use
     *
     * @return the decoded byte array as a string
     */
    public static String decodeString(byte[] bytes, String charConverterName) {
        if (bytes == null) {
            return null;
        } else if (bytes.length == 0) {
            return "";
        }

        String response;

        // Falls back to the platform default encoding when the name is null or unsupported.
        if (charConverterName == null) {
            response = new String(bytes);
        } else {
            try {
                response = new String(bytes, charConverterName);
            } catch (UnsupportedEncodingException ex) {
                response = new String(bytes);
            }
        }

        return response;
    }
}
