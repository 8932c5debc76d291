package net.dalsalix.mc.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Passes reads through from an inner stream and copies each byte read to a sniffing stream while
 * sniffing is on.
 */
public class SniffingInputStream extends FilterInputStream {

    private final OutputStream sniff;
    private final boolean sniffing;

    public SniffingInputStream(InputStream in, OutputStream sniff, boolean sniffing) {
        super(in);
        this.sniff = sniff;
        this.sniffing = sniffing;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b >= 0 && sniffing)
            sniff.write(b);
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0 && sniffing)
            sniff.write(b, off, n);
        return n;
    }
}
