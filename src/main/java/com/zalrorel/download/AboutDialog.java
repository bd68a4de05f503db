package com.zalrorel.download;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import com.app.ui.CloseOnEscape;

public class AboutDialog extends JDialog {

    /**
     * Create the dialog.
     */
    public AboutDialog(Frame parent, String title, boolean modal) {
        super(parent, title, modal);
        CloseOnEscape.installOnDialog(this);
        setIconImage(IconResources.appIcon);
        // The size and position are fixed here and pack() is never called, so the content must fit
        // 450x300 pixels.
        setBounds(100, 100, 450, 300);
        getContentPane().setLayout(new BorderLayout());
        {
            JPanel panel = new JPanel();
            getContentPane().add(panel, BorderLayout.CENTER);
            panel.setBorder(new EmptyBorder(12, 12, 12, 12));
            panel.setLayout(new BorderLayout());
            {
                JPanel headerPanel = new JPanel();
                panel.add(headerPanel, BorderLayout.NORTH);
                GroupLayout headerLayout = new GroupLayout(headerPanel);
                headerPanel.setLayout(headerLayout);

                // The vertical group is sequential and the horizontal group is parallel, so the
                // labels stack top to bottom in one left-aligned column; GroupLayout needs each
                // component in both groups, which is why every label below is added twice.
                GroupLayout.SequentialGroup layoutVertical = headerLayout.createSequentialGroup();
                GroupLayout.ParallelGroup layoutHorizontal = headerLayout.createParallelGroup();
                headerLayout.setHorizontalGroup(layoutHorizontal);
                headerLayout.setVerticalGroup(layoutVertical);

                JLabel logoLabel = new JLabel(new ImageIcon(AboutDialog.class.getResource(IconResources.LOGO_GREY_FILE)));
                layoutVertical.addComponent(logoLabel);
                layoutHorizontal.addComponent(logoLabel);

                JLabel productLabel = new JLabel(Manager.messages.getString("product.name"));
                productLabel.setFont(deriveFont(productLabel.getFont(), 18, TextAttribute.WEIGHT_BOLD));
                layoutVertical.addComponent(productLabel);
                layoutHorizontal.addComponent(productLabel);

                // The release version and the release date are passed, in that order, as the two
                // arguments of the localized format string.
                JLabel versionLabel = new JLabel(
                        String.format(Manager.messages.getString("about.text.version"), Manager.messages.getString("product.release.version"), Manager.messages
                                .getString("product.release.date")));
                versionLabel.setFont(deriveFont(versionLabel.getFont(), 10, TextAttribute.WEIGHT_REGULAR));
                layoutVertical.addComponent(versionLabel);
                layoutHorizontal.addComponent(versionLabel);

                JLabel copyrightLabel = new JLabel(Manager.messages.getString("about.text.copyright"));
                copyrightLabel.setFont(deriveFont(copyrightLabel.getFont(), 10, TextAttribute.WEIGHT_REGULAR));
                layoutVertical.addComponent(copyrightLabel);
                layoutHorizontal.addComponent(copyrightLabel);
            }
            // Placed in CENTER, the warning label takes whatever height the header in NORTH leaves
            // over.
            panel.add(new JLabel(Manager.messages.getString("about.text.warning")), BorderLayout.CENTER);
        }
        {
            JPanel buttonPane = new JPanel();
            getContentPane().add(buttonPane, BorderLayout.SOUTH);
            buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
            {
                JButton button = new JButton(Manager.messages.getString("about.button.close"));
                buttonPane.add(button);
                button.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ae) {
                        // Disposing the dialog frees its native resources, and for a modal dialog
                        // it also returns control to the code that showed it.
                        dispose();
                    }
                });
                // Being the default button, the close button also fires when Enter is pressed
                // anywhere in the dialog.
                getRootPane().setDefaultButton(button);
            }
        }
    }

    /**
     * Copying every attribute of the current font keeps its family and style, and only the weight
     * and size are replaced; for example, a 12-point plain label font passed with 18 and
     * WEIGHT_BOLD comes back as an 18-point bold font of the same family.
     */
    private static Font deriveFont(Font currentFont, int size, float attr) {
        Map<TextAttribute, Object> attrs = new HashMap<TextAttribute, Object>();
        attrs.putAll(currentFont.getAttributes());
        attrs.put(TextAttribute.WEIGHT, Float.valueOf(attr));
        attrs.put(TextAttribute.SIZE, size);
        return Font.getFont(attrs);
    }

}
