/*
 * Adapts AWT window events for a MainFrame: only windowClosing is overridden and hands the event
 * to the owner's confirmExit, while other events keep WindowAdapter's empty defaults.
 */
package com.belnovio.cofac.ui2;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseAdapter extends WindowAdapter {

    final MainFrame owner;

    /**
     * Sends window-closing events to the owner's confirmExit handler.
     */
    WindowCloseAdapter(MainFrame owner) {
        this.owner = owner;
    }

    @Override
    public void windowClosing(WindowEvent e) {
        owner.confirmExit(e);
    }

}
