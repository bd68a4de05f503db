/*
 * Modal dialog for picking days of the month across a year. A month combo box chooses which month
 * a six-by-seven table shows, and clicking a cell toggles that day in a caller-supplied array of
 * per-month bit masks. setDayFlags stores the array and selects the current month, which drives
 * the combo box listener. That listener moves the shared calendar to the first of the month and
 * hands it to the table model. The model turns rows and columns into day numbers and edits the
 * masks, and the cell renderer asks the model which days to highlight.
 */
package com.zalrorel.download;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class CalendarDialog extends JDialog
{
    static ResourceBundle bundle = ResourceBundle.getBundle("com.zalrorel.download.DMRes", Manager.locale);
    private final static String[] MONTH_NAMES = new String[12];

    /**
     * Index i holds the bundle string label_Month(i+1), so combo box index i lines up with
     * Calendar.MONTH value i.
     */
    static
    {
        for (int i = 0; i < MONTH_NAMES.length; i++)
        {
            MONTH_NAMES[i] = bundle.getString("label_Month" + (i + 1));
        }
    }

    private final JComboBox<String> monthBox = new JComboBox<>(MONTH_NAMES);
    private JTable                  table;
    private GregorianCalendar       calendar;
    private CalendarTableModel      model;
    /**
     * Holds one int per month, indexed by Calendar.MONTH, with bit day-1 set when that day is
     * selected; for example, the 3rd is bit 2 (value 4). The caller's array is kept and edited in
     * place, and it needs at least twelve entries.
     */
    private int[]                   dayFlags;

    public CalendarDialog(Dialog parent, Color initialColor)
    {
        super(parent, bundle.getString("title_Calendar"), true);

        JPanel choosePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

        choosePanel.add(monthBox);

        getContentPane().add(choosePanel, BorderLayout.NORTH);
        // Runs on every month change and also from setDayFlags. It relies on calendar already
        // being set, moves calendar to day 1 of the chosen month so the model can read that day's
        // weekday, and then reloads the table.
        monthBox.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                int month = monthBox.getSelectedIndex();
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DATE, 1);
                model.setMonth(calendar);
            }
        });

        model = new CalendarTableModel();
        table = new JTable(model);

        getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
        table.setCellSelectionEnabled(true);
        table.setShowGrid(false);

        JTableHeader header = table.getTableHeader();

        header.setResizingAllowed(false);
        header.setReorderingAllowed(false);

        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();

        renderer.setBackground(new Color(128, 128, 128));
        renderer.setForeground(Color.lightGray);
        renderer.setHorizontalAlignment(SwingConstants.CENTER);

        header.setDefaultRenderer(renderer);

        TableColumnModel columnModel = header.getColumnModel();

        // Fixed 25-pixel columns, together with AUTO_RESIZE_OFF and the viewport sized to the
        // table below, keep the grid from stretching.
        for (int i = 0; i < columnModel.getColumnCount(); i++)
        {
            TableColumn column = columnModel.getColumn(i);

            column.setPreferredWidth(25);
            column.setMaxWidth(25);
            column.setMinWidth(25);
        }

        // Only left clicks that land inside a cell reach the model. Holding Ctrl applies the day
        // to every month.
        table.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent ev)
            {
                if (!SwingUtilities.isLeftMouseButton(ev))
                {
                    return;
                }
                int row = table.rowAtPoint(ev.getPoint());

                if (row == -1)
                    return;

                int column = table.columnAtPoint(ev.getPoint());

                if (column == -1)
                    return;

                model.selectDay(row, column, ev.isControlDown());
            }
        });

        table.setPreferredScrollableViewportSize(table.getPreferredSize());
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setDefaultRenderer(Integer.class, new DayCellRenderer(initialColor));
        pack();

        setResizable(false);
    }

    /**
     * Must be called before the table is painted, because until then the model has no calendar to
     * compute day numbers from. Selecting the current month in the combo box fires its action
     * listener, which rewinds calendar to the first of the month and loads the model.
     */
    public void setDayFlags(int[] flags)
    {
        this.dayFlags = flags;
        this.calendar = (GregorianCalendar)Calendar.getInstance();
        monthBox.setSelectedIndex(calendar.get(Calendar.MONTH));
    }

    /**
     * Returns the same array that was passed to setDayFlags, with the user's clicks applied.
     */
    public int[] getDayFlags()
    {
        return dayFlags;
    }

    private class CalendarTableModel extends AbstractTableModel
    {
        private GregorianCalendar calendar;
        /**
         * Six weeks fit any month. A 31-day month starting on Sunday has offset 6, which places
         * day 31 at row 5, column 1.
         */
        private final int         rowCount = 6;
        private int               month;
        private final String[]        dayNames = new String[7];
        /**
         * Number of blank cells before day 1 in row 0: 0 when the month starts on Monday and 6
         * when it starts on Sunday.
         */
        int                       firstWeekdayOffset;

        CalendarTableModel()
        {
            for (int i = 0; i < dayNames.length; i++)
            {
                dayNames[i] = bundle.getString("letter_Day" + (i + 1));
            }
        }

        /**
         * Expects calendar to be on day 1, because the weekday read here must be that of the
         * first. For example, Wednesday (4) gives (4 - 2 + 7) % 7 = 2.
         */
        public void setMonth(GregorianCalendar calendar)
        {
            this.calendar = calendar;
            this.month = calendar.get(Calendar.MONTH);
            // weeks start on Monday
            this.firstWeekdayOffset = (calendar.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7;
            fireTableDataChanged();
        }

        public void selectDay(int row, int column, boolean controlDown)
        {
            // Blank cells yield null and are ignored.
            Integer day = (Integer)getValueAt(row, column);

            if (day == null)
                return;

            // with Ctrl the day is toggled in every month, otherwise only in the shown one
            if (controlDown)
            {
                // With Ctrl, the shown month decides the direction. A day already selected there
                // is cleared in every month; otherwise it is set in every month. For example, day
                // 15 uses mask 1 << 14 = 16384.
                if (isDaySelected(day))
                {
                    int flag = 1 << (day.intValue() - 1);
                    flag = ~flag;
                    for (int i = 0; i < dayFlags.length; i++)
                    {
                        dayFlags[i] &= flag;
                    }
                }
                else
                {
                    int flag = 1 << (day.intValue() - 1);
                    for (int i = 0; i < dayFlags.length; i++)
                    {
                        dayFlags[i] |= flag;
                    }
                }
            }
            else
            {
                // A plain click flips only this month's bit, so a second click undoes the first.
                dayFlags[month] ^= (1 << (day.intValue() - 1));
            }

            fireTableCellUpdated(row, column);
        }

        public boolean isDaySelected(Integer day)
        {
            if (day == null)
                return false;

            // Day 31 uses bit 30, the highest bit in play, so a set bit always gives a positive
            // value and > 0 works as the test.
            return (dayFlags[month] & (1 << (day.intValue() - 1))) > 0;
        }

        @Override
        public Class<Integer> getColumnClass(int columnIndex)
        {
            return Integer.class;
        }

        @Override
        public String getColumnName(int column)
        {
            return dayNames[column];
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            return false;
        }

        @Override
        public int getColumnCount()
        {
            return 7;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            // Cells are numbered row by row and shifted by the offset. With offset 2, row 0 column
            // 2 gives 0*7 + 3 - 2 = 1.
            int value = rowIndex * 7 + (columnIndex + 1) - firstWeekdayOffset;

            // Cells before day 1 or past the month's length are blank; in a 28-day February, that
            // means 29 onward.
            if (value < 1 || value > calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
                return null;
            return value;
        }

        @Override
        public int getRowCount()
        {
            return rowCount;
        }
    }

    private class DayCellRenderer extends DefaultTableCellRenderer
    {
        private final Color highlightColor;

        public DayCellRenderer(Color highlightColor)
        {
            setFont(new Font("Dialog", Font.PLAIN, 12));
            setHorizontalAlignment(SwingConstants.CENTER);
            this.highlightColor = highlightColor;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                        boolean hasFocus, int row, int column)
        {
            Integer day = (Integer)value;
            // The background comes only from the day flags, and blank cells count as unselected.
            // The table's own selection and focus arguments are ignored.
            if (model.isDaySelected(day))
            {
                setBackground(highlightColor);
            }
            else
            {
                setBackground(Color.white);
            }

            if (value == null)
                setText("");
            else setText(value.toString());

            return this;
        }
    }
}
