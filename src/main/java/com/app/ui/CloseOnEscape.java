/*
 * Binds the Escape key on a window's root pane to the action named "dispose". By default that
 * action disposes the JFrame, JDialog or JWindow that owns the pane; installAction puts a caller's
 * action under the same name instead. New action and input maps are given the pane's existing maps
 * as parents, so earlier bindings still work. Installing twice stacks maps, and the newest
 * "dispose" wins.
 */
package com.app.ui;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ComponentInputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.JWindow;
import javax.swing.KeyStroke;

public final class CloseOnEscape {
    /**
     * A fresh map is made for each install, so panes never share one.
     */
    private static ActionMap createCloseActionMap() {
        ActionMap actionMap = new ActionMap();
        actionMap.put("dispose", new AbstractAction() {
            public void actionPerformed(ActionEvent event) {
                // The source is the root pane, because the binding lives in the root pane's maps;
                // its parent is the top-level window.
                JRootPane source = (JRootPane)event.getSource();
                Container parent = source.getParent();
                if (parent instanceof JFrame) {
                    ((JFrame)parent).dispose();
                } else if (parent instanceof JDialog) {
                    ((JDialog)parent).dispose();
                } else if (parent instanceof JWindow) {
                    ((JWindow)parent).dispose();
                }

            }
        });
        return actionMap;
    }

    private CloseOnEscape() {
    }

    public static void installOnFrame(JFrame parent) {
        bind(parent.getRootPane(), createCloseActionMap());
    }

    public static void installOnDialog(JDialog parent) {
        bind(parent.getRootPane(), createCloseActionMap());
    }

    public static void installAction(JDialog parent, Action action) {
        JRootPane root = parent.getRootPane();
        ActionMap actionMap = new ActionMap();
        // The caller's action runs on Escape in place of disposing.
        actionMap.put("dispose", action);
        bind(root, actionMap);
    }

    private static void bind(JRootPane pane, ActionMap actionMap) {
        ActionMap existingActionMap = pane.getActionMap();
        if (existingActionMap != null) {
            // Keys not found in the new map are looked up in the previous one.
            actionMap.setParent(existingActionMap);
        }

        pane.setActionMap(actionMap);
        ComponentInputMap inputMap = new ComponentInputMap(pane);
        // WHEN_IN_FOCUSED_WINDOW requires a ComponentInputMap; it makes Escape work wherever
        // focus is in the window.
        ComponentInputMap existingInputMap = (ComponentInputMap) pane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        if (existingInputMap != null) {
            inputMap.setParent(existingInputMap);
        }

        // Escape, with no modifiers.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "dispose");
        pane.setInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW, inputMap);
    }
}
