/*
 * Builds the input and output for the TIFF printing tests. page draws a black rectangle on a white
 * one-bit image, and write packs such pages, in order, into one multi-page TIFF in memory.
 * registerPrinter installs a print service that renders jobs as PostScript into a stream the test
 * can inspect. write needs an ImageIO TIFF writer that supports CCITT T.6 compression.
 */
package com.zalrorel.viperclients.common;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.AttributeSet;

/** Multi-page bilevel TIFFs, fax compressed, as the tests' input, and a printer writing PostScript. */
public final class TiffFiles {

    private TiffFiles() {}

    /** A white bilevel page with the given part black. */
    public static BufferedImage page(int width, int height, int blackX, int blackY, int blackWidth, int blackHeight) {
        // One bit per pixel is needed for the CCITT T.6 compression in write, as that scheme only
        // encodes bilevel images.
        BufferedImage page = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g = page.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        // Parts of the rectangle outside the page are clipped; for example, (0, 0, 170, 20) on a
        // 170x220 page blackens the top 20 rows.
        g.fillRect(blackX, blackY, blackWidth, blackHeight);
        g.dispose();
        return page;
    }

    /**
     * Writes the pages, in the order given, into one TIFF held in memory and returns its bytes.
     * next() throws NoSuchElementException when no TIFF writer is installed.
     */
    public static byte[] write(BufferedImage... pages) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            ImageWriteParam param = writer.getDefaultWriteParam();
            // Explicit mode must be set first, otherwise setCompressionType throws
            // IllegalStateException.
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionType("CCITT T.6");
            // A write sequence, rather than a single write, is what lets one file hold several
            // images; null stream metadata takes the writer's defaults.
            writer.prepareWriteSequence(null);
            for (BufferedImage page : pages) {
                // Every page is written with the same param, so all pages are T.6 compressed,
                // without per-image metadata or thumbnails.
                writer.writeToSequence(new IIOImage(page, null, null), param);
            }
            writer.endWriteSequence();
        }
        writer.dispose();
        // Read only after try-with-resources has closed the image stream, which flushes its
        // buffered bytes into out.
        return out.toByteArray();
    }

    /** Registers a print service, the only one found, that writes its jobs to out as PostScript. */
    public static StreamPrintService registerPrinter(OutputStream out) {
        // Takes the first factory that can render Pageable jobs as PostScript; the [0] throws
        // ArrayIndexOutOfBoundsException when the platform offers none.
        StreamPrintService printer = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
                DocFlavor.SERVICE_FORMATTED.PAGEABLE, "application/postscript")[0].getPrintService(out);
        // The provider answers every lookup with this printer, whatever flavor or attributes are
        // asked for, and offers no default and no multi-doc services. The registration is
        // JVM-wide, so it stays in place for later tests.
        PrintServiceLookup.registerServiceProvider(new PrintServiceLookup() {
            public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
                return new PrintService[] { printer };
            }
            public PrintService[] getPrintServices() {
                return new PrintService[] { printer };
            }
            public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
                return new MultiDocPrintService[0];
            }
            public PrintService getDefaultPrintService() {
                return null;
            }
        });
        return printer;
    }
}
