/*
 * Wraps an input stream in the decompressor chosen by a compression code: gzip for 1, Unix
 * compress (.Z) for 2, and the stream itself for any other value.
 */
package com.torvavel.vtp.metier.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.compressors.z.ZCompressorInputStream;

public class FileUtil {

    /**
     * Types de compression d'un Protocolesip.
     */
    public static final int COMPRESSION_AUCUNE = 0;
    public static final int COMPRESSION_GZIP = 1;
    public static final int COMPRESSION_Z = 2;

    /**
     * Flux decompresse selon le type : aucun, gzip, ou compress Unix (.Z).
     */
    public static InputStream decompresser(InputStream is, int compressiontype) throws IOException {
        if (compressiontype == COMPRESSION_GZIP) {
            // The gzip constructor reads the header at once, so a stream that does not start with
            // a gzip header throws IOException here rather than on the first read.
            return new GZIPInputStream(is);
        }
        if (compressiontype == COMPRESSION_Z) {
            return new ZCompressorInputStream(new BufferedInputStream(is));
        }
        // Any other value, including codes outside the three constants, returns the caller's
        // stream undecompressed.
        return is;
    }
}
