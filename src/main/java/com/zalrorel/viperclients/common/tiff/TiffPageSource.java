package com.zalrorel.viperclients.common.tiff;

import java.awt.image.RenderedImage;
import java.io.IOException;

/**
 * The pages of a TIFF, by index from 0.
 */
public interface TiffPageSource {

    RenderedImage readPage(int page) throws IOException;

    int getPageCount();
}
