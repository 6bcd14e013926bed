// Stand-in for the installer runtime's decompressor, which can't be had: it inflates what the
// builder (stubs/Builder.java) deflated.
package installshield.jshield.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

public class CompressedInputStream extends InputStream {

    private InputStream in;

    /**
     * The installer calls equals(new Object[]{stream, null}) to start the decompressor over the
     * stream. False means it could not start.
     */
    public boolean equals(Object setup) {
        if (!(setup instanceof Object[]) || !(((Object[]) setup)[0] instanceof InputStream)) {
            return false;
        }
        in = new InflaterInputStream((InputStream) ((Object[]) setup)[0]);
        return true;
    }

    public int read() throws IOException {
        return in.read();
    }

    public int read(byte b[], int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    public void close() throws IOException {
        in.close();
    }
}
