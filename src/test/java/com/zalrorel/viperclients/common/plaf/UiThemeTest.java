package com.zalrorel.viperclients.common.plaf;

import static org.junit.jupiter.api.Assertions.*;

import com.zalrorel.viperclients.common.UiTheme;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.Test;

class UiThemeTest {

    private static final int THEME_RGB = new Color(90, 134, 205).getRGB();

    @Test
    void themeDelegatesPaintInTheThemeColour() {
        UiTheme.init();
        assertInstanceOf(MyButtonUI.class, new JButton("OK").getUI());

        JToggleButton toggle = new JToggleButton("Bold", true);
        assertInstanceOf(MyButtonUI.class, toggle.getUI());
        toggle.setSize(80, 30);
        assertEquals(THEME_RGB, paint(toggle).getRGB(3, 15));

        JTabbedPane tabs = new JTabbedPane();
        assertInstanceOf(MyTabbedPaneUI.class, tabs.getUI());
        tabs.addTab("Download", new JLabel());
        tabs.addTab("Certificates", new JLabel());
        tabs.setSize(300, 200);
        tabs.doLayout();
        Rectangle tab = tabs.getBoundsAt(0);
        assertEquals(THEME_RGB, paint(tabs).getRGB(tab.x + 4, tab.y + tab.height - 4));
    }

    private static BufferedImage paint(JComponent c) {
        BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        c.paint(g);
        g.dispose();
        return image;
    }
}
