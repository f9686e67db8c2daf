/*
 * Creates a CxC for the selected sales by calling the panel's createCxc. Unlike its sibling
 * actions it is public. Its enabled state is set in init and refreshed on panel observer
 * notifications and on TABLE_ROW_SELECTION events through a CrearCxcSelectionListener.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

public final class CrearCxcAction extends BaseAction implements Observer {

	final RemisionTicketsPanel panel;

	CrearCxcAction(final RemisionTicketsPanel view) {
		this.panel = view;
		super(view.getModule().getContext());
	}

	@Override
	public void init() {
		this.setEnabled(this.checkEnabled());
		this.panel.registerObserver(this);
		this.putValue(Action.NAME, "Crear CxC");
		this.putValue(Action.SHORT_DESCRIPTION, "Crear Cuenta por Cobrar de la venta a Crédito");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/money_pound.png"));
		this.panel.addListener("TABLE_ROW_SELECTION", new CrearCxcSelectionListener(this));
	}

	@Override
	protected void doAction(ActionEvent actionEvent) {
		this.panel.createCxc();
	}

	@Override
	protected boolean checkEnabled() {
		// Requiring at least one selected row keeps an empty selection from reaching the loop,
		// which would otherwise finish without a mismatch and return true.
		if (this.panel.getPermissions().isGranted()
				&& this.panel.getTable() != null
				&& this.panel.getTable().getSelectedRowCount() > 0) {
			// Every selected sale must be Vigente, have a null statusBanco and use Crédito as its
			// payment method. A Vigente credit sale with any bank status set disables the action.
			for (final VentaDto selectedPojo : this.panel.getSelectedVentas()) {
				if (!"Vigente".equals(selectedPojo.getStatus())
						|| selectedPojo.getStatusBanco() != null
						|| !"Crédito".equals(selectedPojo.getMetodoPago())) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public void update(Observable o, Object arg) {
		this.setEnabled(this.checkEnabled());
	}
}
