/*
 * Button action for the vacation half of one vacation-grid cell: always enabled, it hands its cell
 * to the panel's onVacacionClicked, which either creates that year's records or opens the vacation
 * dialog.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.cofac.update.LicenseInfo;

import java.awt.event.ActionEvent;

final class VacacionAction extends BaseAction {
    VacacionCell cell;

    final VacacionesPanel panel;

    VacacionAction(VacacionesPanel panel, VacacionCell vacacionCell, LicenseInfo info) {
        this.panel = panel;
        super(info);
        this.cell = vacacionCell;
    }

    @Override
    protected void initialize() {
        setEnabled(true);
    }

    @Override
    protected void performAction(ActionEvent ev) {
        panel.onVacacionClicked(cell);
    }
}
