package com.beldetia.markush.gui.common.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.Optional;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Base class for dialogs that receive textual input from users that need
 * verification. These dialogs cannot be accepted if their contents cannot
 * pass validation.
 *
 */
public abstract class VerifiedInputDialog extends AbstractDialog {

    private static final int LABEL_WIDTH = 100;
    private static final int TEXT_FIELD_COLUMNS = 20;

    /**
     * Subclasses should add their input components to this panel.
     */
    protected final JPanel mainPanel;

    /**
     * Verified text input. Listeners are added to this text field.
     */
    protected final JTextField textInput;

    protected VerifiedInputDialog(String title, String approveText) {
        super(title, approveText, "Cancel", true);

        textInput = new JTextField("", TEXT_FIELD_COLUMNS);
        mainPanel = new JPanel();

        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        contentPane.add(mainPanel, BorderLayout.CENTER);

        // Verification runs on every document change only. Until the first edit, the OK button
        // keeps its initial state.
        textInput.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                verify(textInput);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                verify(textInput);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                verify(textInput);
            }
        });
    }

    /**
     * Horizontal: label and component share their own row, with the label fixed at 100 pixels wide
     * so fields line up across rows. Vertical: label and component go straight into mainPanel with
     * a 5 pixel gap.
     */
    protected void addInputComponent(
            String labelText,
            JComponent component,
            boolean horizontal) {

        JLabel label = new JLabel(labelText);
        JComponent parent;
        if (horizontal) {
            label.setPreferredSize(new Dimension(LABEL_WIDTH, -1));
            parent = new JPanel();
            parent.setLayout(new BoxLayout(parent, BoxLayout.X_AXIS));
            mainPanel.add(parent);
        } else {
            parent = mainPanel;
        }
        parent.add(label);
        parent.add(horizontal ? Box.createHorizontalStrut(10) : Box.createVerticalStrut(5));
        parent.add(component);
    }

    private void verify(JTextField textField) {
        String text = textField.getText();
        Optional<String> result = verify(text);
        // A present value means rejection. OK is disabled and the reason is shown as the field's
        // tooltip.
        if (result.isPresent()) {
            buttonOK.setEnabled(false);
            textField.setBackground(ERROR_COLOR);
            textField.setToolTipText(result.get());
        } else {
            buttonOK.setEnabled(true);
            textField.setBackground(Color.WHITE);
            textField.setToolTipText("");
        }
    }

    /**
     * Verifies the contents of this dialog. If its contents are problematic,
     * it is rejected. When the contents are accepted, {@link #onSuccess(String)}
     * is called. In case of rejection, returns the rejection reason to be
     * displayed.
     *
     * @param text the input text
     * @return an {@link Optional} containing the rejection reason, if rejected
     */
    protected abstract Optional<String> verify(String text);

    @Override
    protected void onOK() {
        // onSuccess receives the text before the dialog is disposed.
        onSuccess(textInput.getText());
        dispose();
    }

    /**
     * This method is called when the input is accepted.
     *
     * @param text the input text
     */
    protected abstract void onSuccess(String text);

    @Override
    protected void onCancel() {
        dispose();
    }
}
