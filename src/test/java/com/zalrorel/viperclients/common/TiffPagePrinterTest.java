/*
 * Prints a three-page TIFF through TiffPagePrinter on the PostScript printer from TiffFiles.
 * Settings are loaded from tiff_printing_ properties that name that printer, and the output must
 * show the paper size, two copies and one page for each TIFF page.
 */
package com.zalrorel.viperclients.common;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.util.Properties;

import javax.print.StreamPrintService;

import org.junit.jupiter.api.Test;

class TiffPagePrinterTest {

    @Test
    void printsEveryPageOnThePrinterTheSettingsName() throws Exception {
        ByteArrayOutputStream postScript = new ByteArrayOutputStream();
        StreamPrintService printer = TiffFiles.registerPrinter(postScript);
        Properties props = new Properties();
        props.setProperty("tiff_printing_printTiffs", "true");
        // The printer is named by what its service reports, and the settings must resolve that
        // name to the very instance registered, as assertSame checks.
        props.setProperty("tiff_printing_printerName", printer.getName());
        props.setProperty("tiff_printing_copiesNo", "2");
        props.setProperty("tiff_printing_paperFormat", "ISO_A5");
        props.setProperty("tiff_printing_orientation", "landscape");
        props.setProperty("tiff_printing_leftMargin", "36");
        TiffPrintSettings settings = new TiffPrintSettings();
        settings.load(props);
        assertTrue(settings.isPrintTiffs());
        assertSame(printer, settings.getPrintService());

        // Two portrait 170x220 pages and one landscape 220x170 page, each with a different black
        // mark.
        TiffPagePrinter.printTiff(TiffFiles.write(TiffFiles.page(170, 220, 0, 0, 170, 20),
                TiffFiles.page(170, 220, 0, 0, 20, 220), TiffFiles.page(220, 170, 0, 0, 10, 10)), settings);

        String out = postScript.toString("ISO-8859-1");
        assertTrue(out.contains("/PageSize [419.52"), "A5 paper");
        assertTrue(out.contains("/NumCopies 2"));
        // Splitting on the page marker gives one more piece than there are markers. Three markers
        // are expected, not six, because the two copies are asked for through /NumCopies.
        assertEquals(3, out.split("%%Page: ").length - 1);
    }
}
