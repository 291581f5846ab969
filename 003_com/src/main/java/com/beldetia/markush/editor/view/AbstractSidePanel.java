/*
 * Base for side panels that switch between full-size views with a card layout. The constructor
 * wraps an inner card panel in a padded border layout and registers a "no files opened"
 * placeholder under NO_MODEL_COMPONENT. Subclasses add more cards with addCard or
 * addCardWithoutBorder and pick one by name with showCard. Cards added through addCard sit in a
 * scroll pane with a white viewport, so the component itself is made transparent.
 */
package com.beldetia.markush.editor.view;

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
    
    /**
     * Card name of the placeholder added in the constructor; subclasses pass it to showCard when
     * no model is set.
     */
    protected static final String NO_MODEL_COMPONENT = "no_model";
    
    private final CardLayout layout = new CardLayout();
    private final JPanel mainPanel = new JPanel();

    /* ---------------------------------------------------------------------------
        Constructor
       --------------------------------------------------------------------------- */
    
    AbstractSidePanel() {
        setBorder(new EmptyBorder(8, 8, 8, 8));
        setLayout(new BorderLayout());
        add(mainPanel, BorderLayout.CENTER);
        
        // A zero preferred size keeps the cards' content from setting the side panel's size; the
        // border layout stretches the card panel over whatever space is available.
        mainPanel.setPreferredSize(new Dimension(0, 0));
        mainPanel.setLayout(layout);
        
        addCard(createNoModelComponent(), NO_MODEL_COMPONENT);        
    }

    /* ---------------------------------------------------------------------------
        Card Layout
       --------------------------------------------------------------------------- */

    protected void addCard(JComponent component, String name) {
        // Non-opaque so the white viewport background behind it shows through.
        component.setOpaque(false);
        final JScrollPane scrollPane = new JScrollPane(component);
        scrollPane.getViewport().setBackground(Color.WHITE);
        
        addCardWithoutBorder(scrollPane, name);
    }
    
    protected void addCardWithoutBorder(JComponent component, String name) {
        // The name given here is the key that showCard later selects by.
        mainPanel.add(component, name);
    }

    protected void removeCard(JComponent component) {
        mainPanel.remove(component);
    }
    
    /**
     * CardLayout.show does nothing when no card was added under this name.
     */
    protected void showCard(String name) {
        layout.show(mainPanel, name);
    }
    
    /* ---------------------------------------------------------------------------
        No Model
       --------------------------------------------------------------------------- */
    
    private static JComponent createNoModelComponent() {
        final JLabel label = new JLabel("No Markush files opened.");
        label.setForeground(ALTERNATIVE_TEXT_COLOR);
        return centered(label);
    }

    
    /* ---------------------------------------------------------------------------
        Utility        
       --------------------------------------------------------------------------- */
    
    protected static JComponent centered(JComponent component) {
        // Glue on both sides takes the spare horizontal width equally, which centres the
        // component.
        final Box box = Box.createHorizontalBox();
        box.add(Box.createHorizontalGlue());
        box.add(component);
        box.add(Box.createHorizontalGlue());
        return box;
    }
}
