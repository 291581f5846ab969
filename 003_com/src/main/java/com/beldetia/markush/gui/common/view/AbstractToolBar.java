/*
 * Base toolbar whose buttons and separators all have fixed sizes: it cannot float, shows rollover
 * effects and has a 4-pixel gap on the left and right. Subclasses build their controls through the
 * create methods, so every control gets the same metrics.
 */
package com.beldetia.markush.gui.common.view;

import com.beldetia.icons.Icons;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

public class AbstractToolBar extends JToolBar
{
    public static final int TOOLBAR_HEIGHT = 36;
    public static final Dimension TOOLBAR_BUTTON_SIZE = new Dimension(32, 32);

    private static final int SEPARATOR_WIDTH = 10;
    
    protected AbstractToolBar(final boolean drawBottomBorder)
    {
        if (drawBottomBorder)
        {
            // The extra pixel makes room for the one-pixel grey bottom line, giving 36 + 1 = 37.
            setPreferredSize(new Dimension(100, TOOLBAR_HEIGHT + 1));
            setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY),
                    BorderFactory.createEmptyBorder(0, 4, 0, 4)));
        }
        else
        {
            setPreferredSize(new Dimension(100, TOOLBAR_HEIGHT));
            setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        }
        setFloatable(false);
        setRollover(true);
    }

    public JButton createButton(final String icon, final String toolTip)
    {
        JButton button = new JButton();
        initButton(button, icon, toolTip);
        return button;
    }

    public JToggleButton createToggleButton(final String icon, final String toolTip)
    {
        JToggleButton button = new JToggleButton();
        initButton(button, icon, toolTip);
        return button;
    }

    private static void initButton(final AbstractButton button, final String icon, final String toolTip)
    {
        // Minimum, preferred and maximum are all 32x32, so the toolbar layout can neither stretch
        // nor shrink the button.
        button.setMaximumSize(TOOLBAR_BUTTON_SIZE);
        button.setMinimumSize(TOOLBAR_BUTTON_SIZE);
        button.setPreferredSize(TOOLBAR_BUTTON_SIZE);
        // Clicking a toolbar button does not move the keyboard focus away from the component that
        // has it.
        button.setFocusable(false);
        button.setIcon(Icons.getIcon(icon));
        button.setToolTipText(toolTip);
    }

    public JToolBar.Separator createSeparator()
    {
        JToolBar.Separator separator = new JToolBar.Separator();
        // The width is fixed at 10 pixels; the height may shrink to 0 but grow to no more than the
        // toolbar height of 36.
        separator.setMaximumSize(new Dimension(SEPARATOR_WIDTH, TOOLBAR_HEIGHT));
        separator.setMinimumSize(new Dimension(SEPARATOR_WIDTH, 0));
        separator.setPreferredSize(new Dimension(SEPARATOR_WIDTH, 0));
        return separator;
    }
}
