/*
 * Keeps an EditAddressAction's enabled state in step with a list selection by re-running the
 * action's own checkEnabled() rule.
 */
package com.belnovio.cofac.Con.Catalogos;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class EnableOnSelectionListener implements ListSelectionListener{
    final  EditAddressAction owner;

    EnableOnSelectionListener(EditAddressAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent evt) {
        // Events that arrive while the selection is still adjusting are skipped, so the rule runs
        // once per finished change.
        if (!evt.getValueIsAdjusting())
            owner.setEnabled(owner.checkEnabled());
    }
}
