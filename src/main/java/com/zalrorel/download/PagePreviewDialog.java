package com.zalrorel.download;

import com.app.ui.CloseOnEscape;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Built-in TIFF viewer: shows one page of the document at a time in a TiffPageView, with Previous
 * and Next to turn the pages.
 */
public class PagePreviewDialog extends JDialog
{
    static ResourceBundle bundle = ResourceBundle.getBundle("com.zalrorel.download.DMRes", Manager.locale);

    private final TiffPageView pageView       = new TiffPageView();
    private final JButton      previousButton = new JButton(bundle.getString("_Previous"));
    private final JButton      nextButton     = new JButton(bundle.getString("_Next"));
    private final JLabel       pageLabel      = new JLabel();

    public PagePreviewDialog(Frame owner, String title, boolean modal)
    {
        super(owner, title, modal);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        CloseOnEscape.installOnDialog(this);
        setIconImage(IconResources.appIcon);

        // Until a document is loaded there is no page to turn to.
        previousButton.setEnabled(false);
        nextButton.setEnabled(false);
        previousButton.addActionListener(e -> showPage(pageView.pageIndex - 1));
        nextButton.addActionListener(e -> showPage(pageView.pageIndex + 1));
        JButton closeButton = new JButton(bundle.getString("_Close"));
        closeButton.addActionListener(e -> dispose());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttons.add(previousButton);
        buttons.add(pageLabel);
        buttons.add(nextButton);
        buttons.add(closeButton);

        getContentPane().add(new JScrollPane(pageView), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(nextButton);
    }

    /**
     * Shows the first page of the TIFF document. Throws when the data can't be decoded.
     */
    public void loadDocument(byte[] data) throws Exception
    {
        pageView.setData(data);
        showPage(0);
    }

    private void showPage(int page)
    {
        pageView.setPage(page);
        int count = pageView.getPageCount();
        pageLabel.setText((page + 1) + " / " + count);
        previousButton.setEnabled(page > 0);
        nextButton.setEnabled(page < count - 1);
        // The preferred size follows the page, so the scroll pane must lay out again.
        pageView.revalidate();
    }
}
