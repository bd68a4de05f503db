/*
 * JTable for editing rows of strings, in which columns 0 and 1 hold add and remove icons and the
 * data columns follow from index 2. RowTableModel keeps rows as lists of strings and maps table
 * column c to list index c - 2, while IconCellRenderer draws the icon columns. A click on the add
 * cell in the first row appends a blank row, and a click in column 1 removes that row; the click
 * handling and setRows always keep at least one row. setData and getData exchange rows as String
 * arrays.
 */
package com.zalrorel.viperclients.common;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class RowEditTable extends JTable
{
	private final RowTableModel model;
	
	public RowEditTable(Icon addIcon, Icon removeIcon, String[] columnNames)
    {
		// The table starts with a single row of empty strings, one per data column.
		String[] newRow = new String[columnNames.length];
		for (int i = 0; i < newRow.length; i++)
			newRow[i] = "";
        model = new RowTableModel(new String[][] {newRow}, columnNames);
        setModel(model);
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e)
            {
            	int col = columnAtPoint(e.getPoint());
            	int row = rowAtPoint(e.getPoint());
                if (col == 0 && row == 0)
                    model.addRow();
                else if (col == 1)
                	{
                		// When only one row remains it is blanked instead of removed, so the table
                		// keeps a row and its add cell.
                		if(model.getRowCount() == 1)
                			model.fillRow("", row);
                		else
                			model.removeRow(row);
                	}
            }
        }
        );
        
        // Both icon columns share one renderer and are fixed at 17 pixels wide. Reordering is
        // turned off so they stay at indexes 0 and 1, which the click handler and the model's c -
        // 2 offset rely on.
        IconCellRenderer renderer = new IconCellRenderer(addIcon, removeIcon);
        TableColumn col = getColumnModel().getColumn(0);
        col.setCellRenderer(renderer);
        col.setResizable(false);
        col.setPreferredWidth(17);
        col.setMaxWidth(17);
        col.setMinWidth(17);
        col = getColumnModel().getColumn(1);
        col.setCellRenderer(renderer);
        col.setResizable(false);
        col.setPreferredWidth(17);
        col.setMaxWidth(17);
        col.setMinWidth(17);
        getTableHeader().setReorderingAllowed(false);
    }
	
	public void setData(String[][] rows)
	{
		model.setRows(rows);
	}
	
	public String[][] getData()
	{
		return model.getRows();
	}

	static class RowTableModel extends AbstractTableModel
    {
        private final String[] columnNames;
        private List<List<String>> rows;

        public RowTableModel(String[][] values, String[] columnNames)
        {
        	// Two empty header names are put in front for the icon columns, so columnNames.length
        	// is the number of data columns plus 2.
        	this.columnNames = new String[columnNames.length + 2];
        	System.arraycopy(columnNames, 0, this.columnNames, 2, columnNames.length);
        	this.columnNames[0] = this.columnNames[1] = "";
        	setRows(values);
        }

        final public void setRows(String[][] values)
        {
            rows = new ArrayList<List<String>>();
            for(String[] row : values)
            	rows.add(new ArrayList<String>(Arrays.asList(row)));
            // Empty input yields one blank row, which keeps the rule of at least one row.
            if (values.length == 0)
            {
            	List<String> newRow = new ArrayList<String>();
            	for (int i = 0; i < columnNames.length - 2; i++)
            		newRow.add("");
                rows.add(newRow);
            }
            fireTableDataChanged();
        }

        public String getColumnName(int col)
        {
            return columnNames[col];
        }

        public Object getValueAt(int row, int col)
        {
            if (col == 0 || col == 1)
                return "";
            else
                return rows.get(row).get(col - 2);
        }

        public boolean isCellEditable(int row, int col)
        {
            return (col != 0 && col != 1);
        }

        public int getColumnCount()
        {
            return columnNames.length;
        }

        public int getRowCount()
        {
        	return rows.size();
        }

        public void setValueAt(Object value, int row, int col)
        {
            // Only data columns reach this method, because isCellEditable rejects columns 0 and 1;
            // column 2 maps to list index 0.
            rows.get(row).set(col - 2, (String)value);
            fireTableCellUpdated(row, col);
        }
        
		public void fillRow(String value, int row)
		{
			List<String> rowAsList = rows.get(row);
            for (int i = 0; i < rowAsList.size(); i++)
                rowAsList.set(i, value);
            fireTableRowsUpdated(row, row);
		}

        public void addRow()
        {
        	// The new row's index equals the old size, and that index is what
        	// fireTableRowsInserted reports.
        	int lastRowIdx = rows.size();
        	ArrayList<String> newRow = new ArrayList<String> (columnNames.length - 2);
        	for (int i = 0; i < columnNames.length - 2; i++)
        		newRow.add("");
        	rows.add(newRow);
        	fireTableRowsInserted(lastRowIdx, lastRowIdx);
        }

        public void removeRow(int row)
        {
            rows.remove(row);
            fireTableRowsDeleted(row, row);
        }
        
        public String[][] getRows()
        {
        	// Returns new arrays sized to the number of data columns; toArray fills each exactly
        	// sized array in place.
        	String[][] res = new String[rows.size()][columnNames.length - 2]; 
        	for (int i = 0; i < rows.size(); i++)
        	{
        		res[i] = new String[columnNames.length - 2];
        		rows.get(i).toArray(res[i]);
        	}
        	return res;
        }
    }

    static class IconCellRenderer extends DefaultTableCellRenderer
    {
        private final JLabel addLabel;
        private final JLabel removeLabel;
        private final JLabel blankLabel;

        public IconCellRenderer(Icon addIcon, Icon removeIcon)
        {
            blankLabel = new JLabel();
            addLabel = new JLabel(addIcon);
            removeLabel = new JLabel(removeIcon);
        }

        public Component getTableCellRendererComponent(JTable table, Object value,
                                                     boolean isSelected, boolean hasFocus, int row, int column)
        {
        	// Only the first row shows the add icon, other rows show a blank cell in column 0, and
        	// column 1 always shows the remove icon.
        	if (column == 0)
        	{
        		if (row == 0)
        			return addLabel;
        		else
        			return blankLabel;
        	}
            return removeLabel;
        }
    }
}
