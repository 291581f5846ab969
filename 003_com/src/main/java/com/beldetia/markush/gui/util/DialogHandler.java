/*
 * Routes the application's dialog requests through one replaceable handler that shows Swing
 * dialogs or, when no display is available, writes the messages to a log. The static helpers wrap
 * the parent component in a supplier and forward to the current global handler, which subclasses
 * may swap through setGlobalHandler. The Swing handler runs each dialog on the event dispatch
 * thread and blocks the caller for dialogs that return an answer. The console handler logs the
 * message and returns a no-answer value. Nested classes build the detailed-message panel and the
 * verified text-input dialog.
 */
package com.beldetia.markush.gui.util;

import com.beldetia.markush.gui.common.view.VerifiedInputDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Handler which is responsible for showing dialogs. It is able to show graphical dialogs or simple messages on the
 * console. Behaviour of methods which show dialogs can be overridden by custom implementations, which can be set as the
 * global handler.
 */
public abstract class DialogHandler {

    private static final Logger logger = Logger.getLogger(DialogHandler.class.getName());

    /**
     * Handler which is used by the utility methods of this class. By default it's set to a console dialog handler in
     * headless mode, otherwise it's initialized with a Swing dialog handler.
     */
    private static volatile DialogHandler globalHandler = createDefaultInstance();

    protected DialogHandler() {
    }

    private static DialogHandler createDefaultInstance() {
        // Headless detection happens once, when the class is initialized; a handler installed
        // later through setGlobalHandler replaces this choice.
        return GraphicsEnvironment.isHeadless() ? new ConsoleDialogHandler() : new SwingDialogHandler();
    }

    protected static DialogHandler getGlobalHandler() {
        return globalHandler;
    }

    /**
     * Allows to override behaviour of the dialog methods by custom implementations by replacing the global handler.
     */
    protected static void setGlobalHandler(DialogHandler handler) {
        // The field is volatile, so a handler set here is seen by callers on any thread from their
        // next dialog call onward.
        globalHandler = handler;
    }

    /**
     * Shows an information message dialog.
     */
    public static void showInfoMessageDialog(Component parentComponent, Object message, String title) {
        // The parent is wrapped in a supplier so the Swing handler can fetch it on the event
        // dispatch thread at the moment the dialog opens.
        globalHandler.showMessageDialog(() -> parentComponent, message, title, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Shows a warning message dialog.
     */
    public static void showWarningMessageDialog(Component parentComponent, Object message, String title) {
        globalHandler.showMessageDialog(() -> parentComponent, message, title, JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Shows an error message dialog.
     */
    public static void showErrorMessageDialog(Component parentComponent, Object message, String title) {
        globalHandler.showMessageDialog(() -> parentComponent, message, title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Shows a confirmation dialog.
     */
    public static int showConfirmDialog(Component parentComponent, Object message, String title, int optionType,
            int messageType) {
        return globalHandler.showConfirmDialog(() -> parentComponent, message, title, optionType, messageType);
    }

    /**
     * Returns the index of the chosen option, or JOptionPane.CLOSED_OPTION when the dialog is
     * closed, cannot be shown, or runs headless.
     */
    public static int showOptionDialog(Component parentComponent, Object message, String title, int messageType,
            Icon icon, Object[] options, Object initialValue) {
        return globalHandler.showOptionDialog(() -> parentComponent, message, title, messageType, icon, options,
                initialValue);
    }

    /**
     * Shows an input dialog.
     *
     * @return the value entered by the user.
     */
    public static Object showInputDialog(Component parentComponent, Object message, String title,
            Object initialValue) {
        // Uses a plain message with no icon and no selection list, so the user gets a free text
        // field pre-filled with initialValue; null means cancelled or headless.
        return showInputDialog(parentComponent, message, title, JOptionPane.PLAIN_MESSAGE, null, null,
                initialValue);
    }

    public static Object showInputDialog(Component parentComponent, Object message, String title, int messageType,
            Icon icon, Object[] selectionValues, Object initialValue) {
        return globalHandler.showInputDialog(() -> parentComponent, message, title, messageType, icon, selectionValues,
                initialValue);
    }

    /**
     * Shows a dialog which asks the user to decide how new structures should be added to a collection. For example the
     * user can choose to replace the structures of the collection with the new structures or append the new structures
     * to the collection.
     */
    public static AdditionMode showStructureAdditionModeDialog(Supplier<Component> parentSupplier) {
        return showAdditionModeDialog(parentSupplier, "This collection is not empty. "
                + "Do you want to replace its contents or append the new structures ? ");
    }

    protected static AdditionMode showAdditionModeDialog(Supplier<Component> parentSupplier, String message) {
        // The order matters: the chosen index is compared against YES_OPTION (0) and NO_OPTION (1)
        // below, so Replace must stay first and Append second.
        String[] options = new String[]{ "Replace", "Append", "Cancel" };
        JPanel panel = new JPanel();
        panel.add(new JLabel(message), BorderLayout.CENTER);

        // Calls the handler directly with the caller's supplier instead of going through the
        // public showOptionDialog, so the parent is still resolved only when the dialog opens.
        int result = globalHandler.showOptionDialog(parentSupplier, panel, "Confirmation",
                JOptionPane.QUESTION_MESSAGE, null, options,
                options[0]);
        // Example: clicking Append returns index 1, which equals NO_OPTION and yields APPEND;
        // Cancel (2), closing the window (-1) and the console handler's CLOSED_OPTION all fall to
        // the default branch.
        switch (result) {
            case JOptionPane.YES_OPTION:
                return AdditionMode.REPLACE;
            case JOptionPane.NO_OPTION:
                return AdditionMode.APPEND;
            default:
                // Cancelling or closing the dialog never replaces the structures
                return AdditionMode.CANCEL;
        }
    }

    public static String showVerifiedInputDialog(Component parentComponent, String message, String title,
            String approveText, String initialValue, Function<String, Optional<String>> verifier) {
        // Returns the text the verifier accepted, or null when the user cancels or no dialog can
        // be shown.
        return globalHandler.showVerifiedInputDialog(() -> parentComponent, message, title, approveText, initialValue,
                verifier);
    }

    /**
     * Creates an info dialog message with a main message and detail message under it.
     */
    public static JPanel createDialogMessageWithDetails(String message, String details, int heightOfDetails,
            int widthOfDetails) {
        // Because this panel's toString joins the message and the details, the console handler
        // logs both when the panel is passed as a message.
        return new DialogMessageWithDetails(message, details, heightOfDetails, widthOfDetails);
    }

    /**
     * Shows a message dialog.
     */
    public abstract void showMessageDialog(Supplier<Component> parentComponentSupplier, Object message, String title,
            int messageType);

    /**
     * Shows a confirmation dialog.
     */
    public abstract int showConfirmDialog(Supplier<Component> parentComponentSupplier, Object message, String title,
            int optionType, int messageType);

    /**
     * Shows an option dialog.
     */
    public abstract int showOptionDialog(Supplier<Component> parentComponentSupplier, Object message, String title,
            int messageType, Icon icon, Object[] options, Object initialValue);

    /**
     * Shows an input dialog.
     */
    public abstract Object showInputDialog(Supplier<Component> parentComponentSupplier, Object message,
            String title, int messageType, Icon icon, Object[] selectionValues,
            Object initialValue);

    public abstract String showVerifiedInputDialog(Supplier<Component> parentComponentSupplier, String message,
            String title, String approveText, String initialValue,
            Function<String, Optional<String>> verifier);

    /**
     * Answer of showAdditionModeDialog; CANCEL also covers a closed dialog and headless runs.
     */
    public enum AdditionMode {
        REPLACE,
        APPEND,
        CANCEL;
    }

    /**
     * Dialog handler for headless environments.
     */
    protected static class ConsoleDialogHandler extends DialogHandler {

        @Override
        public void showMessageDialog(Supplier<Component> parentComponentSupplier, Object message, String title,
                int messageType) {
            // Title and parent are ignored here; only the message text reaches the log.
            logMessage(message, messageType);
        }

        @Override
        public int showConfirmDialog(Supplier<Component> parentComponentSupplier, Object message, String title,
                int optionType, int messageType) {
            logMessage(message, messageType);
            // CLOSED_OPTION tells callers that no choice was made, which for example makes
            // showAdditionModeDialog return CANCEL.
            return JOptionPane.CLOSED_OPTION;
        }

        @Override
        public int showOptionDialog(Supplier<Component> parentComponentSupplier, Object message, String title,
                int messageType, Icon icon, Object[] options, Object initialValue) {
            logMessage(message, messageType);
            return JOptionPane.CLOSED_OPTION;
        }

        @Override
        public Object showInputDialog(Supplier<Component> parentComponentSupplier, Object message, String title,
                int messageType, Icon icon, Object[] selectionValues,
                Object initialValue) {
            logMessage(message, messageType);
            // Null is the same value JOptionPane returns for a cancelled input dialog.
            return null;
        }

        @Override
        public String showVerifiedInputDialog(Supplier<Component> parentComponentSupplier, String message,
                String title, String approveText, String initialValue,
                Function<String, Optional<String>> verifier) {
            logMessage(message, JOptionPane.PLAIN_MESSAGE);
            return null;
        }

        /**
         * Maps the message type onto a log level: errors become SEVERE, warnings WARNING, and
         * every other type, including plain and question messages, INFO; the message is rendered
         * with toString.
         */
        private static void logMessage(Object message, int messageType) {
            if (messageType == JOptionPane.ERROR_MESSAGE) {
                logger.severe(message.toString());
            } else if (messageType == JOptionPane.WARNING_MESSAGE) {
                logger.warning(message.toString());
            } else {
                logger.info(message.toString());
            }
        }

    }

    /**
     * Dialog handler for environments where graphical UI is allowed.
     */
    protected static class SwingDialogHandler extends DialogHandler {

        @Override
        public void showMessageDialog(Supplier<Component> parentComponentSupplier, Object message, String title,
                int messageType) {
            // The supplier is evaluated inside the action, so the parent is looked up on the event
            // dispatch thread.
            Runnable action = () -> JOptionPane.showMessageDialog(parentComponentSupplier.get(), message, title, messageType);
            // Message dialogs return nothing, so off the event dispatch thread the call is queued
            // with invokeLater and returns at once instead of waiting for the user.
            if (SwingUtilities.isEventDispatchThread()) {
                action.run();
            } else {
                SwingUtilities.invokeLater(action);
            }
        }

        @Override
        public int showConfirmDialog(Supplier<Component> parentComponentSupplier, Object message, String title,
                int optionType, int messageType) {
            return callOnEdtAndWait(() -> JOptionPane.showConfirmDialog(parentComponentSupplier.get(), message,
                    title, optionType, messageType), JOptionPane.CLOSED_OPTION);
        }

        @Override
        public int showOptionDialog(Supplier<Component> parentComponentSupplier, Object message, String title,
                int messageType, Icon icon, Object[] options, Object initialValue) {
            // The option type is fixed to YES_NO_CANCEL_OPTION; with custom options the returned
            // value is the index of the clicked option.
            return callOnEdtAndWait(() -> JOptionPane.showOptionDialog(parentComponentSupplier.get(), message,
                    title, JOptionPane.YES_NO_CANCEL_OPTION, messageType, icon, options, initialValue),
                JOptionPane.CLOSED_OPTION);
        }

        @Override
        public Object showInputDialog(Supplier<Component> parentComponentSupplier, Object message, String title,
                int messageType, Icon icon, Object[] selectionValues, Object initialValue) {
            return callOnEdtAndWait(() -> JOptionPane.showInputDialog(parentComponentSupplier.get(), message, title,
                messageType, icon, selectionValues, initialValue), null);
        }

        @Override
        public String showVerifiedInputDialog(Supplier<Component> parentComponentSupplier, String message,
                String title, String approveText, String initialValue,
                Function<String, Optional<String>> verifier) {
            // Building, showing and reading the dialog all happen in one task on the event
            // dispatch thread; setVisible blocks because the dialog is application-modal, so
            // result is read only after the dialog closes.
            return callOnEdtAndWait(() -> {
                SimpleVerifiedInputDialog dialog = new SimpleVerifiedInputDialog(parentComponentSupplier.get(), message, title, approveText,
                        initialValue, verifier);
                dialog.setVisible(true);
                return dialog.result;
            }, null);
        }

        /**
         * Runs the callable on the event dispatch thread and returns its value, blocking the
         * calling thread until it finishes; any exception, including one thrown by the callable,
         * is logged and replaced by the given fallback.
         */
        private static <R> R callOnEdtAndWait(Callable<R> callable, R resultInCaseOfException) {
            try {
                // On the event dispatch thread the callable runs directly, because invokeAndWait
                // refuses to be called from that thread.
                if (SwingUtilities.isEventDispatchThread()) {
                    return callable.call();
                } else {
                    // A FutureTask carries the callable's result or exception back across threads;
                    // task.get rethrows a failure wrapped in ExecutionException, which the catch
                    // below turns into the fallback.
                    FutureTask<R> task = new FutureTask<>(callable);
                    SwingUtilities.invokeAndWait(task);
                    return task.get();
                }
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    // Restores the interrupt flag that was cleared when the exception was thrown,
                    // so code further up the stack can still see the interruption.
                    Thread.currentThread().interrupt();
                }
                logger.log(Level.WARNING, "Dialog could not be shown", e);
                return resultInCaseOfException;
            }
        }

    }

    /**
     * Panel which shows a message with its details below it in a scrollable text area of a given size.
     */
    private static class DialogMessageWithDetails extends JPanel {

        private final String message;
        private final String details;

        /**
         * heightOfDetails and widthOfDetails are the text area's rows and columns, which set the
         * preferred size of the scroll pane.
         */
        private DialogMessageWithDetails(String message, String details, int heightOfDetails, int widthOfDetails) {
            this.message = message;
            this.details = details;

            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

            JLabel label = new JLabel(message);
            // The 8-pixel bottom border leaves a gap between the label and the details area.
            label.setBorder(new EmptyBorder(0, 0, 8, 0));
            // Both children are left aligned, because in a vertical BoxLayout different alignments
            // would offset them from each other.
            label.setAlignmentX(LEFT_ALIGNMENT);

            final JTextArea textArea = new JTextArea(details, heightOfDetails, widthOfDetails);
            textArea.setEditable(false);

            JScrollPane scrollPane = new JScrollPane(textArea);
            scrollPane.setAlignmentX(LEFT_ALIGNMENT);

            add(label);
            add(scrollPane);
        }

        @Override
        public String toString() {
            // Example: message Failed and details trace produce Failed and trace on two separate
            // lines, which is the text the console handler logs.
            return message + System.lineSeparator() + details;
        }

    }

    private static class SimpleVerifiedInputDialog extends VerifiedInputDialog {

        private final Function<String, Optional<String>> verifier;

        /**
         * Stays null unless onSuccess runs, so a cancelled dialog yields null.
         */
        String result = null;

        protected SimpleVerifiedInputDialog(Component parentComponent, String message, String title, String approveText,
                String initialValue, Function<String, Optional<String>> verifier) {
            super(title, approveText);
            this.verifier = verifier;

            // Pre-fills the inherited text field with the caller's initial value.
            textInput.setText(initialValue);

            addInputComponent(message, textInput, false);

            pack();

            setLocationRelativeTo(parentComponent);

            // Application modality makes setVisible(true) block until the dialog closes, which
            // showVerifiedInputDialog relies on before it reads result.
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        }

        @Override
        protected Optional<String> verify(String s) {
            // Delegates the check to the caller's function.
            return verifier.apply(s);
        }

        @Override
        protected void onSuccess(String s) {
            // Receives the accepted input; the stored value becomes the return value of
            // showVerifiedInputDialog.
            result = s;
        }

    }

}
