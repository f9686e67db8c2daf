/*
 * Reopens one closed period of a year row by calling the BloqueoMesesPanel's reopenMonth with the
 * stored year and period index. The action is enabled only while the panel reports that period's
 * status as Cerrado. It registers no listener of its own, so callers use refreshEnabled() to check
 * that again.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Reabre un periodo cerrado
 */
final class ReopenPeriodAction extends LicensedAction {

    final BloqueoMesesPanel controller;

    YearRowPanel year;

    /**
     * This index goes unchanged to both getMonthStatus and reopenMonth.
     */
    int periodIndex;

    ReopenPeriodAction(BloqueoMesesPanel ucc, YearRowPanel year, int period, LicenciaDto l) {
        super(l, false);
        this.controller = ucc;
        this.year = year;
        this.periodIndex = period;
        initialize();
    }

    @Override
    public void initialize() {
        setEnabled(isEnabledAfterAction());
        putValue(Action.NAME, "Reabrir Periodo");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void perform(ActionEvent e) {
        controller.reopenMonth(year, periodIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isEnabledAfterAction() {
        return ("Cerrado".equals(controller.getMonthStatus(year, periodIndex)));
    }

    public void refreshEnabled() {
        setEnabled(isEnabledAfterAction());
    }
}
