/*
 * Item listener that calls the retention panel's reset() only on SELECTED state changes, ignoring
 * DESELECTED events.
 */
package com.belnovio.cofac.Con.actions3;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ResetOnItemSelectListener implements ItemListener {

    final RetencionPagoEmitidasPanel owner;

    ResetOnItemSelectListener(RetencionPagoEmitidasPanel pt) {
        this.owner = pt;
    }


    @Override
    public void itemStateChanged(ItemEvent e) {
        if(e.getStateChange() == ItemEvent.SELECTED) {
            owner.reset();
        }
    }
}
