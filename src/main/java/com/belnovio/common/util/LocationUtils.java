/*
 * Static helpers that center a window over its owner or over the screen's usable area, and find
 * the window that contains a component.
 */
package com.belnovio.common.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.SwingUtilities;

/**
 * Places windows on the screen.
 */
public class LocationUtils {

    /**
     * Centers the window over its owner, or on the screen when it has none (or the owner is not
     * showing).
     */
    public static void centerToParent(Window window) {
        Window owner = window.getOwner();
        // A hidden owner's bounds say nothing about where the window should appear, so the screen
        // is used instead.
        if (owner == null || !owner.isShowing()) {
            centerToScreen(window);
        } else {
            center(window, owner.getBounds());
        }
    }

    /**
     * Centers the window on the usable area of the screen.
     */
    public static void centerToScreen(Window window) {
        // Maximum window bounds leave out reserved areas such as task bars.
        center(window, GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds());
    }

    /**
     * The window that holds the component, or null while it is in none.
     */
    public static Window getWindowOwner(Component component) {
        return component instanceof Window ? (Window) component : SwingUtilities.getWindowAncestor(component);
    }

    private static void center(Window window, Rectangle area) {
        Dimension size = window.getSize();
        // Example: an area at x 0 and 1920 wide and a window 800 wide give x = (1920 - 800) / 2 =
        // 560; a window wider than the area gets an x before the area's start.
        window.setLocation(area.x + (area.width - size.width) / 2, area.y + (area.height - size.height) / 2);
    }
}
