/*
 * Mouse listener that passes every click, with its event, to the depreciation row panel's
 * handleLabelClick(); the dialog reference is stored alongside the row.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class RowClickAdapter extends MouseAdapter {

    final DepreciacionActivoDialog panel;
    final DepreciationRowPanel form;

    RowClickAdapter(DepreciationRowPanel form, DepreciacionActivoDialog panel) {
        super();
        this.form = form;
        this.panel = panel;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        form.handleLabelClick(e);
    }
}
