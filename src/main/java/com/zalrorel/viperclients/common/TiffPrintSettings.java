/*
 * Holds the TIFF-printing options: an on/off flag, a copy count, and the chosen printer, kept as
 * the print service of its own PrinterJob. load and save persist them in Properties under keys
 * prefixed "tiff_printing_" and hand the remaining page setup to PageSetup.
 */
package com.zalrorel.viperclients.common;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Properties;

import javax.print.PrintService;

public class TiffPrintSettings extends PageSetup {
    
	/**
	 * The chosen printer lives only as this job's print service; TiffPagePrinter.printTiff reads
	 * it from here.
	 */
	PrinterJob printerJob = PrinterJob.getPrinterJob();
    boolean printTiffs;
    int copiesNo = 1;
    
    public TiffPrintSettings() {
        keyPrefix = "tiff_printing_";
    }
    
    /** Getter for property printTiffs.
     * @return Value of property printTiffs.
     */
    public boolean isPrintTiffs() {
        return printTiffs;
    }
    
    /** Setter for property printTiffs.
     * @param printTiffs New value of property printTiffs.
     */
    public void setPrintTiffs(boolean printTiffs) {
        this.printTiffs = printTiffs;
    }
    
    public PrintService getPrintService() {
    	return printerJob.getPrintService();
    }
    
    public void setPrintService(PrintService service) throws PrinterException {
		printerJob.setPrintService(service);
    }
    
    public int getCopiesNo() {
        return copiesNo;
    }
    
    public void setCopiesNo(int copiesNo) {
        this.copiesNo = copiesNo;
    }
    
    @Override
    public void load(Properties props) {
        // The flag, copy count and printer are read only when at least one print service exists;
        // otherwise they keep their defaults, though super.load still runs.
        PrintService services[] = PrinterJob.lookupPrintServices();    
        if (services.length > 0) {
            try {
                printTiffs = Boolean.parseBoolean(props.getProperty(
                        keyPrefix + "printTiffs",
                        String.valueOf(false)
                ));
            } catch (Exception e) { }
            try {
                // A missing key gives 1, while an unparsable value leaves copiesNo unchanged.
                copiesNo = Integer.parseInt(props.getProperty(
                        keyPrefix + "copiesNo", "1"
                ));
            } catch (Exception e) { }
            String printerName = props.getProperty(keyPrefix + "printerName");
            if (printerName != null) {
                for (PrintService s : services) {
                    // Names must match exactly; an unknown or rejected printer leaves the job's
                    // current service in place.
                    if (s.getName().equals(printerName) ) {
						try {
							printerJob.setPrintService(s);
						} catch (Exception e) {// keep the current printer
						}
						break;
                    }
                }
            }
        }
        super.load(props);
    }
    
    @Override
    public void save(Properties props) {
        props.setProperty(
            keyPrefix + "printTiffs", String.valueOf(printTiffs)
        );
        // When printing is off only the flag is written, so copies, printer and page-setup keys
        // already in props keep their earlier values.
        if (printTiffs) {
            props.setProperty(
                keyPrefix + "copiesNo", String.valueOf(copiesNo)
            );
            if (printerJob.getPrintService() != null) {
                props.setProperty(
                    keyPrefix + "printerName", printerJob.getPrintService().getName()
                );
            }
            super.save(props);
        }
    }

}
