// Stands in for JAI's com.sun.media.jai.codec.ImageCodec: decoders come from the JDK's ImageIO
// readers (the TIFF reader is part of the JDK).
package com.sun.media.jai.codec;

import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

public final class ImageCodec {

    private ImageCodec() {}

    /**
     * Returns a decoder of the named format ("tiff") over src, or null if there is no reader for
     * that format. param is not used.
     */
    public static ImageDecoder createImageDecoder(String name, ByteArraySeekableStream src, Object param) {
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName(name);
        return readers.hasNext() ? new ImageDecoder(readers.next(), src) : null;
    }
}
