/*
 * Edits the scaffold's FileSegment property of a fragment model in a dialog with a single text
 * field. The field starts with the property's current value, and every edit re-runs
 * VmnFileSegmentChecker; the label shows either the checker's error in red or Valid in green. Save
 * writes the field's text into a copy of the scaffold and hands that copy back to the model, and
 * Cancel only closes the dialog.
 */
package com.beldetia.markush.gui.editor.view;

import beldetia.checkers.vmn.VmnFileSegmentChecker;
import beldetia.struc.Molecule;

import com.beldetia.markush.gui.common.view.AbstractDialog;
import com.beldetia.markush.gui.editor.model.GuiFragmentModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Optional;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class VmnFileSegmentDialog extends AbstractDialog {

    private static final String VALID_MSG = "<html><font color=#008000>Valid.</font></html>";
    private static final String ERROR_MSG = "<html><font color=#ff0000>%s</font></html>";

    private final GuiFragmentModel fragModel;
    private final JTextField fileSegmentInput = new JTextField("", 35);
    private final JLabel errorLabel = new JLabel("");

    /**
     * Lays out the label and field in one row and the status label in a second row below it,
     * separated by a vertical gap.
     */
    VmnFileSegmentDialog(Component dialogParent, GuiFragmentModel fragModel){
        super("Edit File Segments", "Save", "Cancel", true);
        
        JPanel inputPane = new JPanel();
        inputPane.setLayout(new BoxLayout(inputPane, BoxLayout.X_AXIS));
        JLabel inputLabel = new JLabel("File segments:");
        inputPane.add(inputLabel);   
        inputPane.add(Box.createHorizontalStrut(10));
        inputPane.add(fileSegmentInput);
        
        JPanel errorPane = new JPanel();
        errorPane.setLayout(new BoxLayout(errorPane, BoxLayout.X_AXIS));
        errorPane.add(errorLabel);
        
        JPanel mainPane = new JPanel();
        mainPane.setLayout(new BoxLayout(mainPane, BoxLayout.Y_AXIS));
        mainPane.add(inputPane);
        mainPane.add(Box.createVerticalStrut(10));
        mainPane.add(errorPane);
        
        contentPane.add(mainPane, BorderLayout.CENTER);
        
        this.fragModel = fragModel;
        // If the property is absent the field stays empty; a non-string value is shown through its
        // toString.
        Object fileSegmentProp = fragModel.getScaffold().getPropertyObject("FileSegment");
        if (fileSegmentProp != null) {
            fileSegmentInput.setText(fileSegmentProp.toString());
        }

        // Checks the initial text at once, so the status label is correct before the user types
        // anything, including when the field is empty.
        updateErrorLabel();

        // The dialog is packed first so that its size is known when it is positioned relative to
        // the parent.
        pack();
        setLocationRelativeTo(dialogParent);
        
        // All three document callbacks re-check, so every insertion, removal or attribute change
        // updates the label; the prefill needs no event because updateErrorLabel already ran for
        // it.
        fileSegmentInput.getDocument().addDocumentListener(new DocumentListener(){

            @Override
            public void insertUpdate(DocumentEvent e) {
                updateErrorLabel();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateErrorLabel();

            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                updateErrorLabel(); 
            }
            
        });

    } 
    
    /**
     * The checker returns an empty Optional for valid text; otherwise the error's toString is
     * placed into the red HTML template.
     */
    private void updateErrorLabel() {
        Optional<VmnFileSegmentChecker.FileSegmentError> error = VmnFileSegmentChecker
                .checkFileSegment(fileSegmentInput.getText());

        if (error.isPresent()) {
            errorLabel.setText(String.format(ERROR_MSG, error.get().toString()));
        } else {
            errorLabel.setText(VALID_MSG);
        }
    }
    
    @Override
    protected void onOK() {
        // Works on a clone rather than on the scaffold the model holds, and then passes the new
        // object to setScaffold.
        Molecule scaffold = fragModel.getScaffold().clone();
        scaffold.setProperty("FileSegment", fileSegmentInput.getText());
        fragModel.setScaffold(scaffold, false);
        dispose();
    }

    @Override
    protected void onCancel() {
        dispose();
    }  
        
}
