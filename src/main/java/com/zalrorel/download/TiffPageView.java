package com.zalrorel.download;

import com.sun.media.jai.codec.ByteArraySeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.IOException;

import javax.media.jai.JAI;
import javax.swing.JComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TiffPageView paints a page of a TIFF image to the screen. It provides
 * methods to set the page and to change the zoom.
 */
public class TiffPageView
        extends JComponent {

    /**
     * flag indicating whether the view should auto scale this page when the
     * next page is shown
     */
    protected boolean autoScale = true;
    /**
     * zoom of the view
     */
    private float zoom = 1.0f;
    /**
     * Y offset of image if image is smaller than viewport
     */
    protected int offsetY = 0;
    /**
     * X offset of image if image is smaller than viewport
     */
    protected int offsetX = 0;
    /**
     * last zoom value, used to detect if we've zoomed
     */
    private float lastZoom = 1.0f;
    /**
     * page is the page now shown. pages caches each decoded page by index, so a revisit skips
     * decoding.
     */
    RenderedImage page = null;
    RenderedImage[] pages = null;
    ImageDecoder decoder = null;
    int pageIndex = 0;
    /**
     * last rendered page, used to avoid repeated rendering requests
     */
    RenderedImage scaledImage;
    BufferedImage pageBuffer = null;
    /**
     * Pixel scale of a page at zoom 1: a 2000-pixel-wide page is drawn 480 pixels wide.
     */
    static float baseScale = 0.24f;
    /**
     *  Tiff file content
     */
    byte[] tiffData = null;
    private static final AffineTransform identityTransform = new AffineTransform();
    private static Logger logger = LoggerFactory.getLogger(TiffPageView.class);

    public TiffPageView()
    {
        setBackground(Color.white);
    }

    /**
     * The data is only read when setPage first creates the decoder.
     */
    public void setData(byte[] data)
    {
        tiffData = data;
    }

    /**
     * Only valid once setPage has created the decoder. Before that, pages is null.
     */
    public int getPageCount()
    {
        return pages.length;
    }

    public void setPage(int pageNum)
    {
        // Switching to another page makes the next paint rebuild the scaled image.
        if(pageNum != pageIndex)
        {
            autoScale = true;
        }
        pageIndex = pageNum;
        // decode this tiff
        if(decoder == null)
        {
            try
            {
                decoder = ImageCodec.createImageDecoder("tiff",
                        new ByteArraySeekableStream(tiffData), null);
                pages = new RenderedImage[decoder.getNumPages()];
            }
            catch (Exception ex)
            {
                logger.error("Decoding tiff",ex);
                throw new IllegalArgumentException(ex.getMessage(), ex);
            }
        }
        try
        {
            // Pages are decoded lazily, each at most once.
            if (pages[pageNum] == null)
            {
                page = decoder.decodeAsRenderedImage(pageNum);
                pages[pageNum] = page;
            }
            else
            {
                page = pages[pageNum];
            }
            repaint();
        }
        catch (IOException ex)
        {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
        repaint();
    }

    @Override
    public void setSize(int width, int height)
    {
        // The parent must already be set. It is laid out and repainted so an enclosing scroll pane
        // sees the new size.
        super.setSize(width, height);
        Component parent = getParent();
        parent.doLayout();
        parent.repaint();
    }

    public void setZoom(float zoom)
    {
        this.zoom = zoom;
        invalidate();
        // force the scroll pane to recognize the size change
        repaint();
        getParent().validate();
    }

    public void zoomToFitWidth() {
        // Scales the current zoom by the ratio of viewport to image width: a parent 800 wide and
        // an image 1000 wide at zoom 1 give 0.8. Differences under 0.03 are ignored. The result is
        // lowered by 0.01, so a repeated call differs by about 0.01 and returns early.
        float zoomFactor = getParent().getSize().width * zoom / getPreferredSize().width;
        float diff = zoomFactor - zoom;
        if(diff < 0.0f)
        {
            diff = -diff;
        }
        if(diff < 0.03f)
        {
            return;
        }
        zoom = zoomFactor - 0.01f;
        invalidate();
        // force the scroll pane to recognize the size change
        repaint();
        getParent().validate();
    }

    public void zoomToFitHeight() {
        // Same as zoomToFitWidth, using heights.
        float zoomFactor = getParent().getSize().height * zoom / getPreferredSize().height;
        float diff = zoomFactor - zoom;
        if(diff < 0.0f)
        {
            diff = -diff;
        }
        if(diff < 0.03f)
        {
            return;
        }
        zoom = zoomFactor - 0.01f;
        invalidate();
        // force the scroll pane to recognize the size change
        repaint();
        getParent().validate();
    }

    public float getZoom() {
        return zoom;
    }

    public boolean isDoubleBuffered() {
        return true;
    }

    /**
     * Before any page is shown the size is fixed at 400x600. After that it is page pixels times
     * zoom times baseScale, truncated.
     */
    public Dimension getPreferredSize() {
        if (page == null)
            return new Dimension(400, 600);
        else {
            return new Dimension((int)(page.getWidth() * getZoom() * baseScale),
                                 (int)(page.getHeight() * getZoom() * baseScale));
        }
    }
    /**
     * Applies fit-to-height, which may change the zoom, and returns the resulting zoom.
     */
    public float fitHeightZoom()
    {
        zoomToFitHeight();
        return getZoom();
    }
    public float fitWidthZoom()
    {
        zoomToFitWidth();
        return getZoom();
    }
    public void setZoomFactor(float zoomFactor)
    {
        setZoom(zoomFactor);
    }
    @Override
    public void paint(Graphics g) {
        // keep zoom between 0.25x and 3x
        if(getZoom()>3.0f)
        {
            // Clamping goes through setZoom, so an out-of-range zoom revalidates the parent and
            // causes another paint.
            setZoom(3.0f);
        }
        if(getZoom()<0.25f)
        {
            setZoom(0.25f);
        }

        super.paint(g);
        Graphics2D g2 = (Graphics2D)g;

        // center image if area is larger than image
        Dimension size = getSize();
        Dimension imageSize = getPreferredSize();
        offsetX = 0;
        if(imageSize.width < size.width)
        {
            // A 300-wide image in a 500-wide view gets offsetX 100.
            offsetX = (size.width - imageSize.width)/2;
        }
        offsetY = 0;
        if(imageSize.height < size.height)
        {
            offsetY = (size.height - imageSize.height)/2;
        }
        g2.translate(offsetX, offsetY);
                
        // Draw border around document
        g2.drawRect(-1, -1, imageSize.width + 1, imageSize.height + 1);

        // if we've change zoom, we need to re-render the page.
        if (lastZoom != getZoom() ||
                scaledImage == null ||
                autoScale) {
            // autoScale is consumed here. The scaled image is rebuilt only on first paint, a zoom
            // change or a page change.
            autoScale = false;

            if (this.page != null) {
                // create a new scaled gray image of the page
                ParameterBlock pb = new ParameterBlock();
                pb.addSource(page);
                pb.add(getZoom()*baseScale);
                pb.add(getZoom()*baseScale);
                // SubsampleBinaryToGray needs a bilevel source and scale factors in (0,1]. The
                // 0.25 to 3 zoom clamp keeps the factors between 0.06 and 0.72.
                scaledImage = JAI.create("subsamplebinarytogray", pb, null);
            }
        }
        if (scaledImage != null)
        {
            g2.drawRenderedImage(scaledImage,identityTransform);
        }
        g2.setColor(Color.black);
        lastZoom = getZoom();
        g2.dispose();
    }
}
