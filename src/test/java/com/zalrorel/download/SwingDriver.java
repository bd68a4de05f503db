package com.zalrorel.download;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Drives the program's own windows from a test: waits for a window, reads its text and presses its
 * buttons on the event dispatch thread.
 */
final class SwingDriver {
    static final ResourceBundle MESSAGES = ResourceBundle.getBundle("com.zalrorel.download.DMRes", Manager.locale);

    private SwingDriver() {
    }

    static <T> T onEdt(Callable<T> action) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(action.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /** The first showing window of the type that matches, waiting up to 30 seconds. */
    static <T extends Window> T await(Class<T> type, Predicate<T> matches) throws Exception {
        for (int i = 0; i < 300; i++) {
            for (Window window : Window.getWindows()) {
                // A window is listed while its constructor still runs, and is "visible" until Window.init
                // clears it; addNotify() sets the peer under the tree lock once it is built, and show() and
                // setEnabled() take that lock too, so under it a displayable window's fields are seen.
                synchronized (window.getTreeLock()) {
                    if (type.isInstance(window) && window.isDisplayable() && window.isShowing()
                            && matches.test(type.cast(window))) {
                        return type.cast(window);
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No " + type.getSimpleName() + " appeared");
    }

    /** A message dialog or prompt whose text contains the bundle's message. */
    static JDialog awaitMessage(String key) throws Exception {
        return await(JDialog.class, d -> !find(d, JOptionPane.class).isEmpty()
                && String.valueOf(pane(d).getMessage()).contains(MESSAGES.getString(key))
                || MESSAGES.getString(key).equals(d.getTitle()));
    }

    static JOptionPane pane(Container dialog) {
        return find(dialog, JOptionPane.class).get(0);
    }

    /** Answers a JOptionPane dialog as its button would, and waits until it is gone. */
    static void answer(JDialog dialog, int option) throws Exception {
        onEdt(() -> {
            pane(dialog).setValue(option);
            return null;
        });
        while (dialog.isShowing()) {
            Thread.sleep(50);
        }
    }

    /** Presses the button after this returns, so that a modal dialog it opens doesn't hold the caller. */
    static void click(Container root, String key) throws Exception {
        onEdt(() -> {
            for (AbstractButton button : find(root, AbstractButton.class)) {
                if (MESSAGES.getString(key).equals(button.getText())) {
                    SwingUtilities.invokeLater(button::doClick);
                    return null;
                }
            }
            throw new AssertionError("No button " + key);
        });
    }

    static <C> List<C> find(Component root, Class<C> type) {
        List<C> result = new ArrayList<>();
        if (type.isInstance(root)) {
            result.add(type.cast(root));
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                result.addAll(find(child, type));
            }
        }
        return result;
    }
}
