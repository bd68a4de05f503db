package com.zalrorel.viperclients.common.plaf;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalTabbedPaneUI;

/**
 * The delegate UiTheme installs for tabbed panes: the selected tab is filled with the theme colour
 * that UiTheme sets as "TabbedPane.focus".
 */
public class MyTabbedPaneUI extends MetalTabbedPaneUI {

    public static ComponentUI createUI(JComponent c) {
        return new MyTabbedPaneUI();
    }

    @Override
    protected void installDefaults() {
        super.installDefaults();
        selectColor = focus;
    }
}
