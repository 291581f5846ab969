package com.beldetia.markush.gui.common.view;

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
 * <p>
 *  The abstract parent for dialogs that use an OK and a Cancel button.
 * </p>
 */
public abstract class AbstractDialog extends JDialog
{
	/** The selected background color. */
    public static final Color SELECTED_BACKGROUND = new Color(0xa0, 0xd0, 0xff);
    /** The color of an error marker. */
    public static final Color ERROR_COLOR = new Color(0xff, 0xd0, 0xd0);

    /** The gap in pixels. */
    public static final int GAP = 10;
    /** The gap in pixels between buttons. */
    public static final int BUTTON_GAP = GAP / 2;
    /** The size of a button. */
    public static final Dimension BUTTON_SIZE = new Dimension(85, 23);

    /** The content pane. */
    protected final JPanel contentPane;
    /** The panel with the buttons. */
    protected final JPanel buttonPane;
    /** The OK button. */
    protected final JButton buttonOK;
    /** The Cancel button. */
    protected final JButton buttonCancel;

    /**
     * <p>
     *  Constructs an abstract dialog.
     * </p>
     *
     * @param title The title of the dialog.
     * @param approveText The label of the approve button.
     * @param cancelText The label of the cancel button.
     * @param centeredButtons Whether the buttons are centered instead of right aligned.
     */
    public AbstractDialog(final String title, final String approveText, final String cancelText,
            final boolean centeredButtons)
    {
        // Builds the content pane with a 10-pixel margin and the OK/Cancel row at the bottom.
        // Subclasses add their own components to contentPane.
        super();

        setTitle(title);
        setResizable(false);
        // Modal, so setVisible(true) blocks the caller until the dialog is hidden again.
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
        // The leading glue takes all free width and pushes the buttons to the right. When
        // centeredButtons is set, the trailing glue added below splits that width evenly on both
        // sides.
        buttonPane.add(Box.createHorizontalGlue());
        buttonPane.add(buttonOK);
        buttonPane.add(Box.createHorizontalStrut(BUTTON_GAP));
        buttonPane.add(buttonCancel);
        if (centeredButtons)
        {
            buttonPane.add(Box.createHorizontalGlue());
        }
        contentPane.add(buttonPane, BorderLayout.SOUTH);

        buttonOK.addActionListener(e -> onOK());
        buttonCancel.addActionListener(e -> onCancel());

        // Pressing Enter in the dialog triggers OK, and so onOK.
        getRootPane().setDefaultButton(buttonOK);

        // Closing from the title bar does not hide the dialog by itself. The listener below routes
        // it to onCancel, so the close box, the Cancel button and Escape all end in the same
        // subclass code.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(final WindowEvent e)
            {
                onCancel();
            }
        });

        // Escape only reaches this binding while focus is inside the content pane.
        contentPane.registerKeyboardAction(e -> onCancel(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    /**
     * <p>
     *  Creates the border of the panel.
     * </p>
     *
     * @return The panel border.
     */
    public static Border createPanelBorder()
    {
        // Returns a new border on each call, with the same 10-pixel gap on every side.
        return BorderFactory.createEmptyBorder(GAP, GAP, GAP, GAP);
    }

    /**
     * <p>
     *  Completes the approve event.
     * </p>
     */
    protected abstract void onOK();

    /**
     * <p>
     *  Completes the cancel event.
     * </p>
     */
    protected abstract void onCancel();
}

/*
 * vim:set expandtab softtabstop=4 shiftwidth=4:
 */
