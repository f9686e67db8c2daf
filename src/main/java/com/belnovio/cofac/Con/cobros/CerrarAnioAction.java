/*
 * Button on a YearRowPanel that closes that row's fiscal year through BloqueoMesesPanel.closeYear.
 * It is enabled only while the year's status is "Abierto", and the row calls refreshEnabled after
 * each status change.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class CerrarAnioAction extends LicensedAction {
	YearRowPanel yearRow;
	final BloqueoMesesPanel panel;

	CerrarAnioAction(BloqueoMesesPanel panel, YearRowPanel row, LicenciaDto licencia) {
		super(licencia, false);
		this.panel = panel;
		this.yearRow = row;
		// Runs after the fields are set because isEnabledAfterAction reads yearRow.
		initialize();
	}

	@Override
	public void initialize() {
		setEnabled(isEnabledAfterAction());
		putValue(SHORT_DESCRIPTION, "Cerrar año y evitar hacer cambios");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/arrow_right.png"));
	}

	@Override
	protected void perform(ActionEvent e) {
		panel.closeYear(yearRow);
	}

	@Override
	protected boolean isEnabledAfterAction() {
		// Comparing from the literal means a null status yields false instead of throwing.
		return "Abierto".equals(yearRow.ejercicio.getStatus());
	}

	/**
	 * Called by YearRowPanel.applyStatus so the button follows the new year status.
	 */
	public void refreshEnabled() {
		setEnabled(isEnabledAfterAction());
	}
}
