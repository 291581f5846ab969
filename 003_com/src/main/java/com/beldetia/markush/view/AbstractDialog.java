package com.beldetia.markush.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

/**
 * A general dialog for everyday usage.
 */
public abstract class AbstractDialog extends JDialog {

    /**
     * The default selected background color of dialog elements, with a bluish shade.
     */
    public static final Color SELECTED_BACKGROUND = new Color(160, 208, 255);

    /**
     * The default error color of dialog elements.
     */
    public static final Color ERROR_COLOR = new Color(255, 208, 208);

    /**
     * The large gap between dialog elements, either horizontal or vertical.
     */
    public static final int GAP = 10;

    /**
     * The gap between dialog buttons if they are aligned horizontally.
     */
    public static final int BUTTON_GAP = 5;

    /**
     * The default size of the OK, Cancel, and Close buttons.
     */
    public static final Dimension BUTTON_SIZE = new Dimension(85, 23);

    /**
     * The invariant root panel for all dialog elements.<br>
     * Always in GAP padding from the window edges.
     * Don't add the buttons to this panel but to buttonPane.
     */
    protected final JPanel contentPane;

    /**
     * The horizontal pane with the buttons (OK, Cancel, Close, etc.).<br>
     * If created with {@code centeredButtons = true}, the buttons will be placed in the center of the
     * available panel, otherwise they will be right-aligned in the pane.
     * Add all your buttons here with BUTTON_GAP horizontal strut in between.
     */
    protected final JPanel buttonPane;

    /**
     * The OK button.
     * The given text must always be consistent with the action!
     */
    protected final JButton buttonOK;

    /**
     * The Cancel (or Close) button.
     * The given text must always be consistent with the action!
     */
    protected final JButton buttonCancel;

    /**
     * Creates a modal dialog with GAP between its elements and two buttons:
     * the default OK and Cancel buttons.
     * Implement the onOK() and onCancel() methods to handle OK/Cancel event on that dialog.
     * @param title the title of the dialog
     * @param approveText the text on the approve button
     * @param cancelText the text on the cancel button
     * @param centeredButtons whether the buttons should be centered at the bottom of the dialog
     */
    public AbstractDialog(String title, String approveText, String cancelText, boolean centeredButtons) {
        // Fixed-size modal dialog. Subclasses add their elements to contentPane and their extra
        // buttons to buttonPane.
        setTitle(title);
        setResizable(false);
        setModal(true);

        contentPane = new JPanel();
        contentPane.setBorder(createPanelBorder());
        contentPane.setLayout(new BorderLayout());
        setContentPane(contentPane);

        buttonOK = new JButton(approveText);
        buttonOK.setPreferredSize(BUTTON_SIZE);
        buttonCancel = new JButton(cancelText);
        buttonCancel.setPreferredSize(BUTTON_SIZE);

        buttonPane = new JPanel();
        buttonPane.setBorder(BorderFactory.createEmptyBorder(GAP, 0, 0, 0));
        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
        // Leading glue pushes the buttons to the right. When centeredButtons adds a trailing glue
        // too, the two glues share the free space and center the buttons.
        buttonPane.add(Box.createHorizontalGlue());
        buttonPane.add(buttonOK);
        buttonPane.add(Box.createHorizontalStrut(BUTTON_GAP));
        buttonPane.add(buttonCancel);
        if (centeredButtons) {
            buttonPane.add(Box.createHorizontalGlue());
        }
        contentPane.add(buttonPane, BorderLayout.SOUTH);
        buttonOK.addActionListener(e -> onOK());
        buttonCancel.addActionListener(e -> onCancel());

        // Enter triggers OK wherever the focus is in the dialog.
        getRootPane().setDefaultButton(buttonOK);

        // The window close button does not hide the dialog by itself. It goes through onCancel, so
        // onCancel decides whether and how the dialog closes.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                onCancel();
            }
        });

        // Handle Esc keystroke
        contentPane.registerKeyboardAction(e -> onCancel(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    /**
     * A GAP-wide empty border on all four sides (10 px each). It is public so other panels can use
     * the same padding.
     */
    public static Border createPanelBorder() {
        return BorderFactory.createEmptyBorder(GAP, GAP, GAP, GAP);
    }

    /**
     * Called when OK is clicked.
     */
    protected abstract void onOK();

    /**
     * Called when Cancel is clicked or if the dialog is simply closed (or ESC).
     */
    protected abstract void onCancel();

}
