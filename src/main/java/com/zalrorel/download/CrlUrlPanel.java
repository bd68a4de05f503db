/*
 * Edits a list of CRL sources as a two-column table of URL and file name, and converts between
 * CrlSource arrays and the table's string rows in both directions.
 */
package com.zalrorel.download;

import com.zennetec.CrlSource;
import com.zalrorel.viperclients.common.RowEditTable;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * This class handles input/output of CrlSource instances.
 *
 */
public class CrlUrlPanel
        extends JPanel
{
    static ResourceBundle strings =
            ResourceBundle.getBundle("com.zalrorel.download.DMRes", Manager.locale);
    private final RowEditTable crlTable;

    public CrlUrlPanel()
    {
        this.setLayout(new BorderLayout());
        // The add and delete icons go to RowEditTable together with the two localized column
        // headers.
        crlTable = new RowEditTable(
                IconResources.addIcon, IconResources.deleteIcon,
                new String[]
                {
                strings.getString("URL"),
                strings.getString("Name_for_CRL_file")
                }
        );
        this.add(new JScrollPane(crlTable), BorderLayout.CENTER);
    }

    /**
     * Replaces the table rows with one row per source, with the URL in column 0 and the file name
     * in column 1.
     */
    public void setEntries(CrlSource[] entries)
    {
        String data[][] = new String[entries.length][2];
        for (int x = 0; x < entries.length; x++)
        {
            data[x][0] = entries[x].getUrl();
            data[x][1] = entries[x].getFileName();
        }
        crlTable.setData(data);
    }

    public CrlSource[] getEntries()
    {
        // A cell that is still being edited is committed first, so the value the user just typed
        // is included in the data read below.
        if (crlTable.isEditing())
        {
            crlTable.getCellEditor().stopCellEditing();
        }
        String data[][] = crlTable.getData();
        CrlSource[] entries;
        ArrayList<CrlSource> crlData = new ArrayList<CrlSource>();

        for (int x = 0; x < data.length; x++)
        {
            // The URL is trimmed and the name is lowercased but not trimmed, and a row is kept if
            // either one is non-empty. Example: a blank URL with Root.CRL gives a source with an
            // empty URL and the name root.crl.
            String url = data[x][0].trim();
            String name = data[x][1].toLowerCase();
            if (!url.equals("") || !name.equals(""))
            {
                crlData.add(new CrlSource(url, name));
            }
        }
        entries = new CrlSource[crlData.size()];
        crlData.toArray(entries);
        return entries;
    }

    /**
     * Shows the panel alone, with no rows, in a 400 by 300 window for manual testing.
     */
    public static void main(String[] args)
    {
        JFrame frame = new JFrame("Test CRL Retrieval");
        CrlUrlPanel panel = new CrlUrlPanel();
        frame.getContentPane().add(panel, BorderLayout.CENTER);
        frame.setSize(400, 300);
        frame.setVisible(true);
    }

}
