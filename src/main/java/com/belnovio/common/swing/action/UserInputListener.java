/*
 * Callback that receives the component whose value the user just changed.
 */
package com.belnovio.common.swing.action;

import javax.swing.JComponent;

/**
 * Told when the user changes the value of a field (not when the program sets it).
 */
public interface UserInputListener {
    void update(JComponent component);
}
