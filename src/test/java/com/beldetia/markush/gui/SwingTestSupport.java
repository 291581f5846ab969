/*
 * Shared helpers for the Swing tests. They build sample Markush structures and an editable
 * fragment model, run work on the event dispatch thread from the test thread, and wait for windows
 * by polling. They also search component trees, including menus, open a component's popup menu
 * with a synthetic right click, and pin the file dialogs' remembered folder. Every EDT helper
 * blocks through invokeAndWait, so it must be called from the test thread and never from the EDT
 * itself.
 */
package com.beldetia.markush.gui;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.BehindLicenceCheck;
import com.beldetia.markush.gui.editor.model.GuiFragmentModel;
import com.beldetia.markush.gui.util.FileSelector;
import com.beldetia.markush.model.BasicFragmentModel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

/** Shared steps of the Swing component tests: input, an editable model, the EDT, windows, popups and their buttons. */
public final class SwingTestSupport {

    /**
     * Only static helpers; no instances.
     */
    private SwingTestSupport() {
    }

    public static Molecule mol(String cxsmiles) throws Exception {
        return MolImporter.importMol(cxsmiles);
    }

    /** Scaffold R1-C6H4-R2; R1 = Cl, Br, CH2-R3; R2 = amino; R3 = hydroxy. */
    public static RgMolecule markush() throws Exception {
        // The fragment model builds the Markush, so R3 hangs under the third R1 member and is not
        // placed on the scaffold.
        BasicFragmentModel model = new BasicFragmentModel();
        model.setScaffold(mol("*c1ccc(*)cc1 |$_R1;;;;;_R2;;$|"));
        model.addFragments(1, List.of(mol("*Cl |$_AP1;$|"), mol("*Br |$_AP1;$|"), mol("*C* |$_AP1;;_R3$|")));
        model.addFragment(2, mol("*N |$_AP1;$|"));
        model.addFragment(3, mol("*O |$_AP1;$|"));
        return model.getMarkush();
    }

    /** Scaffold Ph-R1; R1 = methyl, Cl. */
    public static RgMolecule phenylMarkush() throws Exception {
        RgMolecule markush = new RgMolecule();
        markush.setRoot(mol("*c1ccccc1 |$_R1;;;;;;$|"));
        markush.addRgroup(1, mol("*C |$_AP1;$|"));
        markush.addRgroup(1, mol("*Cl |$_AP1;$|"));
        return markush;
    }

    /** An editable model behind the licence check: built read-only, then {@code editable} set. */
    public static GuiFragmentModel editableModel(Molecule markush) {
        // A read-only model is created first and its editable field is then set through
        // BehindLicenceCheck.
        GuiFragmentModel model = new GuiFragmentModel(markush, false);
        BehindLicenceCheck.set(model, "editable", true);
        return model;
    }

    /**
     * The result and any Exception are carried out of the EDT lambda in holders and rethrown here
     * on the test thread. An Error thrown by the task is not caught, so it surfaces from
     * invokeAndWait as an InvocationTargetException.
     */
    public static <T> T onEdt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /**
     * Adapts a void task to the Callable form by returning null.
     */
    public static void onEdt(ThrowingRunnable task) throws Exception {
        onEdt(() -> {
            task.run();
            return null;
        });
    }

    /**
     * Like Runnable, but may throw checked exceptions, so test lambdas can call importers and
     * model methods directly.
     */
    public interface ThrowingRunnable {
        void run() throws Exception;
    }

    /** Hides every window a test left open (dialogs, editors) and disposes the test's frame. */
    public static void closeAll(JFrame frame) throws Exception {
        // Hides every window in the JVM, not only those owned by this frame; only the frame itself
        // is disposed.
        onEdt(() -> {
            for (Window window : Window.getWindows()) {
                window.setVisible(false);
            }
            frame.dispose();
        });
    }

    /** Lets queued events (invokeLater, workers' done) run. */
    public static void flush() throws Exception {
        // The sleep gives background workers time to post their results; the empty EDT task then
        // returns only after everything queued before it has run, because the EDT runs events in
        // order.
        Thread.sleep(100);
        onEdt(() -> { });
    }

    public static JFrame show(JComponent component) throws Exception {
        return onEdt(() -> {
            JFrame frame = new JFrame();
            frame.add(component);
            frame.setSize(900, 700);
            frame.setVisible(true);
            return frame;
        });
    }

    /** Runs {@code action} on the EDT on the first showing window {@code accept} takes, waiting up to 10 s. */
    public static Thread whenWindowShows(Predicate<Window> accept, Consumer<Window> action) {
        // Polls 200 times at 50 ms, about 10 s. If nothing matches, the thread ends quietly and
        // the action never runs.
        Thread thread = new Thread(() -> {
            for (int i = 0; i < 200; i++) {
                for (Window window : Window.getWindows()) {
                    if (window.isShowing() && accept.test(window)) {
                        // invokeLater hands the action to the EDT without blocking this thread,
                        // for example while a modal dialog holds the EDT in its own loop.
                        SwingUtilities.invokeLater(() -> action.accept(window));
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
        // A daemon thread, so an unmatched wait does not keep the JVM alive; the thread is
        // returned so a caller can join it.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    public static Predicate<Window> titled(String title) {
        // Only JDialog and JFrame titles are compared; any other window yields null, which never
        // equals the title.
        return w -> title.equals(w instanceof JDialog ? ((JDialog) w).getTitle()
                : w instanceof JFrame ? ((JFrame) w).getTitle() : null);
    }

    /** The showing window with that title, waiting up to 10 s. */
    public static Window window(String title) throws Exception {
        // Same 10 s polling as whenWindowShows, but it sleeps on the calling thread and fails with
        // an AssertionError when no window matches.
        for (int i = 0; i < 200; i++) {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && titled(title).test(window)) {
                    return window;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no window " + title);
    }

    public static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        // A JMenu keeps its items in its popup, so getMenuComponents is used to reach submenu
        // items; the search is depth-first with the root first.
        for (Component child : root instanceof JMenu menu ? menu.getMenuComponents() : root.getComponents()) {
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }

    /** The first component of that type {@code test} takes. */
    public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        // Fails with an AssertionError rather than returning null when nothing matches.
        return find(root, type).stream().filter(test).findFirst()
                .orElseThrow(() -> new AssertionError("no " + type.getSimpleName() + " found"));
    }

    /** The button (or menu item, also inside submenus) with that text. */
    public static AbstractButton button(Container root, String text) {
        // The text must match exactly, including case.
        return find(root, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /** Right-clicks (popup trigger) the component at x, y; returns the popup menu that opened. */
    public static JPopupMenu popup(Component component, int x, int y) {
        // A synthetic press with the popup-trigger flag set, sent straight to the component, so it
        // works without a real mouse.
        component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                MouseEvent.BUTTON3_DOWN_MASK, x, y, 1, true, MouseEvent.BUTTON3));
        // Reads the opened popup from the first element of the menu selection path.
        JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
        // Clears the selection path so the popup does not stay selected for later events or tests.
        MenuSelectionManager.defaultManager().clearSelectedPath();
        return menu;
    }

    /** The directory a host remembers for file dialogs. */
    public static final class FileSelectorDirectory extends FileSelector.LastWorkingDirectoryManager {
        /**
         * The one folder returned for every key.
         */
        private final File dir;

        private FileSelectorDirectory(File dir) {
            this.dir = dir;
        }

        public static void use(File dir) {
            // Replaces the global manager, so every later file dialog in the JVM starts in this
            // folder.
            setGlobalManager(new FileSelectorDirectory(dir));
        }

        @Override
        protected Optional<File> loadLastWorkingDirectory(String key) {
            // The key is ignored; every dialog gets the same folder.
            return Optional.of(dir);
        }

        /**
         * Saving is a no-op, so choices made in a dialog never move the folder.
         */
        @Override
        protected void saveLastWorkingDirectory(String key, File directory) {
        }
    }
}
