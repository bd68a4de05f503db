package com.zalrorel.viperclients.common.tiff;

import com.sun.media.jai.codec.ByteArraySeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;

import java.awt.image.RenderedImage;
import java.io.IOException;

/**
 * The pages of a multi-page TIFF, decoded when they are read. The page count is read at once, so
 * data that is no TIFF fails here.
 */
public class TiffDecoder implements TiffPageSource {

    private final ImageDecoder decoder;
    private final int pageCount;

    public TiffDecoder(ByteArraySeekableStream stream) throws IOException {
        decoder = ImageCodec.createImageDecoder("tiff", stream, null);
        pageCount = decoder.getNumPages();
    }

    public RenderedImage readPage(int page) throws IOException {
        return decoder.decodeAsRenderedImage(page);
    }

    public int getPageCount() {
        return pageCount;
    }
}
