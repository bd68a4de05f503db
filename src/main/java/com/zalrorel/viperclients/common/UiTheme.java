/*
 * Installs application-wide Swing defaults into UIManager once, in the static initializer that
 * runs when the class is first used. One theme blue and two related colours drive scroll bars,
 * selection backgrounds, focus rings and line borders. A single font is applied to most
 * text-bearing components, and custom delegate classes are registered for buttons, toggle buttons
 * and tabbed panes. init() has an empty body and exists only to trigger that initialization; it
 * must run before components are created, because a component takes its UI defaults when its UI is
 * installed.
 */
package com.zalrorel.viperclients.common;

import com.zalrorel.viperclients.common.plaf.MyButtonUI;
import com.zalrorel.viperclients.common.plaf.MyTabbedPaneUI;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.UIManager;
import javax.swing.plaf.InsetsUIResource;

public final class UiTheme {

    static {
        final Color themeColor = new Color(90, 134, 205);
        final Color highlightColor = new Color(89, 154, 202);
        final Color lightColor = new Color(174, 206, 230);
        // The shadow is derived from the theme blue rather than chosen separately, so changing
        // themeColor also moves the scroll-bar shadow.
        final Color shadowColor = themeColor.darker();

        // The font comes from the system properties "font.name" and "font.size", defaulting to
        // Arial 11; a non-numeric size throws during class initialization, which surfaces as
        // ExceptionInInitializerError.
        final Font mainFont = new Font(getFontName(), Font.PLAIN, getFontSize());

        UIManager.put("ScrollBar.thumb", themeColor);
        UIManager.put("ScrollBar.background", Color.lightGray);
        UIManager.put("ScrollBar.thumbHighlight", highlightColor);
        UIManager.put("ScrollBar.thumbShadow", shadowColor);
        UIManager.put("List.selectionBackground", highlightColor);
        UIManager.put("ComboBox.selectionBackground", highlightColor);
        UIManager.put("MenuItem.selectionBackground", Color.gray);
        UIManager.put("Menu.selectionBackground", Color.gray);
        UIManager.put("Table.selectionBackground", highlightColor);
        UIManager.put("TextField.selectionBackground", lightColor);
        UIManager.put("PasswordField.selectionBackground", lightColor);
        UIManager.put("TextArea.selectionBackground", lightColor);
        UIManager.put("TextPane.selectionBackground", lightColor);
        UIManager.put("Tree.selectionBackground", highlightColor);

        UIManager.put("Label.font", mainFont);
        UIManager.put("OptionPane.font", mainFont);

        UIManager.put("Button.font", mainFont);
        UIManager.put("Button.focus", themeColor);
        UIManager.put("CheckBox.font", mainFont);
        UIManager.put("CheckBox.focus", themeColor);
        UIManager.put("RadioButton.font", mainFont);
        UIManager.put("RadioButton.focus", themeColor);
        UIManager.put("TabbedPane.font", mainFont);
        UIManager.put("TabbedPane.focus", themeColor);
        UIManager.put("TableHeader.font", mainFont);
        UIManager.put("ComboBox.font", mainFont);
        UIManager.put("ComboBox.focus", themeColor);
        UIManager.put("Table.font", mainFont);
        UIManager.put("Table.focus", themeColor);

        UIManager.put("Tree.hash", highlightColor);
        UIManager.put("TitledBorder.font", mainFont);
        UIManager.put("ToolTip.font", mainFont);
        UIManager.put("ToolTip.background", lightColor);

        UIManager.put("TextPane.font", mainFont);
        UIManager.put("EditorPane.font", mainFont);
        UIManager.put("FormattedTextField.font", mainFont);
        UIManager.put("List.font", mainFont);

        UIManager.put("ToolTip.border", BorderFactory.createLineBorder(themeColor));
        UIManager.put("TextField.font", mainFont);
        UIManager.put("TextArea.font", mainFont);

        UIManager.put("MenuItem.font", mainFont);
        UIManager.put("Menu.font", mainFont);
        UIManager.put("PopupMenu.border", BorderFactory.createLineBorder(themeColor));

        // An InsetsUIResource marks the value as a look-and-feel default, which a look-and-feel
        // may replace, rather than as a value set on one component.
        UIManager.put("Button.margin", new InsetsUIResource(1, 4, 1, 4));

        // These keys map UI class IDs to delegate class names, which UIManager loads when each
        // component of that kind installs its UI.
        UIManager.getDefaults().put("ButtonUI", MyButtonUI.class.getName());
        UIManager.getDefaults().put("ToggleButtonUI", MyButtonUI.class.getName());
        UIManager.getDefaults().put("TabbedPaneUI", MyTabbedPaneUI.class.getName());
    }

    private UiTheme() {
    }

    private static int getFontSize() {
        final String fs = System.getProperty("font.size", "11");
        return Integer.parseInt(fs);
    }

    private static String getFontName() {
        return System.getProperty("font.name", "Arial");
    }

    /** The theme is installed once, when this class is initialized; calling this triggers that. */
    public static void init() {
    }
}
