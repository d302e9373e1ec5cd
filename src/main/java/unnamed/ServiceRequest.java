/*
 * Builds and runs one HTTP exchange with a remote service on a Worker thread. A request method
 * such as requestConfig or doRecognition, or prepare for a plain GET, stores the URL, the HTTP
 * method, the parameter table and an optional audio sample in fields. doWork later reads those
 * fields, opens the connection and writes a multipart form body for POST. When a cipher key is
 * set, form fields and sample bytes pass through BlockCipher before they are written. doWork then
 * reads the reply and hands it to ResponseXmlHandler or WmlParser, and reports progress, results
 * and failures through post codes, with every failure mapped to an ErrorCodeException code. Each
 * setup call overwrites the previous call's fields, so one request is set up per doWork run.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public final class ServiceRequest extends Worker {

    // Request types
    private final static int REQUEST_CONFIGURATION = 1;
    private final static int REQUEST_RECOGNITION   = 3;

    /**
     * The dash prefix that opens each multipart part; the end of the form is marked by the
     * boundary with this prefix on both sides.
     */
    private final static String COM = "--";
    private final static String CRLF = "\r\n";
    private final static String MIME_OCTET = "application/octet-stream";
    /**
     * The chunk size for copying the sample. Because 256 is a multiple of 8, every full chunk is a
     * whole number of 8-byte cipher blocks, and only a short last chunk needs padding.
     */
    private final static int WRITE_BUFFER = 256;

    /**
     * Null markers passed to send: NO_LABEL makes the service name fall back to defaultService,
     * and NO_SAMPLE means no sample part is written.
     */
    private final static String NO_LABEL = null;
    private final static AudioSample NO_SAMPLE = null;
    /**
     * The multipart boundary, written both in the Content-Type header and before every part; under
     * the multipart format it must not appear inside any field value or sample byte run.
     */
    private final static String STRING_BOUNDARY = "bhavfv12skreqey2";
    /**
     * Set by send, or reset to 0 by prepare; doWork uses it only to pick the error and result
     * notification codes.
     */
    private int requestType;

    /* Request parameter fields */
    private String url;
    /**
     * The parameters for the pending request. send always stores a table, possibly empty, while
     * prepare stores null, so a prepared GET has no query string.
     */
    private Hashtable params;
    /**
     * The audio sample that doWork writes as a file part; it is null when the request carries
     * none.
     */
    private AudioSample payload;
    /**
     * The open connection. doWork reuses it if it is still set, and nulls it once closed so the
     * next run opens a fresh one.
     */
    private HttpConnection connection;
    /**
     * The request body stream, opened lazily for POST and nulled after close, in the same way as
     * connection.
     */
    private OutputStream outputStream;
    private String cryptToken;
    /**
     * When this is null, form fields and sample bytes are sent unchanged and no cryptToken field
     * is written.
     */
    private byte[] cipherKey;
    /**
     * Sent as the HTTP User-Agent header, unlike userAgent, which send adds as a form parameter.
     */
    private String userAgentHeader;
    private String userAgent;
    /**
     * The value of the service form field: the name given to send, or defaultService when that
     * name is null.
     */
    private String serviceName;
    private String deviceId;
    private String deviceModel;
    private String language;
    private String imei;
    private String imsi;
    private String applicationId;
    private String sampleType;
    private int coverartSize;
    private int thumbartSize;
    private int addonIconSize;
    private int frameWidth;
    private int frameHeight;
    private String defaultService;
    private String serviceOverride;
    private String baseUrl;
    /**
     * GET after prepare and POST after send. doWork compares it by reference with the
     * HttpConnection constants, which works because both are the same interned compile-time
     * literal.
     */
    private String httpMethod;
    /** The reply's charset, from its content type; null when it names none. */
    private String charset;
    /**
     * Only kept; doWork opens a connection whenever none is open, whatever this holds.
     */
    private String resolvedUrl;

    public ServiceRequest(TaskListener listener) {
        super(listener);
        this.resolvedUrl = null;
    }

    /**
     * Only kept; doWork opens its connection either way.
     * 
     * @param url The pre-resolved URL.
     */
    public final void setResolvedUrl(final String url) {
        this.resolvedUrl = url;
    }
    
    public final void setApplicationId(final String id) {
        this.applicationId = id;
    }

    public final void setUserAgentHeader(final String userAgent) {
        this.userAgentHeader = userAgent;
    }

    public final void setBaseUrl(final String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public final void setDefaultService(final String serviceName) {
        this.defaultService = serviceName;
    }

    public final void setServiceOverride(final String serviceName) {
        this.serviceOverride = serviceName;
    }

    public final void setSampleType(final String sampleType) {
        this.sampleType = sampleType;
    }

    public final void setArtSizes(final int coverArtSize, final int thumbArtSize) {
        this.coverartSize = coverArtSize;
        this.thumbartSize = thumbArtSize;
    }

    public final void setLanguage(final String language) {
        this.language = language;
    }

    public final void setFrameSize(final int width, final int height) {
        this.frameWidth = width;
        this.frameHeight = height;
    }

    public final void setAddonIconSize(final int addonIconSize) {
        this.addonIconSize = addonIconSize;
    }

    public final void setUserAgent(final String userAgent) {
        this.userAgent = userAgent;
    }

    public final void setImei(final String imei) {
        this.imei = imei;
    }

    public final void setImsi(final String imsi) {
        this.imsi = imsi;
    }

    public final void setDeviceId(final String deviceId) {
        // Any value that StringUtil.isNotEmpty rejects is stored as "unknown", so the deviceId
        // field always has a value once this has been called.
        this.deviceId = StringUtil.isNotEmpty(deviceId) ? deviceId : "unknown";
    }

    public final void setDeviceModel(final String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public final void setCryptToken(final String token) {
        this.cryptToken = token;
    }

    public final void setCipherKey(final byte[] cipherKey) {
        this.cipherKey = cipherKey;
    }

    /**
     * Maps a failure to a ErrorCodeException code by matching text in its toString(). Returns null
     * for a closed-stream or interrupted failure after cancellation, so a cancelled request
     * reports no error. Text matches are tried before the type check, so an IOException saying
     * "timed out" gets 1164, not 1161.
     */
    private Throwable wrapException(final Throwable t) {
        String txt;

        // Throwable.toString gives the class name followed by the message, so the lowercase tests
        // also match class names such as java.lang.InterruptedException.
        if (null != (txt = t.toString())) {
            txt = txt.toLowerCase();

            if (isCancelled()
                    && (txt.indexOf("stream closed") > -1 || txt.indexOf("java.lang.interrupted") > -1)) {

                return null;
            }

            if (txt.indexOf("timed out") > -1) {
                return new ErrorCodeException(1164, t);
            }

            if (txt.indexOf("tunnel") > -1) {
                return new ErrorCodeException(1197, t);
            }

            if (txt.indexOf("malformed header") > -1) {
                return new ErrorCodeException(1169, t);
            }

            if (txt.indexOf("failed to transmit") > -1) {
                return new ErrorCodeException(1171, t);
            }
        }

        // Fallback when no text matches: an IOException gets 1161, and anything else gets 1199.
        if (t instanceof IOException) {
            return new ErrorCodeException(1161, t);
        }

        return new ErrorCodeException(1199, t);
    }

    /**
     * Reads the reply body as characters using charset. It posts 1 with the declared length, 2
     * with a position every 2048 characters, and 3 at the end. It returns null for a zero length,
     * a cancellation, or a body that is blank after trimming.
     */
    private String readResponseBody() throws IOException {
        InputStream inputStream;
        InputStreamReader reader;
        StringBuffer buffer;
        final int contentLength;
        int read;
        int taken;
        int i;

        // For ContentConnection, getLength returns -1 when the length is unknown, and that value
        // takes the read-until-end branch below.
        contentLength = (int)((ContentConnection)this.connection).getLength();

        // A declared empty body skips opening the input stream entirely.
        if (contentLength == 0) {
            return null;
        }

        inputStream = ((InputConnection)this.connection).openInputStream();

        try {
            // Uses the charset found in doWork, or the platform default when it names none or an
            // unsupported one.
            try {
                reader = this.charset == null ? new InputStreamReader(inputStream)
                        : new InputStreamReader(inputStream, this.charset);
            } catch (final UnsupportedEncodingException e) {
                reader = new InputStreamReader(inputStream);
            }

            try {
                i = 0;
                taken = 0;

                post(1, new Integer(contentLength));

                if (contentLength > 0) {
                    buffer = new StringBuffer(contentLength);
                    i = 0;

                    // The limit counts characters while contentLength counts bytes, so with a
                    // multibyte charset the stream ends first and the break below stops the loop.
                    for (; i < contentLength && !isCancelled(); i++) {
                        if ((read = reader.read()) != -1) {
                            buffer.append((char)read);
                        } else {
                            break;
                        }

                        // i is the index of the character just read, so the first progress post
                        // comes at i = 2047, when taken reaches 2048.
                        if (++taken >= 2048) {
                            taken = 0;
                            post(2, new Integer(i));
                        }
                    }
                } else {
                    // Unknown length: read until the end of the stream
                    i = 0;
                    buffer = new StringBuffer();

                    // Here i counts the characters read, so the first post reports 2048.
                    for (; !isCancelled() && (read = reader.read()) != -1;) {
                        i++;
                        buffer.append((char)read);

                        if (++taken >= 2048) {
                            taken = 0;
                            post(2, new Integer(i));
                        }
                    }
                }

                post(3, new Integer(contentLength));
            } finally {
                // Failures while closing are ignored so that the outer finally still closes the
                // raw stream.
                try {
                    reader.close();
                } catch (final Throwable t) {
                }
            }
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (final Throwable t) {
                }
            }
        }

        // This is checked after both streams close, so a cancelled read still releases them but
        // yields no body.
        if (isCancelled()) {
            return null;
        }

        String body;

        // A whitespace-only body counts as empty, which doWork reports as error 1174.
        if ((body = buffer.toString().trim()).length() == 0) {
            body = null;
        }

        return body;
    }

    /**
     * Writes one multipart part: the boundary line, a Content-Disposition line with the given
     * name, a blank line, the value, and a CRLF. A null value produces an empty part, and the name
     * is written without escaping.
     */
    private void writeFormField(final PrintStream writer, final String name, final String value, final boolean isEncrypted) {
        if (isCancelled()) {
            return;
        }

        String hex;
        String txt;
        String final_value;
        byte[] buf;
        byte[] body;
        BlockCipher decrypter;

        /* Encryption */

        if (isEncrypted) {
            txt = value;

            // Without a key, or without a value, the field goes out unchanged even when
            // isEncrypted is true.
            if (txt != null && this.cipherKey != null) {
                // A fresh cipher is built for each field and keyed from cipherKey; its output
                // array has the same length as the input bytes.
                decrypter = new BlockCipher(1);
                decrypter.setKey(this.cipherKey);

                buf = ByteCodec.toBytes(txt);
                body = new byte[buf.length];
                decrypter.decryptBlocks(buf, body);

                hex = ByteCodec.toHex(body);
                // The transformed bytes are written as ByteCodec hex text with a "#0x" prefix, so
                // the binary result travels as plain form text.
                txt = "#0x" + hex;

                final_value = txt;
            } else {
                final_value = txt;
            }
        } else {
            final_value = value;
        }

        /* Body */

        writer.print(COM);
        writer.print(STRING_BOUNDARY);
        writer.print(CRLF);
        writer.print("Content-Disposition: form-data; name=\"");
        writer.print(name);
        writer.print("\"");
        writer.print(CRLF);
        writer.print(CRLF);

        if (final_value != null) {
            writer.print(final_value);
        }

        writer.print(CRLF);
    }

    /**
     * Writes the sample as a file part whose extension comes from AudioFormat.forMimeType of the
     * sample's name, then the bytes, then a sampleBytes field holding the number of source bytes
     * read.
     */
    private void writeSample(final PrintStream writer, final AudioSample sample) throws IOException {
        if (isCancelled()) {
            return;
        }

        int read;
        int taken;
        InputStream inputStream;
        AudioFormat format;
        BlockCipher decrypter;

        format = AudioFormat.forMimeType(sample.getName());

        /* Body */

        writer.print(COM); 
        writer.print(STRING_BOUNDARY);
        writer.print(CRLF);
        writer.print("Content-Disposition: form-data; name=\"sample\"; filename=\"rose.");
        writer.print(format.getExtension());
        writer.print("\""); 
        writer.print(CRLF);
        writer.print("Content-Type: " + MIME_OCTET); 
        writer.print(CRLF);
        writer.print(CRLF);

        final byte[] buf = new byte[WRITE_BUFFER];
        final byte[] data = sample.getData();
        read = 0;
        taken = 0;

        inputStream = new ByteArrayInputStream(data);

        try {
            if (this.cipherKey != null) {
                decrypter = new BlockCipher(1);
                decrypter.setKey(this.cipherKey);

                // read starts at 0, so the first pass writes nothing; each later pass handles the
                // chunk fetched by the previous loop condition.
                do {
                    if (read > 0) {
                        // The source is an in-memory array, so only the final chunk can be shorter
                        // than WRITE_BUFFER.
                        if (read < WRITE_BUFFER) {
                            // Pad the last chunk to a whole number of 8-byte blocks
                            int buff_len = (((read / 8) + 1) << 3);
                            byte[] dec_buff = new byte[buff_len];
                            byte[] tmp_buf = new byte[buff_len];
                            System.arraycopy(buf, 0, dec_buff, 0, read);
                            decrypter.decryptBlocks(dec_buff, tmp_buf);
                            writer.write(tmp_buf, 0, buff_len);
                        } else {
                            // A full 256-byte chunk is exactly 32 blocks, so it needs no padding.
                            final byte[] dec_buf = new byte[read];
                            decrypter.decryptBlocks(buf, dec_buf);
                            
                            writer.write(dec_buf, 0, read);
                        } 
                        // taken counts source bytes, not padded output, so sampleBytes excludes
                        // the padding.
                        taken += read;
                    } 
                } while ((read = inputStream.read(buf)) != -1 && !isCancelled());
                
            } else {
                // Same do-while shape as above; the first write has length 0 and sends nothing.
                do {
                    writer.write(buf, 0, read);
                    taken += read;
                } while ((read = inputStream.read(buf)) != -1 && !isCancelled());
            }
        } finally {
            try {
                inputStream.close();
            } catch (final Throwable t) {
            }
        }

        writer.print(CRLF);

        // Sent with isEncrypted true, so the count is transformed like the other parameters when a
        // key is set.
        writeFormField(writer, "sampleBytes", String.valueOf(taken), true);
    }

    /**
     * Adds the size parameters shared by list and result requests, and adds coverartSize too when
     * full is true. sampleType is left out when unset, since Hashtable rejects null values.
     */
    private void putCommonParams(final Hashtable parameters, final boolean full) {
        if (full) {
            parameters.put("coverartSize", String.valueOf(this.coverartSize));
        }

        parameters.put("thumbartSize", String.valueOf(this.thumbartSize));
        parameters.put("addoniconSize", String.valueOf(this.addonIconSize));

        if (this.sampleType != null) {
            parameters.put("sampleType", this.sampleType);
        }
    }

    /**
     * Queues a configuration request. It is the only request that routes to serviceOverride, and
     * send falls back to defaultService when serviceOverride is null.
     */
    public final void requestConfig() {
        final Hashtable params = new Hashtable();

        params.put("imei", this.imei);
        params.put("imsi", this.imsi);

        send(REQUEST_CONFIGURATION, this.serviceOverride, "RequestConfig1", params, null);
    }

    /**
     * Queues a recognition POST that carries the sample and a tagDate built from the current time.
     */
    public final void doRecognition(final AudioSample sample) {
        final Hashtable params = new Hashtable();

        params.put("tagDate", DateUtil.formatTimestamp(System.currentTimeMillis()));

        send(REQUEST_RECOGNITION, NO_LABEL, "DoRecognition1", params, sample);
    }

    /**
     * The result request includes coverartSize, because putCommonParams is called with full set to
     * true.
     */
    public final void requestResults(final long requestId) {
        final Hashtable params = new Hashtable();

        params.put("requestId", Long.toString(requestId));

        putCommonParams(params, true);

        send(4, NO_LABEL, "RequestResults1", params, NO_SAMPLE);
    }

    /**
     * A paged list request; from and count go out as the from and for fields.
     */
    public final void requestListPaged(final String listId, final int from, final int count) {
        final Hashtable params = new Hashtable();

        params.put("listId", listId);
        params.put("from", String.valueOf(from));
        params.put("for", String.valueOf(count));

        putCommonParams(params, false);

        send(5, NO_LABEL, "RequestList1", params, NO_SAMPLE);
    }

    public final void requestList(final String listId) {
        final Hashtable params = new Hashtable();

        params.put("listId", listId);

        putCommonParams(params, false);

        send(5, NO_LABEL, "RequestList1", params, NO_SAMPLE);
    }

    /**
     * The screen parameter is optional and is only added when it is non-null.
     */
    public final void requestUserDetails(final String screen) {
        final Hashtable params = new Hashtable();

        if (screen != null) {
            params.put("screen", screen);
        }

        send(6, NO_LABEL, "RequestUserDetails1", params, NO_SAMPLE);
    }

    public final void subscribeUser(final String msisdn) {
        final Hashtable params = new Hashtable();

        params.put("subscriptionTypeId", msisdn);

        send(7, NO_LABEL, "SubscribeUser1", params, NO_SAMPLE);
    }

    /**
     * Passes null params, which send replaces with an empty table, so only the userAgent and
     * deviceModel fields are added.
     */
    public final void unsubscribeUser() {
        send(8, NO_LABEL, "UnsubscribeUser1", null, NO_SAMPLE);
    }

    /**
     * The frame size comes from setFrameSize; it is 0 by 0 if that was never called.
     */
    public final void requestAdvert(final String screen, final long trackId) {
        final Hashtable params = new Hashtable();

        params.put("screen", screen);
        params.put("frameW", String.valueOf(this.frameWidth));
        params.put("frameH", String.valueOf(this.frameHeight));
        params.put("trackId", String.valueOf(trackId));

        send(11, NO_LABEL, "RequestAdvert1", params, NO_SAMPLE);
    }

    public final void requestSmoid(final String smoid) {
        final Hashtable params = new Hashtable();

        params.put("smoid", smoid);

        putCommonParams(params, true);

        send(14, NO_LABEL, "RequestSmoid1", params, NO_SAMPLE);
    }

    /**
     * Sets up a plain GET of url with no parameters and no body. Request type 0 falls into the
     * default notification codes in doWork.
     */
    public final void prepare(final String url) {
        this.requestType = 0;
        this.serviceName = NO_LABEL;
        this.payload = NO_SAMPLE;
        this.params = null;
        this.httpMethod = HttpConnection.GET;
        this.url = url;
    }

    /**
     * Records a POST for doWork without any network activity: it merges userAgent and deviceModel
     * into the params, picks the service name, and builds the URL.
     */
    private void send(final int requestType, final String serviceName, final String serviceLabel, final Hashtable params,
            final AudioSample sample) {

        StringBuffer buf;
        String host;
        Hashtable final_params;

        // Null params become an empty table, so doWork always sees a table after send.
        if (params == null) {
            final_params = new Hashtable();
        } else {
            final_params = params;
        }

        if (this.userAgent != null) {
            final_params.put("userAgent", this.userAgent);
        }

        if (this.deviceModel != null) {
            final_params.put("deviceModel", this.deviceModel);
        }

        this.requestType = requestType;
        if (serviceName == null) {
            host = this.defaultService;
        } else {
            host = serviceName;
        }
        this.serviceName = host;
        this.payload = sample;
        this.params = final_params;
        this.httpMethod = "POST";

        buf = new StringBuffer();

        // A label containing "://" is used as a full URL. Otherwise it is appended to baseUrl plus
        // "orbit/": for example, baseUrl B and label RequestList1 give B + "orbit/RequestList1".
        if (serviceLabel.indexOf("://") <= -1) {
            buf.append(this.baseUrl);
            buf.append("orbit/");
        }

        buf.append(serviceLabel);
        host = buf.toString();

        this.url = host;
    }
    

    /**
     * Runs the request that send or prepare set up. It posts 0 at the start, 4 before connecting,
     * 5 whenever it closes the connection, 6 when a body arrived, then resultNotify or
     * errorNotify, and always 15 last.
     */
    protected final void doWork() {
    	
        post(0, NO_LABEL);

        Throwable reason;
        String body;
        int errorCode;
        
        PrintStream writer;

        int errorNotify;
        int resultNotify;

        Enumeration e;

        // Notification codes for a failure and for the parsed response
        switch (this.requestType) {
        case REQUEST_CONFIGURATION:
            errorNotify = 10;
            resultNotify = 9;
            break;
        case REQUEST_RECOGNITION:
            errorNotify = 12;
            resultNotify = 11;
            break;
        case 4:
            errorNotify = 14;
            resultNotify = 13;
            break;
        // Request type 0 from prepare, and every type other than 1, 3 and 4, share codes 8 and 7.
        default:
            errorNotify = 8;
            resultNotify = 7;
            break;
        }

        reason = null;
        body = null;
        writer = null;
        StringBuffer url_buf;

        try {

            url_buf = new StringBuffer();
            url_buf.append(url);

            // URL query parameters (if needed)
            if (httpMethod == HttpConnection.GET && this.params != null
                    && this.params.size() > 0) {

                // Only GET puts the parameters in the query string; POST sends them in the body
                // instead. For example, a=1 and b="x y" give url?a=1&b= followed by urlEncode("x
                // y"), in Hashtable enumeration order, which is not defined.
                boolean firstParam = true;

                for (e = this.params.keys(); e.hasMoreElements();) {
                    final String name = (String)e.nextElement();
                    final String value = (String)this.params.get(name);

                    url_buf.append(firstParam == true ? '?' : '&');
                    url_buf.append(name);
                    url_buf.append('=');
                    url_buf.append(StringUtil.urlEncode(value));

                    firstParam = false;
                }
            }

            final String requestUrl = url_buf.toString();
            post(4, NO_LABEL);
            // Open the connection
            if (this.connection == null) {

                // The third argument requests timeout exceptions. A connection that is still open
                // is reused without being reopened, so the URL built above is then ignored.
                this.connection = (HttpConnection)Connector.open(requestUrl,
                        Connector.READ_WRITE, true);
            }
            this.connection.setRequestMethod(this.httpMethod);
            this.connection.setRequestProperty("Content-Language",
                    this.language);
            if (this.userAgentHeader != null) {
                this.connection.setRequestProperty("User-Agent",
                        this.userAgentHeader);
            }
            // Asks the server and any proxy not to keep the connection alive, since doWork closes
            // it after each exchange.
            this.connection.setRequestProperty("Connection", "close");
            this.connection.setRequestProperty("Proxy-Connection", "close");

            if (this.httpMethod == HttpConnection.POST) {
                // ----- Setup
                this.connection.setRequestProperty("Content-Type",
                        "multipart/form-data; boundary=" + STRING_BOUNDARY);

                if (outputStream == null) {
                    outputStream = ((OutputConnection)this.connection).openOutputStream();
                }

                // PrintStream records write errors instead of throwing them, so a failing body
                // write does not stop the steps that follow.
                writer = new PrintStream(outputStream);

                // ----- Params
                writeFormField(writer, "service", this.serviceName,
                        false);
                // service and language go out unchanged, while the identifiers and every request
                // parameter pass through the cipher when a key is set.
                writeFormField(writer, "language", this.language, false);
                // Application identifier
                writeFormField(writer, "applicationIdentifier",
                        this.applicationId, true);
                // Device identifier
                writeFormField(writer, "deviceId", this.deviceId, true);

                if (this.params != null && this.params.size() > 0) {
                    for (e = this.params.keys(); e.hasMoreElements();) {
                        final String name = (String)e.nextElement();
                        final String value = (String)this.params.get(name);

                        writeFormField(writer, name, value, true);
                    }
                }

                // ----- Sample
                if (payload != null) {
                    writeSample(writer, payload);
                }
                
                // A cancelled upload gets neither the token nor the closing boundary.
                if (!isCancelled()) {
                    // Crypt token
                    if (this.cipherKey != null) {
                        writeFormField(writer, "cryptToken", this.cryptToken, true);
                    }
                    
                    // Last boundary
                    writer.print(COM); 
                    // The closing delimiter is the boundary with "--" on both sides and no
                    // trailing CRLF.
                    writer.print(STRING_BOUNDARY);
                    writer.print(COM); 
                }
            }
            
        
            // Sends the request if it has not been sent yet, and blocks until the status line
            // arrives.
            errorCode = this.connection.getResponseCode();
            
            final String responseMime = HttpUtil.getMimeType(this.connection.getType());
            // Stored in a field so that readResponseBody can build its reader from it.
            this.charset = HttpUtil.getCharset(this.connection.getType(), this.connection.getEncoding());

            if (!this.isCancelled()) {
                if (errorCode != HttpConnection.HTTP_OK) {
                    // Report the redirect target
                    String baseUrl;

                    // A 302 with Location "  x " throws 1304 carrying "x", and a 302 without
                    // Location gives 1162. A 411 gives 1170, and any other non-200 status gives
                    // 1305 with the code as text.
                    if (errorCode == HttpConnection.HTTP_MOVED_TEMP) {
                        if (StringUtil.isNotEmpty(baseUrl = this.connection
                                .getHeaderField("Location"))) {

                            throw new ErrorCodeException(1304, baseUrl.trim());
                        }

                        throw new ErrorCodeException(1162, String
                                .valueOf(errorCode));
                    }

                    if (errorCode == HttpConnection.HTTP_LENGTH_REQUIRED) {
                        throw new ErrorCodeException(1170, String
                                .valueOf(errorCode));
                    }

                    throw new ErrorCodeException(1305, String
                            .valueOf(errorCode));
                }
                
                body = readResponseBody();                

                // Close output stream
                if (outputStream != null) {
                    // The stream and connection are closed here as well as in finally, so parsing
                    // runs after the network is released. Nulling the fields stops finally from
                    // closing them twice or posting 5 again.
                    try {
                        outputStream.close();
                    } catch (final Throwable t) {
                    }

                    outputStream = null;
                }

                // Close connection
                if (this.connection != null) {
                    try {
                        this.connection.close();
                    } catch (final Throwable t) {
                    }

                    this.connection = null;
                    post(5, NO_LABEL);
                }

                if (!isCancelled()) {
                    if (StringUtil.isNotEmpty(body)) {

                        post(6, NO_LABEL);
                        // A body containing the expected response marker goes to
                        // ResponseXmlHandler, and a WML page is read as a redirect. Anything else
                        // fails with 1196, which names the reply's MIME type.
                        if (body.indexOf("shazamResponse") >= 0) {
                            final ResponseXmlHandler handler = new ResponseXmlHandler(this);

                            try {
                                handler.parse(body);

                                post(resultNotify, handler.getResponse());
                            } catch (final ErrorCodeException e1) {
                                reason = e1;
                            } catch (final UTFDataFormatException e2) {
                                // Retry with the invalid characters replaced
                                try {
                                    // Only a UTFDataFormatException triggers this single retry. A
                                    // second UTFDataFormatException falls through to the outer
                                    // IOException handler.
                                    final String recovered_body = replaceInvalidChars(body);
                                    final ResponseXmlHandler recovered_handler = new ResponseXmlHandler(this);

                                    recovered_handler.parse(recovered_body);

                                    post(resultNotify, recovered_handler.getResponse());
                                } catch (final ErrorCodeException e1) {
                                    reason = e1;
                                }
                            }
                        } else {
                            if (body.toLowerCase().indexOf("<wml>") >= 0) {
                                final WmlParser parser = new WmlParser(this);

                                try {
                                    parser.parseDocument(body);

                                    final String redirectUrl = parser.getUrl();

                                    // A WML page with a URL becomes redirect error 1304, and one
                                    // without a URL becomes 1162, matching the HTTP 302 handling
                                    // above.
                                    if (redirectUrl != null) {
                                        reason = new ErrorCodeException(1304, redirectUrl);
                                    } else {
                                        reason = new ErrorCodeException(1162);
                                    }
                                } catch (final ErrorCodeException e1) {
                                    reason = e1;
                                }
                            } else {
                                reason = new ErrorCodeException(1196, responseMime);
                            }
                        }
                    } else {
                        // The body was empty or blank after trimming.
                        reason = new ErrorCodeException(1174);
                    }
                }
            }
        } catch (final SecurityException ex) {
            reason = new ErrorCodeException(1168, ex);
        } catch (final ConnectionNotFoundException ex) {
            reason = new ErrorCodeException(1165, ex);
        } catch (final ErrorCodeException t) {
            // ErrorCodeExceptions thrown above, including the HTTP status mappings, pass through
            // unchanged.
            reason = t;
        } catch (final InterruptedIOException ex) {
            // Caught before IOException, so timeouts map straight to 1164.
            reason = new ErrorCodeException(1164, ex);
        } catch (final IOException ex) {
            // wrapException may return null after cancellation, which leaves no error to post.
            reason = wrapException(ex);
        } catch (final RuntimeException ex) {
            reason = wrapException(ex);
        } catch (final Throwable ex) {
            reason = wrapException(ex);
        } finally {

            // Close output stream
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (final Throwable t) {
                }

                outputStream = null;
            }

            // Close connection
            if (this.connection != null) {
                try {
                    this.connection.close();
                } catch (final Throwable t) {
                }

                this.connection = null;
                post(5, NO_LABEL);
            }

            // reason stays null on success, when cancellation skipped parsing, and when
            // wrapException suppressed the failure.
            if (reason != null) {
                post(errorNotify, reason);
            }

            // The final notification, sent on every path, whether the request succeeded or failed.
            post(15, NO_LABEL);
        }
    }

    /**
     * <p>
     * Replaces the text between the enclosing tags of each U+FFFD character
     * with "(unknown)".
     * </p>
     * 
     * @param result The dirty result string.
     * 
     * @return The sanitized string.
     */
    private static String replaceInvalidChars(final String result) {
        StringBuffer buffer;
        String out;
        int index;
        int end;
        int begin;

        out = result;

        for (index = out.indexOf((char)0xFFFD); index != -1; out = buffer.toString(), index = out.indexOf((char)0xFFFD)) {
            buffer = new StringBuffer();

            // begin is -1 when no '>' comes before the character, and then everything before that
            // character is dropped.
            begin = out.lastIndexOf('>', index);
            end = out.indexOf('<', index);

            buffer.append(out.substring(0, begin + 1));
            buffer.append("(unknown)");
            buffer.append(out.substring(end));
        }

        return out;
    }
}
