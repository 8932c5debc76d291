package net.dalsalix.mc.tlcp.codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.model.Entity;

/**
 * Reads and writes one entity. A codec either implements readBody and writeBody, which see the
 * whole stream as the body, or overrides decode and encode.
 */
public abstract class AbstractCodec<T extends Entity>
{
    public T decode(InputStream in) throws ProtocolException
    {
        try {
            DataReader data = new DataReader(in);
            return readBody(data, data.available());
        }
        catch (IOException e) {
            throw new ProtocolException(28, e);
        }
    }

    public void encode(OutputStream out, T entity) throws ProtocolException
    {
        try {
            // The length is not known before the body is written.
            writeBody(new DataWriter(out), entity, -1);
        }
        catch (IOException e) {
            throw new ProtocolException(28, e);
        }
    }

    /**
     * @param bodyLength the number of bytes the stream holds for the body
     */
    protected T readBody(DataReader data, int bodyLength) throws ProtocolException, IOException
    {
        throw new UnsupportedOperationException(getClass().getName() + " overrides decode.");
    }

    /**
     * @param bodyLength -1, as the length is not known before the body is written
     */
    protected void writeBody(DataWriter data, T entity, int bodyLength) throws ProtocolException, IOException
    {
        throw new UnsupportedOperationException(getClass().getName() + " overrides encode.");
    }
}
