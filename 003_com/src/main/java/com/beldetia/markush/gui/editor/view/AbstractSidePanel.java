/*
 * Base panel for editor side panels that show one of several named cards in a CardLayout, starting
 * with a grey "no Markush files" message card. Subclasses add cards, usually wrapped in a white
 * scroll pane, and switch between them by name with showCard.
 */
package com.beldetia.markush.gui.editor.view;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

class AbstractSidePanel extends JPanel {

    protected static final Color ALTERNATIVE_TEXT_COLOR = Color.LIGHT_GRAY;

    protected static final String NO_MODEL_COMPONENT = "no_model";

    private final CardLayout layout = new CardLayout();

    private final JPanel mainPanel = new JPanel();


    AbstractSidePanel() {
        super();

        setBorder(new EmptyBorder(8, 8, 8, 8));
        setLayout(new BorderLayout());

        add(mainPanel, BorderLayout.CENTER);

        // A zero preferred size keeps the card contents from driving the panel's size; it takes
        // whatever space the BorderLayout centre gives it.
        mainPanel.setPreferredSize(new Dimension(0, 0));
        mainPanel.setLayout(layout);

        addCard(createNoModelComponent(), NO_MODEL_COMPONENT);
    }


    protected void addCard(JComponent component, String name) {
        // The component is made transparent so the white viewport background shows behind it.
        component.setOpaque(false);
        JScrollPane pane = new JScrollPane(component);
        pane.getViewport().setBackground(Color.WHITE);
        addCardWithoutBorder(pane, name);
    }

    protected void addCardWithoutBorder(JComponent component, String name) {
        mainPanel.add(component, name);
    }

    protected void removeCard(JComponent component) {
        mainPanel.remove(component);
    }


    protected void showCard(String card) {
        layout.show(mainPanel, card);
    }


    private static JComponent createNoModelComponent() {
        JLabel alternativeText = new JLabel("No Markush files opened.");
        alternativeText.setForeground(ALTERNATIVE_TEXT_COLOR);
        return centered(alternativeText);
    }

    /**
     * Horizontal glue on both sides centres the component within the available width.
     */
    protected static JComponent centered(JComponent panel) {
        Box box = Box.createHorizontalBox();
        box.add(Box.createHorizontalGlue());
        box.add(panel);
        box.add(Box.createHorizontalGlue());
        return box;
    }

}
