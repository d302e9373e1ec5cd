package unnamed;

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
     * Reads only as many bytes as available() reports, with one read call. The array can be
     * shorter than the full stream, or not fully filled.
     */
    public AudioSample(String name, InputStream in)
        throws IOException
    {
        int len = in.available();
        this.name = name;
        this.data = new byte[len];
        in.read(this.data, 0, len);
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
        if (this.data == null)
        {
            return "no sample data";
        }
        return new StringBuffer().append(this.name).append(", ").append(String.valueOf(this.data == null ? 0 :
            this.data.length)).append(" bytes").toString();
    }
}
