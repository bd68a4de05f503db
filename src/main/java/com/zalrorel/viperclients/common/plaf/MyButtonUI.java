package com.zalrorel.viperclients.common.plaf;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalButtonUI;

/**
 * The delegate UiTheme installs for buttons and toggle buttons: a pressed button, and a selected
 * toggle button, is filled with the theme colour that UiTheme sets as "Button.focus".
 */
public class MyButtonUI extends MetalButtonUI {

    public static ComponentUI createUI(JComponent c) {
        return new MyButtonUI();
    }

    @Override
    protected Color getSelectColor() {
        return getFocusColor();
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        ButtonModel model = ((AbstractButton) c).getModel();
        if (model.isSelected() && !(model.isArmed() && model.isPressed())) {
            paintButtonPressed(g, (AbstractButton) c);
        }
        super.paint(g, c);
    }
}
