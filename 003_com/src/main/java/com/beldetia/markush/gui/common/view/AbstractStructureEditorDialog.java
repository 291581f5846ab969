/*
 * Edits the original molecule of a StructureEditor in an MSketchPane held in a frame, then checks
 * and saves it. openDialog installs a checker configuration and an editor, loads the editor's
 * original molecule and shows the frame. OK compares the sketch with that original; if they
 * differ, a SaveWorker runs editor.check off the event thread, and its done step calls
 * editor.suggest and then editor.save. Any hiding of the frame runs cancel, which notifies the
 * current editor and drops the pending worker. editor is null outside an editing session, and a
 * non-null saveWorker means the checking state is on screen.
 */
package com.beldetia.markush.gui.common.view;

import beldetia.core.util.differ.Differ;
import beldetia.core.util.differ.SimpleDifferBuilder;
import beldetia.marvin.MolPrinter;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.common.UserSettings;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.icons.Icons;
import com.beldetia.markush.gui.common.model.StructureEditor;
import com.beldetia.markush.gui.util.DialogHandler;
import com.beldetia.markush.gui.util.MolPrinterFactory;
import com.beldetia.markush.gui.util.UserSettingsUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

abstract class AbstractStructureEditorDialog extends JFrame
{
    public static final Logger logger = Logger.getLogger(AbstractStructureEditorDialog.class.getName());

    private static final String CANNOT_SAVE_NOTIFICATION_TEXT = "This structure cannot be changed. Modifications will be discarded.";
    private static final String CANCEL_TEXT = "Cancel";
    private static final String CLOSE_TEXT = "Close";

    // How long the GUI may wait for a started check to finish before showing the checking state.
    private static final int MAX_MILLISECONDS_TO_BE_FROZEN_WHEN_CHECKING = 200;

    /**
     * Package-visible, so code in this package can reach the sketch pane directly.
     */
    final MSketchPane mSketch;
    private final JLabel cannotSaveNotification;
    private final JLabel checkingLabel;
    private final JButton saveButton;
    private final JButton cancelButton;
    private final UserSettings userSettings;
    private final Differ molDiffer;

    /**
     * Snapshot loaded into the sketch when the dialog opens. OK compares the sketch against it to
     * decide whether a check and save are needed at all.
     */
    private Molecule origMol;
    /**
     * Null whenever no editing session is open. closeDialogAfterSaving clears it before hiding, so
     * the cancel run by the hide listener does not call cancel on an editor that has just saved.
     */
    private StructureEditor editor = null;
    /**
     * The check in progress, if any. It is only replaced through setSaveWorker, which also
     * switches the button, the sketch and the checking label.
     */
    private SaveWorker saveWorker = null;
    /**
     * True until the first openDialog, which clears the sketch history a second time.
     */
    private boolean firstOpen = true;

    /**
     * When the owner window regains focus while this frame is visible, the frame is pulled back in
     * front of it and focused, so it stays above its owner as a dialog would.
     */
    AbstractStructureEditorDialog(final Window owner)
    {
        if (owner != null)
        {
            owner.addWindowFocusListener(new WindowAdapter()
            {
                @Override
                public void windowGainedFocus(final WindowEvent e)
                {
                    JFrame dialog = AbstractStructureEditorDialog.this;
                    if (dialog.isVisible())
                    {
                        dialog.requestFocus();
                        dialog.toFront();
                    }
                }
            });
        }
        setIconImage(Icons.getIcon("marvin/sketch_mode16.png").getImage());
        // Automatic structure checking is switched on from the start; openDialog toggles it to
        // restart the check for each new molecule.
        this.userSettings = UserSettingsUtils.newInstance();
        this.userSettings.setAutoCheckStructure(true);

        // prepare molDiffer
        SimpleDifferBuilder differBuilder = new SimpleDifferBuilder();
        // Document-level data is ignored in the comparison, so only differences in the molecule
        // itself count as a change.
        differBuilder.ignoreDocument(true);
        this.molDiffer = differBuilder.createDiffer();

        // Create the user interface
        mSketch = new MSketchPane(userSettings);
        // Preferred size of the sketch area; pack below sizes the frame around it.
        mSketch.setPreferredSize(new Dimension(800, 600));
        this.add(mSketch, BorderLayout.CENTER);

        JPanel southPanel = new JPanel(new BorderLayout());
        southPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 0));

        // Add buttons
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));

        checkingLabel = new JLabel("Checking...");
        checkingLabel.setVisible(false);

        saveButton = new JButton("OK");
        saveButton.setPreferredSize(AbstractDialog.BUTTON_SIZE);
        saveButton.addActionListener(this::onSaveButtonClicked);

        cancelButton = new JButton(CANCEL_TEXT);
        cancelButton.setPreferredSize(AbstractDialog.BUTTON_SIZE);
        cancelButton.addActionListener(this::onCancelButtonClicked);

        buttonPanel.add(checkingLabel);
        buttonPanel.add(saveButton);
        buttonPanel.add(cancelButton);

        southPanel.add(buttonPanel, BorderLayout.EAST);

        // Add cannot save notification
        cannotSaveNotification = new JLabel(CANNOT_SAVE_NOTIFICATION_TEXT, SwingConstants.CENTER);
        cannotSaveNotification.setVisible(false);
        southPanel.add(cannotSaveNotification, BorderLayout.CENTER);

        this.add(southPanel, BorderLayout.SOUTH);

        this.pack();
        // A null argument centres the frame on the screen. This runs after pack, so the final size
        // is already known.
        this.setLocationRelativeTo(null);

        // Set button bindings
        this.getRootPane().setDefaultButton(saveButton);

        // Set key bindings
        this.getRootPane().registerKeyboardAction(this::onSaveButtonClicked,
                KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // Ctrl+Q and Alt+X both act like the Cancel button.
        this.getRootPane().registerKeyboardAction(this::onCancelButtonClicked,
                KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_DOWN_MASK),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        this.getRootPane().registerKeyboardAction(this::onCancelButtonClicked,
                KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.ALT_DOWN_MASK),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // Disable probable undo operations
        this.getRootPane().registerKeyboardAction(AbstractStructureEditorDialog::nopListener,
                KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        this.getRootPane().registerKeyboardAction(AbstractStructureEditorDialog::nopListener,
                KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        this.getRootPane().registerKeyboardAction(AbstractStructureEditorDialog::nopListener,
                KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        this.addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentHidden(final ComponentEvent e)
            {
                cancel();
            }
        });
    }

    /**
     * Receives the undo and redo keystrokes bound in the constructor and ignores the event.
     */
    private static void nopListener(ActionEvent e)
    {
    }

    /**
     * Opens the dialog with preset installed checker configuration.
     *
     * @param checkerConfig an installed configurations
     * @param title the argument of the {@link #setTitle(String)}
     * @param structureEditor the argument of the {@link StructureEditor#canSave()},
     *                        which determines whether the structure can be modified in the dialog, and which
     *                        {@link StructureEditor#save(Molecule, boolean)} function is invoked with the
     *                        modified molecule at the termination of the dialogue.
     */
    void openDialog(final MarvinCheckerConfig checkerConfig, final String title, StructureEditor structureEditor)
    {
        // The checker URL is set on the shared user settings before the automatic check is
        // restarted in the private openDialog.
        userSettings.setCheckerConfigURL(checkerConfig.getUrl());
        setTitle(title);

        // A new editor is opening. Cancel the current editing
        this.cancel();

        // The previous editor was cancelled and cleared just above, so each session starts with
        // only this editor installed.
        editor = structureEditor;
        if (editor.canSave())
        {
            cannotSaveNotification.setVisible(false);
            saveButton.setVisible(true);
            cancelButton.setText(CANCEL_TEXT);
        }
        else
        {
            // A read-only editor gets the notice, no OK button and a Close button;
            // onSaveButtonClicked also checks the button's visibility, so Enter and Ctrl+S do
            // nothing then.
            cannotSaveNotification.setVisible(true);
            saveButton.setVisible(false);
            cancelButton.setText(CLOSE_TEXT);
        }

        openDialog();
    }

    /**
     * Requires editor to be set, because it reads the original molecule from it.
     */
    private void openDialog()
    {
        this.origMol = editor.getOriginal();

        // Update extra tools by the common options
        MolPrinter commonOpts = MolPrinterFactory.getCommonOptions();
        // The bits in 0x38 are always cleared, so those display options are never taken over from
        // the common options; all other bits are kept.
        this.mSketch.setDispopts(commonOpts.getDispopts() & ~0x38);
        this.mSketch.getMolPanel().setAtomPropertiesVisible(commonOpts.isAtomPropertiesVisible());
        this.mSketch.getMolPanel().setValencePropertyVisible(commonOpts.isValencePropertyVisible());
        this.mSketch.getMolPanel().setLigandOrderVisibility(commonOpts.getLigandOrderVisibility());
        this.mSketch.getMolPanel().setRLogicVisible(commonOpts.isRLogicVisible());

        // Colours are removed through the molecule's document, or through a new MDocument when the
        // molecule has none.
        ensureDocument(this.origMol).removeColorsFromMolecules();
        this.mSketch.clearHistory();
        this.mSketch.setMol(this.origMol);

        if (this.firstOpen)
        {
            // On the first opening clear the edit history once more after setting the molecule
            this.mSketch.clearHistory();
            this.firstOpen = false;
        }

        // Restart the automatic structure check
        this.userSettings.setAutoCheckStructure(false);
        // Switching the check off and back on restarts it for the molecule that was just loaded.
        this.userSettings.setAutoCheckStructure(true);

        this.setVisible(true);
        // The focus requests are queued until the events raised by showing the frame have been
        // processed.
        SwingUtilities.invokeLater(() -> {
            this.requestFocus();
            this.mSketch.getCanvasComponent().requestFocusInWindow();
        });
    }

    /**
     * Returns the molecule's existing document, or a new MDocument built from it when getDocument
     * gives null.
     */
    private static MDocument ensureDocument(final Molecule mol)
    {
        MDocument doc = mol.getDocument();
        return doc != null ? doc : new MDocument(mol);
    }

    /**
     * Cancels the editing. Frees the resources.
     */
    private void cancel()
    {
        // Null once the editor has saved or a session has already been cancelled, so editor.cancel
        // runs at most once per session.
        if (editor != null)
        {
            editor.cancel();
        }

        // Reset to unseen
        editor = null;
        setSaveWorker(null);
    }

    /**
     * Setting the same worker again is a no-op, which is why done() can call setSaveWorker(null)
     * after a fast check has already cleared the field. A previous unfinished worker is cancelled
     * without interrupting its thread.
     */
    private void setSaveWorker(SaveWorker saveWorker)
    {
        if (this.saveWorker == saveWorker)
        {
            return;
        }

        if (this.saveWorker != null && !this.saveWorker.isDone())
        {
            this.saveWorker.cancel(false);
        }

        if (saveWorker != null)
        {
            try
            {
                // Blocks the event thread for up to 200 ms. If the check finishes in time, the
                // field is stored as null and the checking state never appears; on a timeout or a
                // failure, the worker is kept and the checking state is shown.
                saveWorker.get(MAX_MILLISECONDS_TO_BE_FROZEN_WHEN_CHECKING, TimeUnit.MILLISECONDS);
                saveWorker = null;
            }
            catch (InterruptedException | ExecutionException | TimeoutException ignore)
            {
            }
        }

        this.saveWorker = saveWorker;

        // While a check runs, the OK button and the sketch are disabled so the molecule cannot
        // change under it; Cancel stays usable.
        final boolean checking = saveWorker != null;
        this.saveButton.setEnabled(!checking);
        mSketch.setEnabled(!checking);
        this.checkingLabel.setVisible(checking);
    }

    private void onSaveButtonClicked(ActionEvent e)
    {
        // The save button is hidden when the editor cannot save, so shortcuts do nothing then.
        if (!saveButton.isVisible())
        {
            return;
        }
        final Molecule mol = mSketch.getMol();
        // A null result from the differ means no difference was found, so the dialog closes
        // without checking or saving.
        if (molDiffer.diffStopFirst(origMol, mol) == null)
        {
            // no changes -> save won't do anything
            closeDialogAfterSaving();
        }
        else
        {
            // start calls execute and then setSaveWorker. Because done() also runs on the event
            // thread, it cannot run before setSaveWorker has returned.
            new SaveWorker(mol).start();
        }
    }

    private void closeDialogAfterSaving()
    {
        this.editor = null;
        this.setVisible(false);

        try
        {
            // The user settings are written each time a session closes this way; a write failure
            // is only logged and the dialog still closes.
            this.userSettings.save("Marvin settings for Markush Editor and ChemCurator applications");
        }
        catch (IOException ex)
        {
            logger.log(Level.WARNING, "Failed to save Marvin properties", ex);
        }
    }

    private void onCancelButtonClicked(ActionEvent e)
    {
        // Hiding is the whole action: the componentHidden listener then runs cancel. A plain
        // window close also hides a JFrame by default, so it takes the same path.
        this.setVisible(false);
    }

    private static void trimMoleculeTo2D(final Molecule molecule)
    {
        // Only a 3D molecule is changed: its dimension is set to 2 and every atom's Z is set to 0.
        // 2D and 0D molecules are left as they are.
        if (molecule.getDim() == 3)
        {
            // Only the X and Y coordinates of the canvas matter, drop the Z coordinates.
            molecule.setDim(2);
            for (MolAtom atom : molecule.atoms())
            {
                atom.setZ(0);
            }
        }
    }

    /**
     * Swing worker that runs the structure check in the background before saving.
     */
    private class SaveWorker extends SwingWorker<Optional<String>, Void>
    {
        private final Molecule molecule;

        private SaveWorker(final Molecule molecule)
        {
            this.molecule = molecule;
        }

        void start()
        {
            this.execute();
            setSaveWorker(this);
        }

        @Override
        protected Optional<String> doInBackground()
        {
            // Runs on a worker thread; an empty result means the check passed, and a present one
            // holds the message to show.
            return editor.check(molecule);
        }

        @Override
        protected void done()
        {
            // A worker replaced through setSaveWorker, or dropped by cancel, reaches this point
            // cancelled and must not touch the UI state or save.
            if (this.isCancelled())
            {
                // The checking has been cancelled, nothing to save
                return;
            }

            // Leaves the checking state before any dialog is shown, so OK and the sketch are
            // usable again if the check fails.
            setSaveWorker(null);
            if (!this.canSave())
            {
                // Errors found
                return;
            }

            StructureEditor.SuggestionContext context = suggest();
            // When the user cancels a suggestion, the sketch shows the context's molecule and the
            // frame stays open for more editing.
            if (context.isCancelled())
            {
                mSketch.setMol(context.molecule());
            }
            else
            {
                save(context.molecule());
            }
        }

        private boolean canSave()
        {
            try
            {
                // A check that throws is logged and blocks saving, as an illegal structure does.
                Optional<String> errorMessage = get();
                if (errorMessage.isPresent())
                {
                    DialogHandler.showErrorMessageDialog(AbstractStructureEditorDialog.this, errorMessage.get(),
                            "Illegal Structure");

                    return false;
                }

                return true;
            }
            catch (InterruptedException | ExecutionException e)
            {
                logger.log(Level.WARNING, e.getMessage(), e);
                DialogHandler.showErrorMessageDialog(AbstractStructureEditorDialog.this,
                        "The structure could not be checked.", "Illegal Structure");
                return false;
            }
        }

        private StructureEditor.SuggestionContext suggest()
        {
            // The callback appends a "Cancel" choice after the given options. With options [A, B],
            // the choices are [A, B, Cancel] and A is preselected. Picking B gives 1, which is
            // returned; picking Cancel gives 2, which is not below 2, so it returns empty, as
            // closing the option dialog does.
            return editor.suggest(molecule, (message, title, options) -> {
                Object[] opts = Stream.concat(options.stream(), Stream.of("Cancel")).toArray();

                int answer = DialogHandler.showOptionDialog(AbstractStructureEditorDialog.this, message, title,
                        JOptionPane.QUESTION_MESSAGE, null, opts, options.get(0));

                return answer != JOptionPane.CLOSED_OPTION && answer < options.size()
                        ? Optional.of(answer)
                        : Optional.empty();
            });
        }

        private void save(Molecule molecule)
        {
            // The selection is cleared in the sketch before the molecule is flattened to 2D and
            // handed to editor.save; the dialog is closed afterwards.
            mSketch.getMolPanel().getEditor().getContext().unselect();
            trimMoleculeTo2D(molecule);
            editor.save(molecule, false);
            closeDialogAfterSaving();
        }
    }

    enum MarvinCheckerConfig
    {
        /**
         * Each constant takes its checker configuration URL from UserSettingsUtils when the enum
         * is initialised; openDialog copies it into the user settings.
         */
        GENERAL(UserSettingsUtils.getGeneralCheckerUrl()),

        COMPOUND(UserSettingsUtils.getCompoundCheckerUrl()),
        FRAGMENT(UserSettingsUtils.getFragmentCheckerUrl());

        private final String url;

        MarvinCheckerConfig(String url)
        {
            this.url = url;
        }

        public String getUrl()
        {
            return url;
        }
    }
}
