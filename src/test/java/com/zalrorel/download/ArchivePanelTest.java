/*
 * Runs one download cycle for the whole class, then drives the Archive tab through SwingDriver
 * helpers. runCycle puts three packages in the gateway inbox, sets the hook, viewer and printing
 * settings, starts the program, and records the printer output and the activity text. The tests
 * share the archive folder, the panel and the print stream, so later tests see what earlier ones
 * left, such as extra archives from reprocessing. awaitTrue polls a condition every 100 ms, up to
 * 300 times.
 */
package com.zalrorel.download;

import static com.zalrorel.download.SwingDriver.answer;
import static com.zalrorel.download.SwingDriver.await;
import static com.zalrorel.download.SwingDriver.awaitMessage;
import static com.zalrorel.download.SwingDriver.click;
import static com.zalrorel.download.SwingDriver.find;
import static com.zalrorel.download.SwingDriver.onEdt;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.print.StreamPrintService;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.ListModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zalrorel.viperclients.common.TiffFiles;

import stub.gateway.GatewayServer;

/**
 * The Archive tab on the packages one cycle left in the zip-files folder: the program started
 * from Manager.main on an installed input folder, the cycle fetched from the gateway stand-in and
 * printed the TIFFs on a registered PostScript print service.
 */
class ArchivePanelTest {
    @TempDir
    static Path dir;
    static TestInstallation installation;
    static GatewayServer gateway;
    /**
     * Collects all the PostScript the registered print service receives, from the cycle and from
     * any later reprocessing.
     */
    static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * Snapshot taken right after the cycle, before reprocessing adds pages.
     */
    static String printedByCycle;
    static String activityByCycle;
    static DownloadPanel panel;
    static byte[] tiff;

    @BeforeAll
    static void runCycle() throws Exception {
        StreamPrintService printer = TiffFiles.registerPrinter(printed);
        File inbox = Files.createDirectories(dir.resolve("gateway/100_200")).toFile();
        // Port 0 lets the system pick the port; getUrl later gives the installation the address.
        gateway = new GatewayServer(dir.resolve("gateway").toFile(), 0);
        gateway.start();
        installation = new TestInstallation(Files.createDirectories(dir.resolve("input")), gateway.getUrl());
        Files.write(new File(inbox, "receiver.cer").toPath(), installation.ownCertificate.getEncoded());
        // The hook appends its first argument to hook.log, one line per call, which the reprocess
        // test counts.
        installation.settings.setProperty("hookScript", installation.script("hook.sh", "echo \"$1\" >> " + dir.resolve("hook.log")));
        // The viewer writes the path it was given and then that file's content into "viewed".
        installation.settings.setProperty("appXml", installation.script("viewer.sh", "{ echo \"$1\"; cat \"$1\"; } > " + dir.resolve("viewed")));
        // Print TIFFs twice each on A5 landscape with a 36-point left margin, on the registered
        // stream printer.
        installation.settings.setProperty("tiff_printing_printTiffs", "true");
        installation.settings.setProperty("tiff_printing_printerName", printer.getName());
        installation.settings.setProperty("tiff_printing_copiesNo", "2");
        installation.settings.setProperty("tiff_printing_paperFormat", "ISO_A5");
        installation.settings.setProperty("tiff_printing_orientation", "LANDSCAPE");
        installation.settings.setProperty("tiff_printing_leftMargin", "36");
        // Saved before start, so the program reads these settings.
        installation.saveSettings();

        tiff = TiffFiles.write(TiffFiles.page(170, 220, 0, 0, 170, 20), TiffFiles.page(170, 220, 0, 0, 20, 220));
        // 1 | 16 is 17, both flags in one AllowedList; SenderID and SenderName feed the labels the
        // manifest test checks.
        TestPackage tiffs = new TestPackage("AllowedList", String.valueOf(1 | 16), "InvoicesCount", "1",
                "OutputFile.0", "invoice.xml", "Tiff.0.0", "invoice.tif", "SenderName", "Sender", "SenderID", "42")
                .encryptFor(installation.ownCertificate);
        tiffs.plainFiles.put("invoice.xml", "<invoice/>".getBytes());
        tiffs.plainFiles.put("invoice.tif", tiff);
        tiffs.writeTo(new File(inbox, "P1.zip"));
        TestPackage original = new TestPackage("AllowedList", "2", "InvoicesCount", "1", "OriginalTiff.0", "o.tif",
                "ResultName", "o");
        original.plainFiles.put("o.tif", TiffFiles.write(TiffFiles.page(220, 170, 0, 0, 10, 10)));
        original.writeTo(new File(inbox, "P2.zip"));
        // P3 declares a TIFF whose bytes are plain text, so both printing and preview reach the
        // decoder error.
        TestPackage notTiff = new TestPackage("AllowedList", "16", "InvoicesCount", "1", "Tiff.0.0", "bad.tif",
                "ResultName", "bad");
        notTiff.plainFiles.put("bad.tif", "this is not a TIFF image".getBytes());
        notTiff.writeTo(new File(inbox, "P3.zip"));

        installation.start(dir);
        // Calling runDownloadCycle directly means the cycle has finished before its output is
        // read.
        assertTrue(Manager.getInstance().runDownloadCycle());
        printedByCycle = printed.toString("ISO-8859-1");
        // onEdt runs the read on the Swing event thread and returns its value.
        activityByCycle = onEdt(() -> Manager.mainFrame.activityText.getText());
        panel = Manager.mainFrame.archivePanel;
        onEdt(() -> {
            // The Archive tab is brought to the front before the tests act on it.
            Manager.mainFrame.tabbedPane.setSelectedComponent(panel);
            return null;
        });
    }

    @AfterAll
    static void stopGateway() {
        gateway.stop();
    }

    /**
     * Flag 16 prints Tiff.0.0 (two portrait pages), flag 2 alone OriginalTiff.0 (one landscape
     * page), as the Printing settings say: landscape turns each page, the left margin of 36 points
     * puts it at x = 150 of 300 dpi. P3's bad.tif is no TIFF: it prints nothing and the decoder
     * error is logged.
     */
    @Test
    void cyclePrintsThePackagesTiffsOnTheChosenPrinter() {
        // Three pages: two from P1's invoice.tif and one from P2's o.tif; P3 adds none.
        assertEquals(3, count(printedByCycle, "%%Page: "));
        assertTrue(printedByCycle.contains("/NumCopies 2"));
        assertTrue(printedByCycle.contains("/PageSize [419.52"), "A5 paper");
        // Landscape turns each image, so the two 170 x 220 pages appear as 220 170 and o.tif's 220
        // x 170 page as 170 220.
        assertEquals(2, count(printedByCycle, "220 170 8["));
        assertEquals(1, count(printedByCycle, "170 220 8["));
        // The first number on each of the first three lines of the form "x y M" has to be 150.0.
        Matcher clip = Pattern.compile("\n(\\S+) \\S+ M\n").matcher(printedByCycle);
        for (int i = 0; i < 3; i++) {
            assertTrue(clip.find());
            assertEquals("150.0", clip.group(1));
        }
        // The localized message text followed by the file name has to appear in the activity text
        // captured after the cycle.
        assertTrue(activityByCycle.contains(SwingDriver.MESSAGES.getString("Tiff_decoder_error_") + "bad.tif"),
                activityByCycle);
    }

    @Test
    void selectingAPackageShowsItsManifestFilesAndReport() throws Exception {
        // Archived zips are named with a prefix, then _ and the package name.
        List<String> archived = names(archives());
        assertTrue(archived.stream().anyMatch(n -> n.endsWith("_P1.zip"))
                && archived.stream().anyMatch(n -> n.endsWith("_P2.zip")), archived.toString());
        select("P1", null);
        List<String> labels = onEdt(() -> {
            List<String> texts = new ArrayList<>();
            find(panel, JLabel.class).forEach(l -> texts.add(l.getText()));
            return texts;
        });
        // The manifest's SenderID and SenderName appear among the label texts, together with a
        // "true".
        assertTrue(labels.containsAll(List.of("42", "Sender", "true")), labels.toString());
        // The file list starts with a Manifest entry, then the package's files.
        assertEquals("[Manifest, invoice.xml, invoice.tif]", onEdt(() -> names(list(1).getModel())).toString());
        // The first text area holds the package's report.
        String report = onEdt(() -> find(panel, JTextArea.class).get(0).getText());
        assertTrue(report.contains("Package name: P1") && report.contains("Downloaded from: GW1("), report);
    }

    @Test
    void refreshRereadsTheFolderAndDeleteRemovesZipAndReportAfterConfirmation() throws Exception {
        // The name ends in _COPY.zip, so select("COPY", ...) can find it.
        File zip = new File(installation.file("archivePath"), "1_COPY.zip");
        File report = new File(installation.file("archivePath"), "1_COPY.txt");
        File[] p2 = installation.file("archivePath").listFiles((d, n) -> n.endsWith("_P2.zip"));
        // A copy of P2's archive under the new name, with a report beside it.
        Files.copy(p2[0].toPath(), zip.toPath());
        Files.writeString(report.toPath(), "copy");
        int before = archives().getSize();
        // The files were added without the panel knowing, so the list only grows by one after
        // Refresh.
        click(panel, "_Refresh");
        awaitListSize(before + 1);
        select("COPY", null);
        click(panel, "_Delete");
        // Answering No has to leave both the zip and its report in place.
        answer(awaitMessage("_Delete_archive_entry"), JOptionPane.NO_OPTION);
        assertTrue(zip.exists() && report.exists());
        click(panel, "_Delete");
        answer(awaitMessage("_Delete_archive_entry"), JOptionPane.YES_OPTION);
        // Yes removes the entry from the list and deletes both files.
        awaitListSize(before);
        assertFalse(zip.exists() || report.exists());
    }

    @Test
    void exportSavesTheSelectedFileWhereTheUserChooses() throws Exception {
        select("P1", "invoice.tif");
        click(panel, "_Export");
        // The chooser sits inside a JDialog, found by looking for a dialog that contains a
        // JFileChooser.
        JFileChooser chooser = find(await(JDialog.class, d -> !find(d, JFileChooser.class).isEmpty()),
                JFileChooser.class).get(0);
        File target = dir.resolve("exported.tif").toFile();
        onEdt(() -> {
            chooser.setSelectedFile(target);
            // approveSelection acts as the user's confirmation of the chosen file.
            chooser.approveSelection();
            return null;
        });
        awaitTrue(target::isFile);
        // The exported file has to be byte for byte the TIFF put into the package.
        assertArrayEquals(tiff, Files.readAllBytes(target.toPath()));
    }

    /**
     * A TIFF opens in the built-in viewer when no TIFF viewer is set, a .tif file that is no TIFF
     * gives the invalid TIFF message; an XML file runs appXml on a copy.
     */
    @Test
    void previewShowsTiffPagesOrRunsTheViewerApplication() throws Exception {
        select("P1", "invoice.tif");
        click(panel, "_Preview");
        PagePreviewDialog preview = await(PagePreviewDialog.class, d -> true);
        JLabel page = find(preview, JLabel.class).get(0);
        // The label reads current page / page count: 1 of invoice.tif's 2 pages.
        assertEquals("1 / 2", onEdt(page::getText));
        click(preview, "_Next");
        // Polled rather than read once, as the label may change only after the click returns.
        awaitTrue(() -> "2 / 2".equals(onEdt(page::getText)));
        click(preview, "_Close");
        awaitTrue(() -> !preview.isShowing());

        select("P3", "bad.tif");
        click(panel, "_Preview");
        JDialog invalid = awaitMessage("_Invalid_TIFF_file_");
        // The string form of the message must not contain "null".
        assertFalse(String.valueOf(SwingDriver.pane(invalid).getMessage()).contains("null"), "the decoder's reason");
        answer(invalid, JOptionPane.OK_OPTION);
        // After the message is dismissed, an empty preview dialog still opens and has to be
        // closed.
        PagePreviewDialog empty = await(PagePreviewDialog.class, d -> true);
        click(empty, "_Close");
        awaitTrue(() -> !empty.isShowing());

        select("P1", "invoice.xml");
        click(panel, "_Preview");
        Path viewed = dir.resolve("viewed");
        awaitTrue(() -> Files.exists(viewed) && Files.readString(viewed).contains("<invoice/>"));
        // The viewer was given a path under the system temp folder, that is, a copy rather than
        // the archived file.
        assertTrue(Files.readString(viewed).startsWith(new File(System.getProperty("java.io.tmpdir")).getPath()),
                Files.readString(viewed));
    }

    @Test
    void reprocessRunsThePackageAgainAndAsksBeforePrinting() throws Exception {
        // Baselines are taken first, because the cycle and earlier tests have already printed and
        // called the hook.
        int pages = count(printed.toString("ISO-8859-1"), "%%Page: ");
        long hooked = Files.readAllLines(dir.resolve("hook.log")).size();
        select("P1", null);
        click(panel, "_Reprocess");
        JDialog confirmation = awaitMessage("Print_tiffs_confirmation");
        // While the confirmation is open, the Reprocess button stays disabled.
        assertFalse(onEdt(panel.reprocessButton::isEnabled), "no second run while one is going");
        answer(confirmation, JOptionPane.YES_OPTION);
        // Reprocessing adds a second P1 archive next to the first.
        awaitTrue(() -> names(archives()).stream().filter(n -> n.endsWith("_P1.zip")).count() == 2);
        awaitTrue(() -> onEdt(panel.reprocessButton::isEnabled));
        // Two more pages: invoice.tif is printed again. NumCopies sets copies, not extra pages.
        assertEquals(pages + 2, count(printed.toString("ISO-8859-1"), "%%Page: "));
        File[] reports = installation.file("archivePath").listFiles((d, n) -> n.endsWith("_P1.txt"));
        assertEquals(2, reports.length);
        // The newer of the two P1 reports belongs to the reprocess run.
        String report = Files.readString((reports[0].lastModified() > reports[1].lastModified() ? reports[0]
                : reports[1]).toPath());
        assertTrue(report.contains("Downloaded from: GW1(local reprocessing)")
                && report.contains("Files exported successfully."), report);
        // The hook ran again, so hook.log has grown.
        assertTrue(Files.readAllLines(dir.resolve("hook.log")).size() > hooked);
    }

    private static int count(String text, String part) {
        // A limit of -1 keeps trailing empty parts, so "a%%Page: b%%Page: " splits into 3 parts
        // and counts 2.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @SuppressWarnings("unchecked")
    private static <T> JList<T> list(int index) {
        // Index 0 is the archive list and index 1 the file list, in the order find returns them.
        return find(panel, JList.class).get(index);
    }

    private static ListModel<DownloadEntry> archives() throws Exception {
        return onEdt(() -> ArchivePanelTest.<DownloadEntry>list(0).getModel());
    }

    private static List<String> names(ListModel<?> model) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < model.getSize(); i++) {
            Object item = model.getElementAt(i);
            // Archive entries are named by their source file; other items use toString.
            names.add(item instanceof DownloadEntry ? ((DownloadEntry) item).source.getName() : item.toString());
        }
        return names;
    }

    /** Selects the earliest archived package of that name and then, if given, one of its files. */
    private static void select(String packageName, String file) throws Exception {
        onEdt(() -> {
            JList<DownloadEntry> archives = list(0);
            // sorted().findFirst() picks the lowest name, which is the earliest archive, and get()
            // fails if no name matches. indexOf then maps that name back to its row.
            archives.setSelectedIndex(names(archives.getModel()).indexOf(names(archives.getModel()).stream()
                    .filter(n -> n.endsWith("_" + packageName + ".zip")).sorted().findFirst().get()));
            if (file != null) {
                // The file list is read after the archive selection has filled it.
                list(1).setSelectedIndex(names(list(1).getModel()).indexOf(file));
            }
            return null;
        });
    }

    private static void awaitListSize(int size) throws Exception {
        awaitTrue(() -> archives().getSize() == size);
    }

    private static void awaitTrue(Callable<Boolean> condition) throws Exception {
        // Up to 300 tries 100 ms apart, about 30 seconds. The final assertTrue checks once more,
        // so a timeout fails the test.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }
}
