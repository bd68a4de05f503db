// Stands in for JAI's com.sun.media.jai.codec.ByteArraySeekableStream: the bytes of an image that
// ImageCodec decodes.
package com.sun.media.jai.codec;

import java.io.ByteArrayInputStream;

public class ByteArraySeekableStream extends ByteArrayInputStream {

    public ByteArraySeekableStream(byte[] src) {
        super(src);
    }
}
