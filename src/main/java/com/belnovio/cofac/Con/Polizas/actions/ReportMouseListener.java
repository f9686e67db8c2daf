/*
 * Mouse listener that calls refreshInpcAdquisicion on its dialog for every click it receives,
 * whatever the button, position or click count.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A click on the "INPC Adquisición" link recalculates the acquisition INPC.
 */
class ReportMouseListener extends MouseAdapter {
	final ActivoFijoDepreciacionDialog owner;

	ReportMouseListener(ActivoFijoDepreciacionDialog owner) {
		this.owner = owner;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		owner.refreshInpcAdquisicion();
	}
}
