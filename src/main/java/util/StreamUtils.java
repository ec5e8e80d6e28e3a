/*
 * Moves call bodies between streams and text: readString drains the input in 4096-byte chunks into
 * memory and decodes it as UTF-8, and write serializes a map with Encoder and sends its UTF-8
 * bytes; each method closes the stream it was given.
 */
package util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import pex.core.Encoder;

/**
 * Reads and writes the bodies of the service's calls.
 */
public class StreamUtils {
    public static String readString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    public static void write(OutputStream out, HashMap<String, String> values) throws IOException {
        out.write(Encoder.serialize(values).getBytes(StandardCharsets.UTF_8));
        out.close();
    }
}
