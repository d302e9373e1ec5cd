/*
 * Holds a named block of audio bytes, taken either from an array kept as given or by reading an
 * input stream to its end, and describes its name and size as text.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class AudioSample
{
    private String name;

    private byte[] data;

    public AudioSample(String name, byte[] data)
    {
        this.name = name;
        this.data = data;
    }

    /**
     * Reads the stream to its end; available() only sizes the first buffer.
     */
    public AudioSample(String name, InputStream in)
        throws IOException
    {
        int len = in.available();
        this.name = name;
        ByteArrayOutputStream out = new ByteArrayOutputStream(len);
        byte[] buf = new byte[1024];
        // Stops only when read returns -1, so the final length is the total read, whatever
        // available() reported.
        for (int n; (n = in.read(buf, 0, buf.length)) != -1;)
        {
            out.write(buf, 0, n);
        }
        this.data = out.toByteArray();
    }

    public final String getName()
    {
        return this.name;
    }

    public final byte[] getData()
    {
        return this.data;
    }

    public final String toString()
    {
        // data is null only when the array constructor received null; the stream constructor
        // always yields an array, possibly empty.
        if (this.data == null)
        {
            return "no sample data";
        }
        return new StringBuffer().append(this.name).append(", ").append(String.valueOf(this.data == null ? 0 :
            this.data.length)).append(" bytes").toString();
    }
}
