/*
 * Reopens a whole closed year through the BloqueoMesesPanel's reopenYear for the YearRowPanel it
 * holds. It is enabled only while that row's ejercicio status is Cerrado, which is read from the
 * row itself rather than from the panel. No listener is attached, so callers use refreshEnabled()
 * to compute this again.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Reabre el año para realizar ajustes
 */
final class ReopenYearAction extends LicensedAction {

    final BloqueoMesesPanel controller;

    YearRowPanel year;

    ReopenYearAction(BloqueoMesesPanel ucc, YearRowPanel year, LicenciaDto l) {
        super(l, false);
        this.controller = ucc;
        this.year = year;
        initialize();
    }

    @Override
    public void initialize() {
        // No name is set, so only the tooltip and icon identify this action.
        setEnabled(isEnabledAfterAction());
        putValue(Action.SHORT_DESCRIPTION, "Reabrir el a\u00f1o para realizar ajustes");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/arrow_undo.png"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void perform(ActionEvent e) {
        controller.reopenYear(year);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isEnabledAfterAction() {
        // Any status other than Cerrado, null included, leaves the action disabled.
        return ("Cerrado".equals(year.ejercicio.getStatus()));
    }

    public void refreshEnabled() {
        setEnabled(isEnabledAfterAction());
    }
}
