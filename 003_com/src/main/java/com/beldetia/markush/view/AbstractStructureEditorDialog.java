/*
 * Dialog around a Marvin sketch pane that lets the user edit a molecule taken from a
 * StructureEditor. openDialog installs the editor, chooses editable or read-only mode from
 * canSave, loads the editor's molecule and shows the dialog. On OK the sketch is compared with the
 * loaded molecule: an unchanged sketch closes at once, and otherwise a SaveWorker runs
 * editor.check in the background. Back on the event thread, the worker either reports the error or
 * flattens the molecule to 2D, saves it and closes. Every hide passes through componentHidden,
 * which cancels the current editor and any running check.
 */
package com.beldetia.markush.view;

import beldetia.core.util.differ.Differ;
import beldetia.core.util.differ.SimpleDifferBuilder;
import beldetia.marvin.MolPrinter;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.common.UserSettings;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.icons.Icons;
import com.beldetia.markush.gui.util.DialogHandler;
import com.beldetia.markush.gui.util.MolPrinterFactory;
import com.beldetia.markush.gui.util.StructureEditor;
import com.beldetia.markush.gui.util.UserSettingsUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * A dialog to view and edit a given Structure of a property/column.
 */
abstract class AbstractStructureEditorDialog extends JDialog {
    public static final Logger logger = Logger.getLogger(AbstractStructureEditorDialog.class.getName());

    private static final String CANNOT_SAVE_NOTIFICATION_TEXT = "This structure cannot be changed. Modifications will be discarded.";

    private static final String CANCEL_TEXT = "Cancel";
    private static final String CLOSE_TEXT = "Close";


    /**
     * Each constant reads its checker URL once, when the enum is initialised; openDialog copies it
     * into userSettings.
     */
    enum MarvinCheckerConfig {
        GENERAL(UserSettingsUtils.getGeneralCheckerUrl()),
        COMPOUND(UserSettingsUtils.getCompoundCheckerUrl()),
        FRAGMENT(UserSettingsUtils.getFragmentCheckerUrl());

        private final String url;
        MarvinCheckerConfig(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * For molecule validation and cleanup with MChecker, we need a differ and marvin settings.
     */
    private final UserSettings userSettings;
    /**
     * Built with ignoreDocument(true); onSaveButtonClicked treats a null diffStopFirst result as
     * no change.
     */
    private final Differ molDiffer;

    final MSketchPane mSketch;
    private final JLabel cannotSaveNotification;
    private final JLabel checkingLabel;
    private final JButton saveButton;
    private final JButton cancelButton;

    /**
     * The editor being served; it is null while hidden or after a successful save.
     */
    private StructureEditor editor = null;
    /**
     * Molecule loaded at open time, used as the baseline for the comparison on OK.
     */
    private Molecule origMol;
    /**
     * Non-null while a check runs; only changed through setSaveWorker, which keeps the checking UI
     * in step.
     */
    private SaveWorker saveWorker = null;

    /**
     * Lets openDialog clear the undo history a second time after the very first setMol.
     */
    private boolean firstOpen = true;

    AbstractStructureEditorDialog(Window owner) {
        super(owner);
        setIconImage(Icons.getIcon("marvin/sketch_mode16.png").getImage());

        userSettings = UserSettingsUtils.newInstance();
        userSettings.setAutoCheckStructure(true); // Validate the molecule upon saving
        SimpleDifferBuilder differBuilder = new SimpleDifferBuilder();
        differBuilder.ignoreDocument(true);
        molDiffer = differBuilder.createDiffer();

        mSketch = new MSketchPane(userSettings);
        mSketch.setPreferredSize(new Dimension(800, 600)); // Start small
        add(mSketch, BorderLayout.CENTER);

        JPanel southPanel = new JPanel(new BorderLayout());
        southPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 0));
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));

        // The label to show that the molecule is being checked
        checkingLabel = new JLabel("Checking...");
        checkingLabel.setVisible(false);

        // The save button also checks the structure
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

        cannotSaveNotification = new JLabel(CANNOT_SAVE_NOTIFICATION_TEXT, SwingConstants.CENTER);
        cannotSaveNotification.setVisible(false);
        southPanel.add(cannotSaveNotification, BorderLayout.CENTER);

        add(southPanel, BorderLayout.SOUTH);

        pack();
        // A null argument centres the dialog on the screen.
        setLocationRelativeTo(null);

        getRootPane().setDefaultButton(saveButton);
        // Ctrl+S reuses the OK handler, whose visibility guard makes it do nothing in read-only
        // mode; Ctrl+Q and Alt+X act like Cancel.
        getRootPane().registerKeyboardAction(this::onSaveButtonClicked,
            KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_DOWN_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        getRootPane().registerKeyboardAction(this::onCancelButtonClicked,
            KeyStroke.getKeyStroke(KeyEvent.VK_Q, KeyEvent.CTRL_DOWN_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        getRootPane().registerKeyboardAction(this::onCancelButtonClicked,
            KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.ALT_DOWN_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        getRootPane().registerKeyboardAction(AbstractStructureEditorDialog::nopListener,
            KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyEvent.CTRL_DOWN_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        getRootPane().registerKeyboardAction(AbstractStructureEditorDialog::nopListener,
            KeyStroke.getKeyStroke(KeyEvent.VK_Y, KeyEvent.CTRL_DOWN_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        getRootPane().registerKeyboardAction(AbstractStructureEditorDialog::nopListener,
            KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // Runs after any hide, including the window's close box, which hides a JDialog by default.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentHidden(ComponentEvent e) {
                if (editor != null) {
                    editor.cancel();
                }
                editor = null;
                // Also cancels a check still in progress and resets the checking label, the OK
                // button and the sketch.
                setSaveWorker(null);
            }
        });
    }

    /**
     * Swallows the undo and redo key combinations so they are not performed over the sketch.
     */
    private static void nopListener(ActionEvent e) {
        //do nothing;
    }

    void openDialog(MarvinCheckerConfig checkerConfig, String title, StructureEditor newEditor) {
        userSettings.setCheckerConfigURL(checkerConfig.getUrl());
        setTitle(title);
        // A previous editor that is still attached is cancelled before it is replaced.
        if (editor != null) {
            editor.cancel();
        }
        editor = newEditor;
        // Read-only editors hide OK, show the notice and relabel Cancel as Close; editable ones
        // restore all three.
        if (editor.canSave()) {
            cannotSaveNotification.setVisible(false);
            saveButton.setVisible(true);
            cancelButton.setText(CANCEL_TEXT);
        } else {
            cannotSaveNotification.setVisible(true);
            saveButton.setVisible(false);
            cancelButton.setText(CLOSE_TEXT);
        }
        openDialog();
    }

    private void openDialog() {
        origMol = editor.get();
        MolPrinter commonOpts = MolPrinterFactory.getCommonOptions();

        // No atom number, color or highlight rendering
        mSketch.setDispopts(commonOpts.getDispopts() & ~0x38);

        mSketch.getMolPanel().setAtomPropertiesVisible(commonOpts.isAtomPropertiesVisible());
        mSketch.getMolPanel().setValencePropertyVisible(commonOpts.isValencePropertyVisible());
        mSketch.getMolPanel().setLigandOrderVisibility(commonOpts.getLigandOrderVisibility());
        mSketch.getMolPanel().setRLogicVisible(commonOpts.isRLogicVisible());
        // ensureDocument gives a molecule without a document a new one, so colour removal always
        // has a document to act on.
        ensureDocument(origMol).removeColorsFromMolecules();
        mSketch.clearHistory(); // Clear before setMol
        mSketch.setMol(origMol);

        if (firstOpen) {
            mSketch.clearHistory(); // Clear first sketch initialization
            firstOpen = false;
        }

        // Refresh Marvin checking setting
        userSettings.setAutoCheckStructure(false);
        userSettings.setAutoCheckStructure(true);
        setVisible(true);
        // Deferred so focus is requested after the dialog is shown; the sketch canvas then
        // receives keystrokes.
        SwingUtilities.invokeLater(() -> {
            requestFocus();
            mSketch.getCanvasComponent().requestFocusInWindow();
        });
    }

    private static MDocument ensureDocument(Molecule mol) {
        MDocument doc = mol.getDocument();
        return doc != null
            ? doc : new MDocument(mol);
    }

    private void setSaveWorker(SaveWorker saveWorker) {
        // Only an unfinished worker is cancelled, without interrupting it, and its done() then
        // returns early.
        if (this.saveWorker != null && !this.saveWorker.isDone()) {
            this.saveWorker.cancel(false);
        }
        this.saveWorker = saveWorker;
        // While checking, the label is shown and OK and the sketch are disabled.
        final boolean checking = saveWorker != null;
        checkingLabel.setVisible(checking);
        saveButton.setEnabled(!checking);
        mSketch.setEnabled(!checking);
        // The Cancel button stays enabled, so closing the dialog interrupts the check
    }

    private void onSaveButtonClicked(ActionEvent e) {
        // Reached from Ctrl+S even when OK is hidden, so read-only mode stops here.
        if (!saveButton.isVisible()) {
            return;
        }
        final Molecule mol = mSketch.getMol();
        // An unchanged sketch closes without checking or saving.
        if (molDiffer.diffStopFirst(origMol, mol) == null) {
            closeDialogAfterSaving();
        } else {
            new SaveWorker(mol).start();
        }
    }

    private void closeDialogAfterSaving() {
        // Cleared before hiding so componentHidden does not call cancel on this editor.
        editor = null;
        setVisible(false);
        try {
            // Settings are written on each close through OK, whether or not anything was saved; a
            // failed write is only logged.
            userSettings.save("Marvin settings for Markush Editor and ChemCurator applications");
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Failed to save Marvin properties", ex);
        }
    }

    private void onCancelButtonClicked(ActionEvent e) {
        // Hiding triggers componentHidden, which cancels the editor and any check; nothing is
        // saved.
        setVisible(false);
    }

    /**
     * Only 3D molecules change: the dimension is set to 2 and every atom's Z is set to 0, while 2D
     * molecules are left as they are.
     */
    private static void trimMoleculeTo2D(Molecule molecule) {
        // Since we set to 2D anyway we can reset the Z coordinates
        if (molecule.getDim() == 3) {
            molecule.setDim(2);
            for (MolAtom atom : molecule.atoms()) {
                // Flatten atom position to Z=0
                atom.setZ(0);
            }
        }
    }

    /**
     * The result is an error message, or empty when the structure passed the check.
     */
    private class SaveWorker extends SwingWorker<Optional<String>, Void> {

        private final Molecule molecule;

        private SaveWorker(Molecule molecule) {
            this.molecule = molecule;
        }

        void start() {
            // Registered before execute so the checking state is visible, and any older worker is
            // cancelled, before the background work starts.
            setSaveWorker(this);
            execute();
        }

        @Override
        protected Optional<String> doInBackground() {
            // Runs off the event thread and reads the editor field at that moment.
            return editor.check(molecule);
        }

        @Override
        protected void done() {
            // A cancelled worker leaves the UI alone, since setSaveWorker has already reset it or
            // installed a newer worker.
            if (isCancelled()) {
                return;
            }
            setSaveWorker(null);
            Optional<String> errorMessage;
            try {
                // done runs after completion, so get does not block; a check that threw becomes a
                // generic error message.
                errorMessage = get();
            } catch (InterruptedException | ExecutionException e) {
                logger.log(Level.WARNING, e.getMessage(), e);
                errorMessage = Optional.of("The structure could not be checked.");
            }
            if (errorMessage.isPresent()) {
                // The dialog stays open with OK and the sketch re-enabled by setSaveWorker(null)
                // above, so the user can correct the structure.
                DialogHandler.showErrorMessageDialog(AbstractStructureEditorDialog.this, errorMessage.get(), "Illegal Structure");
            } else {
                // Unselect the molecule before saving it
                mSketch.getMolPanel().getEditor().getContext().unselect();
                // Flattened only after the check has passed, just before saving.
                trimMoleculeTo2D(molecule);
                editor.save(molecule, false);
                closeDialogAfterSaving();
            }
        }
    }
}
