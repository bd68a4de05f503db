/*
 * A Swing form that adds TIFF-printing controls (an enable checkbox, a printer list and a copies
 * spinner) around the page-setup controls inherited from PageSetupPanel. The chosen printer is
 * held in the inherited printerJob, and changing it rebuilds the paper-size and orientation
 * choices for that printer. applySettings fills the controls from a TiffPrintSettings and
 * getSettings builds a new one from them; both use the components created by buildPanel, so
 * buildPanel must run first. When no printer is listed, all the controls are disabled.
 */
package com.zalrorel.viperclients.common;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PrinterJob;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.print.PrintService;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class TiffPrintSettingsPanel extends PageSetupPanel {
    
    private JCheckBox tiffCheckBox;
    private JComboBox<PrintService> printerCombo;
    private JSpinner copiesSpinner;
    
    public TiffPrintSettingsPanel(ResourceBundle bundle) {
        super(bundle);
        // printerJob is an inherited field, so the page-setup code in the superclass works on this
        // same job.
        printerJob = PrinterJob.getPrinterJob();
    }

    public JPanel buildPanel() {
        JPanel mainPanel = new JPanel(new BorderLayout());
        
        JPanel tiffPanel = new JPanel(new GridBagLayout());
        
        tiffPanel.add(new JLabel(bundle.getString("Print_tiffs"), JLabel.RIGHT),
                new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, labelInsets, 0, 0));
        tiffCheckBox = new JCheckBox();
        tiffCheckBox.setMargin(new Insets(0, 0, 0, 0));
        tiffCheckBox.setHorizontalAlignment(JLabel.LEFT);
        tiffPanel.add(tiffCheckBox,
                new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, labelInsets, 0, 0));

        tiffPanel.add(new JLabel(bundle.getString("tiff_Printer"), JLabel.RIGHT),
                new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, labelInsets, 0, 0));
        PrintService services[] = PrinterJob.lookupPrintServices();
        Vector<PrintService> filtered = new Vector<PrintService>();
        for (PrintService s : services) {
            String name = s.getName();
            // Printers whose names contain either string are left out; applySettings applies the
            // same filter, and the two must stay matched.
            if (name.contains("GenericPostScriptPrinter") || name.contains("MessagePrinter")) continue;
            filtered.add(s);
        }

        printerCombo = new JComboBox<PrintService>(filtered);
        printerCombo.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e) {
               // Switching printers sets the job's service first so that supportedValueNames lists
               // the new printer's choices; restoring the old item only works if the new list
               // contains it, because a non-editable JComboBox ignores unknown items.
               try {
                   PrintService p = (PrintService) printerCombo.getSelectedItem();
                   printerJob.setPrintService(p);
                   Object o = paperSizeBox.getSelectedItem();
                   paperSizeBox.setModel(new DefaultComboBoxModel<>(supportedValueNames(MediaSizeName.ISO_A4)));
                   paperSizeBox.setSelectedItem(o);
                   o = orientationBox.getSelectedItem();
                   orientationBox.setModel(new DefaultComboBoxModel<>(supportedValueNames(OrientationRequested.PORTRAIT)));
                   orientationBox.setSelectedItem(o);
               } catch (Exception ex) {
                   // On any failure the list shows the job's current printer again, so the two
                   // stay in step.
                   printerCombo.setSelectedItem(printerJob.getPrintService());
               }
           }
        });
        
        
        tiffPanel.add(printerCombo,
                new GridBagConstraints(1, 1, 2, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, fieldInsets, 0, 0));

        // The inherited page-setup controls start at grid row 2, and the copies row goes one row
        // after the returned value.
        int rows = addComponents(tiffPanel, 2);

        tiffPanel.add(new JLabel(bundle.getString("label_Copies"), JLabel.RIGHT),
                new GridBagConstraints(0, rows + 1, 1, 1, 0, 0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, labelInsets, 0, 0));
        // Starts at 1 and allows 1 to 100 copies in steps of 1.
        copiesSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 100, 1));
        tiffPanel.add(copiesSpinner,
                new GridBagConstraints(1, rows + 1, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, fieldInsets, 0, 0));

        JPanel wrapper = new JPanel(new BorderLayout());        
        // WEST inside the wrapper and NORTH in the main panel keep the form at its preferred size
        // in the top-left corner instead of stretching it.
        wrapper.add(tiffPanel, BorderLayout.WEST);
        mainPanel.add(wrapper, BorderLayout.NORTH);
        
        return mainPanel;
    }
    
    public TiffPrintSettings getSettings() throws Exception{
        TiffPrintSettings settings = new TiffPrintSettings();
        settings.setPrintTiffs(tiffCheckBox.isSelected());
        // The spinner model holds only int values, so the cast to Integer holds.
        settings.setCopiesNo(((Integer)copiesSpinner.getValue()).intValue());
        // The printer and page setup are copied only when printing is enabled, which matches
        // TiffPrintSettings.save writing them only then.
        if (tiffCheckBox.isSelected()) {
            // Taken from the panel's job, which the list's listener keeps on the selected printer.
            PrintService p = printerJob.getPrintService();
            if (p != null) settings.setPrintService(p);
            super.writeTo(settings);
        }
        
        return settings;
    }
    
    public void applySettings(TiffPrintSettings settings) {
        PrintService services[] = PrinterJob.lookupPrintServices();
        Vector<PrintService> allowed = new Vector<PrintService>();
        for (PrintService s : services) {
            String name = s.getName();
            if (name.contains("GenericPostScriptPrinter") || name.contains("MessagePrinter")) continue;
            allowed.add(s);
        }

        // The model is rebuilt on each apply, so printers installed since buildPanel appear.
        printerCombo.setModel(new DefaultComboBoxModel<PrintService>(allowed));
        boolean hasPrinters = !allowed.isEmpty();

        // The checkbox cannot be left on when no printer is listed.
        tiffCheckBox.setSelected(hasPrinters && settings.isPrintTiffs());
        try {
            PrintService printService = settings.getPrintService();
            // If the saved printer is not in the filtered list, setSelectedItem leaves the
            // selection as it was; if setPrintService throws, the list is not touched.
            printerJob.setPrintService(printService);
            printerCombo.setSelectedItem(printService);
        } catch (Exception ignored) {} // keep the current printer
        copiesSpinner.setValue(settings.getCopiesNo());

        super.readFrom(settings);

        // The checkbox itself is disabled too, so TIFF printing cannot be turned on without a
        // printer.
        setControlsEnabled(hasPrinters);
    }
    
    private void setControlsEnabled(boolean enabled) {
        tiffCheckBox.setEnabled(enabled);
        printerCombo.setEnabled(enabled);
        paperSizeBox.setEnabled(enabled);
        orientationBox.setEnabled(enabled);
        unitBox.setEnabled(enabled);
        leftMarginSpinner.setEnabled(enabled);
        rightMarginSpinner.setEnabled(enabled);
        topMarginSpinner.setEnabled(enabled);
        bottomMarginSpinner.setEnabled(enabled);
        copiesSpinner.setEnabled(enabled);
    }

    
}
