package com.zalrorel.viperclients.common;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.media.jai.codec.ByteArraySeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;
import com.zalrorel.viperclients.common.tiff.TiffDecoder;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.IOException;

import javax.media.jai.JAI;

import org.junit.jupiter.api.Test;

class TiffDecoderTest {

    @Test
    void readsEveryPageOfAMultiPageTiff() throws Exception {
        byte[] tiff = TiffFiles.write(TiffFiles.page(100, 150, 0, 0, 10, 10), TiffFiles.page(300, 200, 0, 0, 300, 100));

        TiffDecoder decoder = new TiffDecoder(new ByteArraySeekableStream(tiff));
        assertEquals(2, decoder.getPageCount());
        RenderedImage second = decoder.readPage(1);
        assertEquals(300, second.getWidth());
        assertEquals(200, second.getHeight());
        assertEquals(150, decoder.readPage(0).getHeight());
    }

    @Test
    void dataThatIsNoTiffFailsWithAnIoError() {
        assertThrows(IOException.class, () -> new TiffDecoder(new ByteArraySeekableStream("no tiff".getBytes())));
    }

    /** The calls TiffPageView makes to show a page. */
    @Test
    void pageViewGetsAGreySubsampledPage() throws Exception {
        // Left quarter black, then a quarter of black and white columns, the rest white.
        BufferedImage page = TiffFiles.page(400, 200, 0, 0, 100, 200);
        for (int x = 101; x < 200; x += 2) {
            for (int y = 0; y < 200; y++) {
                page.setRGB(x, y, 0xff000000);
            }
        }
        ImageDecoder decoder = ImageCodec.createImageDecoder("tiff",
                new ByteArraySeekableStream(TiffFiles.write(TiffFiles.page(10, 10, 0, 0, 1, 1), page)), null);
        assertEquals(2, decoder.getNumPages());

        ParameterBlock pb = new ParameterBlock();
        pb.addSource(decoder.decodeAsRenderedImage(1));
        pb.add(0.5f);
        pb.add(0.5f);
        RenderedImage grey = JAI.create("subsamplebinarytogray", pb, null);

        assertEquals(200, grey.getWidth());
        assertEquals(100, grey.getHeight());
        Raster raster = grey.getData();
        assertEquals(1, raster.getNumBands());
        assertEquals(0, raster.getSample(10, 50, 0));
        assertEquals(127, raster.getSample(75, 50, 0), 1);
        assertEquals(255, raster.getSample(150, 50, 0));
    }
}
