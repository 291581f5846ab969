package com.beldetia.markush.gui;

import beldetia.struc.Molecule;

import com.beldetia.markush.BehindLicenceCheck;
import com.beldetia.markush.gui.editor.model.GuiFragmentModel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

/** Drives Swing components in the GUI tests the way a user does: on the EDT, through popups and dialogs. */
public final class SwingDriver {

    private SwingDriver() {
    }

    /** An editable model: built read-only, then made editable behind the "Markush Editor" check. */
    public static GuiFragmentModel editableModel(Molecule markush) {
        GuiFragmentModel model = new GuiFragmentModel(markush, false);
        BehindLicenceCheck.set(model, "editable", true);
        return model;
    }

    public static <T> T onEdt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    public interface Task {
        void run() throws Exception;
    }

    public static void onEdt(Task task) throws Exception {
        onEdt(() -> {
            task.run();
            return null;
        });
    }

    /** Answers the next modal dialog that opens (on the EDT), from another thread. */
    public static void answerNextDialog(Consumer<JDialog> answer) {
        Thread thread = new Thread(() -> {
            for (int i = 0; i < 200; i++) {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing()) {
                        SwingUtilities.invokeLater(() -> answer.accept((JDialog) window));
                        return;
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** Clicks the button with that text inside the container. */
    public static void click(Container container, String text) {
        find(container, AbstractButton.class, b -> text.equals(b.getText())).doClick();
    }

    public static <T extends Component> T find(Container container, Class<T> type, java.util.function.Predicate<T> test) {
        return findAll(container, type).stream().filter(test).findFirst()
                .orElseThrow(() -> new AssertionError("no " + type.getSimpleName() + " found"));
    }

    public static <T extends Component> List<T> findAll(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof JMenuItem menu && c instanceof javax.swing.JMenu) {
                for (Component item : ((javax.swing.JMenu) menu).getMenuComponents()) {
                    if (type.isInstance(item)) {
                        found.add(type.cast(item));
                    }
                }
            }
            if (c instanceof Container inner) {
                found.addAll(findAll(inner, type));
            }
        }
        return found;
    }

    /** Right-clicks (popup trigger) the component at x, y; returns the popup menu that opened. */
    public static JPopupMenu popup(Component component, int x, int y) {
        component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                MouseEvent.BUTTON3_DOWN_MASK, x, y, 1, true, MouseEvent.BUTTON3));
        MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
        JPopupMenu menu = (JPopupMenu) path[0];
        MenuSelectionManager.defaultManager().clearSelectedPath();
        return menu;
    }

    /** The item of a popup menu with that text. */
    public static JMenuItem item(JPopupMenu menu, String text) {
        return find(menu, JMenuItem.class, i -> text.equals(i.getText()));
    }
}
