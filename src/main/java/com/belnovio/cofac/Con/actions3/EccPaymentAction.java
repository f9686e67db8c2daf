package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Acción que permite realizar pagos en grupo acorde a lo indicado por el XML de los estados de cuenta de combustibles.
 */
class EccPaymentAction extends DefaultAction {
	final ComprobantesRecibidosPanel controller;

	/**
	 * Constructor.
	 *
	 * @param owner Panel para las facturas de egresos.
	 */
	private EccPaymentAction(final ComprobantesRecibidosPanel owner) {
		super();
		controller = owner;
	}

	@Override
	protected void init() {
		putValue(Action.NAME, "Realizar Pagos Con Complemento de ECC");
		putValue(Action.SHORT_DESCRIPTION, "Realiza el pagos con las cantidades indicadas en el complemento de estado de cuenta de combustibles");
		controller.addListener("TABLE_ROW_SELECTION", new ButtonEnabledListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		// Every selected row must be an ingreso with no bank status; the first failing row
		// disables it. An empty selection skips the loop and returns true.
		for (final var d : controller.getSelectedDtos()) {
			if(d.getStatusBanco()!=null || !"ingreso".equals(d.getTipoComprobante())){
				return false;
			}
		}
		return true;
	}

	@Override
	public void doAction(final ActionEvent e) {
		controller.pagarEstadoCuentaCombustibles();
	}
}
