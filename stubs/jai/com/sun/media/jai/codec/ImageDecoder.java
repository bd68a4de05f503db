// Stands in for JAI's com.sun.media.jai.codec.ImageDecoder: reads the pages through an ImageIO
// reader.
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

public class ImageDecoder {

    private final ImageReader reader;

    ImageDecoder(ImageReader reader, InputStream src) {
        this.reader = reader;
        reader.setInput(new MemoryCacheImageInputStream(src));
    }

    public int getNumPages() throws IOException {
        reader.getWidth(0); // reads the first page's header: data that is no TIFF fails here, as in JAI
        return reader.getNumImages(true);
    }

    public RenderedImage decodeAsRenderedImage(int page) throws IOException {
        return reader.read(page);
    }
}
