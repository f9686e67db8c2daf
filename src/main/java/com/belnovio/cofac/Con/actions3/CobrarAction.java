/*
 * Licensed Swing action for a received-CFDI panel that triggers the host's cobrarNomina and keeps
 * its enabled state in step with the table selection. The state is recomputed by
 * isEnabledAfterAction at initialize, on every Observer notification from the host, and on each
 * TABLE_ROW_SELECTION event through SelectionListener.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

public final class CobrarAction extends LicensedAction implements Observer {

	final ComprobantesRecibidosPanel host;

	CobrarAction(ComprobantesRecibidosPanel host) {
		super(host.getContext().getLicense());
		this.host = host;
	}

	@Override
	public void initialize() {
		this.setEnabled(this.isEnabledAfterAction());
		this.host.registerObserver(this);
		this.putValue(Action.NAME, "Cobrar");
		this.putValue(Action.SHORT_DESCRIPTION,
				"Crear movimiento/s de cobro/s directo sobre el CFDI (sin pasar por una CxC)");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/money_add.png"));
		this.host.addListener("TABLE_ROW_SELECTION", new SelectionListener(this));
	}

	@Override
	protected void perform(ActionEvent e) {
		this.host.cobrarNomina();
	}

	@Override
	protected boolean isEnabledAfterAction() {
		// Enabled only when the session is active, a table exists, at least one row is selected
		// and every selected DTO passes all the checks below. A single failing row disables it:
		// three selected rows where one is Cancelado give false.
		if (this.host.getSession().isActive() && this.host.getTable() != null
				&& this.host.getTable().getSelectedRowCount() > 0) {
			final List<EgresoDto> selected = this.host.getSelectedDtos();
			for (final EgresoDto dto : selected) {
				if ("Cancelado".equals(dto.getStatus())) {
					return false;
				}
				if (dto.getStatusBanco() != null) {
					return false;
				}
				if (NumericUtils.eqZero(dto.getTotal())) {
					return false;
				}
				if ("ingreso".equals(dto.getTipoComprobante())
						|| "traslado".equals(dto.getTipoComprobante())
						|| "pago".equals(dto.getTipoComprobante())) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public void update(Observable o, Object arg) {
		this.setEnabled(this.isEnabledAfterAction());
	}
}
