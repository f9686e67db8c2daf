/*
 * Swing action with two gates: the stored enabled flag and checkEnabled must both pass before
 * doAction runs. Initialization of names, icons and listeners can be put off until Swing first
 * reads the action.
 */
package com.belnovio.common.swing.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Base of the program's actions. A subclass sets its name, icon and listeners in init(), runs its
 * work in doAction() and tells in checkEnabled() whether it can run now.
 * <p>
 * With the no-argument constructor init() runs once, on the first use of the action (the first
 * read of a value or of the enabled state, as a button or menu item does when it takes the
 * action), so it sees the fields that the subclass constructor sets. With
 * {@code DefaultAction(false)} the subclass calls init() itself.
 */
public abstract class DefaultAction extends AbstractAction {

    private boolean initialized;

    public DefaultAction() {
        this(true);
    }

    public DefaultAction(boolean initOnFirstUse) {
        // Passing false marks the action as already initialized, so the lazy hook never calls
        // init.
        this.initialized = !initOnFirstUse;
    }

    protected abstract void init();

    protected abstract void doAction(ActionEvent e);

    /**
     * Whether the action can run now; an action without its own rule always can.
     */
    protected boolean checkEnabled() {
        return true;
    }

    private void initIfNeeded() {
        if (!initialized) {
            // The flag is set before init runs, so init can read values or call isEnabled without
            // calling itself again.
            initialized = true;
            init();
        }
    }

    @Override
    public Object getValue(String key) {
        initIfNeeded();
        return super.getValue(key);
    }

    @Override
    public boolean isEnabled() {
        initIfNeeded();
        return super.isEnabled();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // checkEnabled is asked again when the action fires, so a stale enabled flag, such as a
        // button still enabled after the selection changed, cannot run doAction.
        if (isEnabled() && checkEnabled()) {
            doAction(e);
        }
    }
}
