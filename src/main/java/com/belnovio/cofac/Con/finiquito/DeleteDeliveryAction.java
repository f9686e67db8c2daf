/*
 * Toolbar action on the savings movement report that deletes a delivery through the panel's
 * deleteDeliveries. It starts disabled and follows the table selection. It is enabled only while
 * the session is enabled and exactly one row of type "Entrega" is selected.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.empresa.nominas.MovimientoNominaDto;
import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

class DeleteDeliveryAction extends LicensedAction implements Observer {

	final SavingsMovementReport panel;

	DeleteDeliveryAction(final SavingsMovementReport panel) {
		super(panel.getLicenseContext().getLicense());
		this.panel = panel;
	}

	@Override
	protected void initialize() {
		this.putValue(NAME, "Eliminar Entrega");
		this.putValue(SHORT_DESCRIPTION, "Eliminar el movimiento de entrega y todos los demás entregados la misma fecha");
		this.putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/stop.png"));

		// Starts disabled, because no selection event has fired yet to compute a state.
		this.setEnabled(false);

		// we want to be in sync with the table selection
		this.panel.getTable().getSelectionModel().addListSelectionListener(event -> {
			// Events fired while a selection is still changing, such as during a mouse drag, are
			// skipped, so the check runs once when the selection settles.
			if (!event.getValueIsAdjusting()) {
				DeleteDeliveryAction.this.setEnabled(isEnabledAfterAction());
			}
		});
	}

	@Override
	public boolean isEnabledAfterAction() {
		// Requiring exactly one row lets getSelectedDto refer to that row unambiguously; two or
		// more selected rows disable the action.
		if (!this.panel.getSessionContext().isEnabled() || this.panel.getTable().getSelectedRowCount() != 1) {
			return false;
		}

		final MovimientoNominaDto dto = this.panel.getSelectedDto();
		// Comparing with the literal first returns false rather than throwing when the movement
		// type is null.
		return "Entrega".equals(dto.getTipo());
	}

	@Override
	public void update(final Observable o, final Object arg) {
		// Applies the same selection-based check when an Observable it is attached to notifies it.
		this.setEnabled(isEnabledAfterAction());
	}

	@Override
	public void perform(final ActionEvent e) {
		// Calls deleteDeliveries on the panel.
		this.panel.deleteDeliveries();
	}
}
