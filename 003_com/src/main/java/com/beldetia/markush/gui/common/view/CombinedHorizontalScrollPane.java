/*
 * Shows a component in a scroll pane whose own horizontal scroll bar is never displayed, and puts
 * a separate horizontal scroll bar at the bottom, to the right of a fixed-width status panel. The
 * constructor creates the parts, lays them out, and then links the two bars. Each of the two
 * forwarders copies the whole range model (value, extent, minimum, maximum and adjusting flag)
 * from one bar to the other whenever the first one changes. Only the forwarder going from the
 * hidden bar to the visible one also copies the block and unit increments, so the visible bar
 * steps by the amounts the scroll pane uses.
 */
package com.beldetia.markush.gui.common.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.BoundedRangeModel;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

/**
 * Wraps a {@link JScrollPane} and a {@link JPanel} in a panel with horizontal scroll bar layout.
 */
public class CombinedHorizontalScrollPane extends JPanel {
    
    // members
    
    protected final Component view;
    protected final JScrollPane scrollPane;
    protected final JPanel bottomPanel;
    protected final JPanel statusPanel;
    protected final JScrollBar scrollBar;
    
    // constructors

    public CombinedHorizontalScrollPane(final Component view, final int statusPanelWidth) {

        this.view = view;
        this.scrollPane = new JScrollPane(view);
        this.bottomPanel = new JPanel();
        this.scrollBar = new JScrollBar(JScrollBar.HORIZONTAL);
        this.statusPanel = new JPanel();
        
        // Needs scrollBar to exist already, because the status panel's height is read from the
        // scroll bar's preferred size.
        initComponents(statusPanelWidth);
        registerScrollBar();
    }
    
    // methods

    public Component getMainView() {
        return view;
    }

    public JPanel getStatusPanel() {
        return statusPanel;
    }
    
    private void initComponents(final int statusPanelWidth) {

        scrollPane.setBorder(null);
        scrollPane.getViewport().setBackground(Color.WHITE);
        // The scroll pane keeps its own horizontal bar object even though it is not shown, and
        // registerScrollBar listens to that bar.
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        
        // The status panel's height equals the scroll bar's height so the bottom row lines up; its
        // maximum size stops BoxLayout from widening it, so any extra width goes to the scroll
        // bar.
        Dimension statusPanelSize = new Dimension(statusPanelWidth, scrollBar.getPreferredSize().height);
        statusPanel.setMaximumSize(statusPanelSize);
        statusPanel.setPreferredSize(statusPanelSize);
        
        bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.LINE_AXIS));
        bottomPanel.add(statusPanel);
        bottomPanel.add(scrollBar);

        setLayout(new BorderLayout());
        add(scrollPane, BorderLayout.CENTER);
        add(bottomPanel, BorderLayout.SOUTH);
    }

    private void registerScrollBar() {

        JScrollBar hiddenScrollBar = scrollPane.getHorizontalScrollBar();
        // Forwarding in both directions cannot repeat forever, because a range model that receives
        // the values it already holds fires no further change event.
        hiddenScrollBar.addAdjustmentListener(new ScrollBarAdjustmentForwarder(hiddenScrollBar, scrollBar, true));
        scrollBar.addAdjustmentListener(new ScrollBarAdjustmentForwarder(scrollBar, hiddenScrollBar, false));
    }

    // inner classes
    
    private static class ScrollBarAdjustmentForwarder implements AdjustmentListener {

        private final JScrollBar from;
        private final JScrollBar to;
        /**
         * True only for the forwarder from the scroll pane's hidden bar to the visible bar.
         */
        private final boolean forwardIncrement;
        
        ScrollBarAdjustmentForwarder(final JScrollBar from, final JScrollBar to, final boolean forwardIncrement) {
            this.from = from;
            this.to = to;
            this.forwardIncrement = forwardIncrement;
        }
        
        @Override
        public void adjustmentValueChanged(final AdjustmentEvent e) {

            BoundedRangeModel brm = from.getModel();
            to.getModel().setRangeProperties(
                brm.getValue(), brm.getExtent(), brm.getMinimum(), brm.getMaximum(), brm.getValueIsAdjusting());
            if (forwardIncrement) {
                // The argument 1 asks for the increment in the right-hand direction.
                to.setBlockIncrement(from.getBlockIncrement(1));
                to.setUnitIncrement(from.getUnitIncrement(1));
            }
        }        
    }
}
