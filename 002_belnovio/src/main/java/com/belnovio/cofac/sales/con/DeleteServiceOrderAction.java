package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.cofac.dto.empresa.ventas.OrdenServicioDto;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

/**
 * Deletes the selected service order, and only while that order is still "Abierta".
 */
public class DeleteServiceOrderAction extends BaseAction implements Observer {
	final ServiceOrderPanel owner;

	public DeleteServiceOrderAction(ServiceOrderPanel owner) {
		this.owner = owner;
		super(owner.getSessionContext().getBaseContext());
	}

	@Override
	protected void init() {
		// Sets the initial state. update() re-runs the same check whenever the observed object
		// notifies.
		setEnabled(checkEnabled());
		owner.registerAction(this);
		putValue(NAME, "Eliminar");
		putValue(SHORT_DESCRIPTION, "Eliminar la orden de servicio seleccionada");
		putValue(SMALL_ICON, owner.getIcon());
		// Registers a listener for the TABLE_ROW_SELECTION refresh event.
		owner.addRefreshListener("TABLE_ROW_SELECTION",
				new EliminarOrdenTask(this));
	}

	@Override
	protected boolean checkEnabled() {
		// Needs an active company session and exactly one selected row. The null table test must
		// stay before getSelectedRowCount, and the cast assumes the selection is an
		// OrdenServicioDto.
		return (owner.getEmpresaSesion().isActive()
				&& owner.getTable() != null
				&& owner.getTable().getSelectedRowCount() == 1
				&& "Abierta".equals(((OrdenServicioDto) owner.getSelectedOrden()).getStatus()));

	}

	@Override
	protected void doAction(ActionEvent actionEvent) {
		owner.onDelete();
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}
}
