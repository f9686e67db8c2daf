/*
 * Base for key-binding actions. It stores its command string as the action command at
 * construction, before any subclass code runs.
 */
package com.belnovio.common.swing.action;

import javax.swing.AbstractAction;

/**
 * Action for a key binding. Its command names it in the component's input and action maps
 * (see GuiUtils.registerFocusAction).
 */
public abstract class KeyAction extends AbstractAction {

    public KeyAction(String command) {
        putValue(ACTION_COMMAND_KEY, command);
    }
}
