/*
 * Swing action that marks the selected service order as cancelled through the panel's onCancel.
 * Its enabled state is set in init, then recomputed both by update and by a listener registered
 * for table row selection events.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.cofac.dto.empresa.ventas.OrdenServicioDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

public final class CancelarOrdenAction extends BaseAction implements Observer {
	final ServiceOrderPanel owner;

	CancelarOrdenAction(final ServiceOrderPanel owner) {
		this.owner = owner;
		// The base context is read from the owner's session, so the owner must already be non-null
		// here.
		super(owner.getSessionContext().getBaseContext());
	}

	@Override
	public void init() {
		setEnabled(checkEnabled());
		owner.registerAction(this);
		putValue(Action.NAME, "Cancelar");
		putValue(Action.SHORT_DESCRIPTION, "Marcar como cancelada la orden de servicio");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/cancel.png"));
		owner.addRefreshListener("TABLE_ROW_SELECTION", new CancelarOrdenTask(this));
	}

	@Override
	protected void doAction(final ActionEvent e) {
		owner.onCancel();
	}

	@Override
	protected boolean checkEnabled() {
		// Requires an active session, an existing table and exactly one selected row whose order
		// status is not "Cancelada". The conditions short-circuit in order, so the null table
		// check must stay before getSelectedRowCount.
		return (owner.getEmpresaSesion().isActive()
				&& owner.getTable() != null
				&& owner.getTable().getSelectedRowCount() == 1
				&& !"Cancelada".equals(((OrdenServicioDto) owner.getSelectedOrden()).getStatus()));

	}

	@Override
	public void update(final Observable o, final Object arg) {
		setEnabled(checkEnabled());
	}
}
