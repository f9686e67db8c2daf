/*
 * Button action for the prima half of one vacation-grid cell: always enabled, it hands the cell it
 * was built with to the panel's onPrimaClicked, which creates or edits that year's prima record.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.cofac.update.LicenseInfo;

import java.awt.event.ActionEvent;

final class PrimaButtonAction extends BaseAction {
    VacacionCell cell;

    final VacacionesPanel panel;

    PrimaButtonAction(VacacionesPanel panel, VacacionCell vacacionCell, LicenseInfo info) {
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
        panel.onPrimaClicked(cell);
    }
}
