/*
 * On every key release, passes the component that fired the event, cast to a JTextField, to the
 * owning export panel's updateExample.
 */
package com.belnovio.cofac.Con.cxc;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

class TextFieldKeyListener extends KeyAdapter {
    final ExportFormatPanel owner;

    TextFieldKeyListener(ExportFormatPanel owner) {
        this.owner = owner;
    }


    @Override
    public void keyReleased(KeyEvent e) {
        owner.updateExample((JTextField) e.getComponent());
    }
}
