/*
 * Prints the pages of a multi-page TIFF through java.awt.print, acting both as the Pageable that
 * gives the PrinterJob its page count and format and as the Printable that draws each page.
 * printTiff builds a PageFormat from TiffPrintSettings and prints the shared static instance
 * straight away, with no dialog. open builds a fresh printer with the default page, no margins and
 * an orientation taken from the first page, then shows the print dialog; the caller then calls
 * print(). Pages are decoded on demand in drawPage and held in a weak-reference cache sized by
 * initPages, so a collected page is simply read again.
 */
package com.zalrorel.viperclients.common;

import com.sun.media.jai.codec.ByteArraySeekableStream;
import com.zalrorel.viperclients.common.tiff.TiffPageSource;
import com.zalrorel.viperclients.common.tiff.TiffDecoder;
import com.zalrorel.viperclients.common.util.ArrayHelper;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Locale;

import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TiffPagePrinter
implements Pageable, Printable {

    /**
     * Each printer owns its own job; printTiff reuses the static instance's job on every call.
     */
    private final PrinterJob printerJob = PrinterJob.getPrinterJob();
	private TiffPageSource reader;
    private PageFormat pageFormat;
    /**
     * One slot per TIFF page, with its length as the page count; weak references let decoded
     * images be reclaimed between print passes.
     */
    private WeakReference<RenderedImage>[] pageCache;

	/**
	 * printTiff overwrites this instance's format, reader and cache on each call, so they always
	 * reflect the most recent call.
	 */
	static TiffPagePrinter instance = new TiffPagePrinter() ;
    private static Logger logger = LoggerFactory.getLogger(TiffPagePrinter.class);


    private TiffPagePrinter() {}
	
    //===============================================================
    //   Pageable methods
    //===============================================================

    /**
	 * Always returns <code>this</code>
	 * @see java.awt.print.Pageable#getPrintable(int)
	 */
	public Printable getPrintable(int pageIndex) {
	    return this;
	}

	/**
	 * @see java.awt.print.Pageable#getPageFormat(int)
	 */
	public PageFormat getPageFormat(int pageIndex) {
	    // Every page index gets the same format, which printTiff or open sets.
	    return pageFormat;
	}

	/**
	 * @see java.awt.print.Pageable#getNumberOfPages()
	 */
	public int getNumberOfPages() {
	    // initPages must run before the job asks for the count, or pageCache is still null.
	    return pageCache.length;
	}

	//===============================================================
    //   Printable methods
    //===============================================================
    
    /**
     * Prints the requested page, scaled to fit the imageable area
     */
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) {
		// The job stops at the first index that returns NO_SUCH_PAGE, so any index outside the
		// cache ends printing.
		if (pageIndex >= 0 && pageIndex < pageCache.length) {
		    drawPage(graphics, pageFormat, pageIndex);
		} else return NO_SUCH_PAGE;
		
		return PAGE_EXISTS;
    }

    /** Paint page iPage of this Pageable onto g. */
    public void drawPage(Graphics g, PageFormat format, int iPage) {
        Graphics2D g2 = (Graphics2D) g;
        // A slot may be null or its image may already have been collected; in either case the page
        // is decoded again below.
        RenderedImage page = pageCache[iPage] == null? null : pageCache[iPage].get();
        
        if (page == null)
            try {
		        page = reader.readPage(iPage);
		        pageCache[iPage] = new WeakReference<RenderedImage>(page);
            } catch (Exception e) {
                // A page that fails to decode is logged and left blank, but print still reports it
                // as existing.
                logger.error("Reading page {}", iPage, e);
                return;
            }
		
		// Translating before scaling keeps the margin offset in unscaled points, so the scaled
		// image starts at the corner of the imageable area.
		g2.translate(format.getImageableX(), format.getImageableY());
        // The smaller ratio fits the whole image and keeps its aspect: a 468x648 point area and a
        // 2480x3508 pixel page give 0.1887 and 0.1847, so 0.1847 wins and the height fills
        // exactly.
        double scale = Math.min(
                format.getImageableWidth() / page.getWidth(),
                format.getImageableHeight() / page.getHeight()
        );

        g2.scale(scale, scale);
        g2.drawRenderedImage(page, identityTransform);
        g2.dispose();
    }


    public static void printTiff(
            byte[] bytes, TiffPrintSettings settings
    ) throws IOException, PrinterException {
        PageFormat pageFormat = new PageFormat();
        Paper paper = new Paper();
        MediaSizeName formatName = MediaSizeName.ISO_A4;
        MediaSize mediaSize;
        try {
            // paperFormat must name a public static field of MediaSizeName, such as ISO_A4; the
            // argument to get is ignored for a static field, and any failure logs and falls back
            // to A4.
            Field paperField = MediaSizeName.class.getField(settings.paperFormat);
            mediaSize = MediaSize.getMediaSizeForName((MediaSizeName) paperField.get(formatName));
        } catch (Exception e) {
            logger.error("Setting page to {}", settings.paperFormat, e);
            mediaSize = MediaSize.getMediaSizeForName(formatName);
        }
        float size[] = mediaSize.getSize(MediaSize.INCH);
        
        // MediaSize is in inches and Paper uses 1/72-inch points, so A4 at 8.27 x 11.69 inches
        // becomes about 595 x 842 points.
        paper.setSize(
            size[0] * 72, // width in points
            size[1] * 72 // height in points
        );
        // Margins are taken in points here; 36-point side margins on a 595-point sheet leave an
        // imageable width of 523.
        paper.setImageableArea(
            settings.leftMargin, // x
            settings.topMargin,  // y
            paper.getWidth()  - settings.leftMargin - settings.rightMargin, // width
            paper.getHeight() - settings.topMargin - settings.bottomMargin // height
        );

		pageFormat.setPaper(paper);

		try {
		    // The name is upper-cased with the English locale so that, for example, "landscape"
		    // matches the LANDSCAPE constant whatever the default locale is; any failure falls
		    // back to portrait.
		    Field orientation = PageFormat.class.getField(settings.orientation.toUpperCase(Locale.ENGLISH));
		    pageFormat.setOrientation(orientation.getInt(null));
		} catch (Exception e) {
		    logger.error("Setting page orientation to {}", settings.orientation, e);
			pageFormat.setOrientation(PageFormat.PORTRAIT);
		}

        pageFormat.setPaper(paper);

        instance.pageFormat = pageFormat;
		instance.reader = new TiffDecoder(new ByteArraySeekableStream(bytes));
        // The cache is sized after the reader is replaced, so it matches this document's page
        // count.
        instance.initPages(instance.reader.getPageCount());
        // The printer is the one held by the settings' own PrinterJob.
        instance.printerJob.setPrintService(settings.printerJob.getPrintService());
        instance.printerJob.setPageable(instance);
        instance.printerJob.setJobName("Acme client application tiff print");
        instance.printerJob.setPrintable(instance, pageFormat);
        instance.printerJob.setCopies(settings.getCopiesNo());
        instance.printerJob.print();
    }

    /**
     * Uses the default page with no margins and takes the orientation from the first page. Returns
     * null if the user cancels the dialog; otherwise the caller prints with print().
     */
    public static TiffPagePrinter open(TiffPageSource reader) {
        // A separate instance, so dialog-driven jobs share no state with printTiff.
        TiffPagePrinter p = new TiffPagePrinter();


        p.reader = reader;
        p.pageFormat = p.printerJob.defaultPage();
        Paper paper = p.pageFormat.getPaper();
        // The imageable area is the whole sheet, so pages are scaled to the full paper size.
        paper.setImageableArea(
            0, 0, paper.getWidth(), paper.getHeight() // x, y, width, height
        );
        // getPaper returns a copy, so the change only takes effect once it is set back.
        p.pageFormat.setPaper(paper);
        
        // The first page is decoded here only to measure it and is not cached, so drawPage decodes
        // it again.
        p.pageFormat.setOrientation(getOrientation(p.reader));
		p.initPages(p.reader.getPageCount());
        p.printerJob.setPrintable(p, p.pageFormat);
        p.printerJob.setPageable(p);
        p.printerJob.setJobName("Acme client application tiff print");
        // printDialog returns false when the user cancels.
        return p.printerJob.printDialog()? p : null ;
    }

    public void print() throws PrinterException {
        printerJob.print();
    }

    // Clear page cache
	@SuppressWarnings({"unchecked"})
	private void initPages(int numPages) {
        // One slot per page; a zero-page document gives an empty array, so page 0 already reports
        // NO_SUCH_PAGE.
        pageCache = (WeakReference<RenderedImage>[]) ArrayHelper.prepare(
            new WeakReference[numPages]
        );
    }

    /**
     * Determines the orientation from the first page of the given
     * TiffPageSource; portrait if that page cannot be read
     */
    private static int getOrientation(TiffPageSource reader) {
        try {
            RenderedImage page = reader.readPage(0);
            // A strictly wider page is printed landscape, and a square page portrait; only an
            // IOException is caught, so any other exception from readPage propagates.
            return page.getWidth() > page.getHeight()?
                PageFormat.LANDSCAPE : PageFormat.PORTRAIT;
        } catch (IOException e) {
            return PageFormat.PORTRAIT;
        }
    }    
    
    /**
     * Passed to drawRenderedImage so the only transform applied is the translate and scale already
     * set on the graphics.
     */
    final private static AffineTransform identityTransform = new AffineTransform();
}
