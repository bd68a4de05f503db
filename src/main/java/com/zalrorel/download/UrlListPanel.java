/*
 * Edits a list of URL strings in a one-column table with add and delete buttons, and takes the
 * header text from a resource bundle. setUrls fills the table, and getUrls reads it back trimmed,
 * dropping blank rows.
 */
package com.zalrorel.download;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import com.zalrorel.viperclients.common.RowEditTable;

/**
 * This class lets the user view, add and remove URLs
 * in a list.
 */
public class UrlListPanel extends JPanel {

	private final RowEditTable urlTable;
        /**
         * Loaded once when the class initializes, using Manager.locale at that moment, so a later
         * change of locale does not reach it.
         */
        static ResourceBundle messages = ResourceBundle.getBundle("com.zalrorel.download.DMRes", Manager.locale);

	/**
	 * Create the panel.
	 */
	public UrlListPanel() {
		setLayout(new BorderLayout());
		urlTable = new RowEditTable(IconResources.addIcon, IconResources.deleteIcon,
			new String[] {messages.getString("URL")});
		add(new JScrollPane(urlTable), BorderLayout.CENTER);
	}

	public void setUrls(String[] urls) {
		String[][] data = new String[urls.length][1];
		for(int i = 0; i < urls.length; ++i) {
			data[i][0] = urls[i];
		}
		urlTable.setData(data);
	}

	public String[] getUrls() {
		// Commits any cell still being edited, so its text is in the data read below.
		if(urlTable.isEditing()) {
			urlTable.getCellEditor().stopCellEditing();
		}
		String[][] data = urlTable.getData();
		ArrayList urls = new ArrayList(data.length);
		for(int i = 0; i < data.length; ++i) {
			// A row of only spaces trims to empty and is skipped, so rows " a " and "  " yield
			// just "a".
			String url = data[i][0].trim();
			if(!url.equals("")) {
				urls.add(url);
			}
		}
		String[] result = new String[urls.size()];
		urls.toArray(result);
		return result;
	}
	
	/**
	 * Test the panel by displaying a frame containing it.
	 */
	public static void showTestWindow(String[] initialUrls) {
		JFrame f = new JFrame("Test CRL Retrieval");
		UrlListPanel p = new UrlListPanel();
		p.setUrls(initialUrls);
		f.getContentPane().add(p, BorderLayout.CENTER);
		f.setSize(400, 300);
		f.setVisible(true);
	}
}
