/*
 * Combo box whose action events can be switched off with a flag, for example while it is refilled
 * from code.
 */
package com.belnovio.common.swing.components;

import javax.swing.JComboBox;

/**
 * Combo box whose action events can be switched off, so that filling it or selecting from code
 * does not run its action listeners.
 */
public class ActionEventDisableableComboBox extends JComboBox {

    private boolean eventEnabled;

    public ActionEventDisableableComboBox() {
        this(true);
    }

    public ActionEventDisableableComboBox(boolean eventEnabled) {
        this.eventEnabled = eventEnabled;
    }

    /**
     * A caller that switches events off must switch them back on, or the combo stays silent.
     */
    public void setEventEnabled(boolean eventEnabled) {
        this.eventEnabled = eventEnabled;
    }

    @Override
    protected void fireActionEvent() {
        // Only action events are held back; item events and selection changes still happen.
        if (eventEnabled) {
            super.fireActionEvent();
        }
    }
}
