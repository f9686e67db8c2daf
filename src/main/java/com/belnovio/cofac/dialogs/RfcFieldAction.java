/*
 * Handles an action fired by an RFC text field, typically Enter, and looks up whether that RFC
 * already belongs to a stored persona. An existing client is refused. An existing non-client can
 * be reused: it is added to and selected in the owner's clienteSelector, and the creation dialog
 * is closed.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.cofac.Con.Catalogos.ClientSupplierDialog;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.RfcValidator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;

class RfcFieldAction
		extends AbstractAction {
	final ClientSupplierDialog dialog;
	final CotizacionDialog dialogOwner;

	RfcFieldAction(CotizacionDialog dialogOwner, ClientSupplierDialog dialog) {
		this.dialogOwner = dialogOwner;
		this.dialog = dialog;
	}

	@Override
	public void actionPerformed (ActionEvent evt) {
		JTextField rfcField = (( JTextField )evt.getSource());
		String rfc = StringUtils.trimToNull(rfcField.getText());

		// Blank or whitespace-only input is ignored, because trimToNull turns it into null.
		if (rfc == null)
			return;
		// An RFC that fails validation, or that matches no persona, passes without any message.
		if (RfcValidator.isValid(rfc)) {
			PersonaDto persona = this.dialogOwner.queryService.findPersona(FilterBuilders.eq("e.rfc", rfc));
			if (persona != null) {
				// An RFC already registered as a client cannot be registered again, so the field
				// is cleared.
				if (persona.isCliente()) {
					JOptionPane.showMessageDialog(this.dialogOwner, "El RFC ya existe como cliente",
							"Mensaje", JOptionPane.ERROR_MESSAGE);
					rfcField.setText(null);
				} else {
					int res = JOptionPane.showConfirmDialog(dialogOwner,
							"El RFC '"  + rfc
                          + "' que está registrando como cliente ya existe como proveedor o empleado, "
                          + "si acepta se reutilizará si no capture otro RFC",
							"Nuevo Cliente Existe Como Proveedor o Empleado", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE
					);
					// OK reuses the found persona in the owner's selector and closes the creation
					// dialog through clickCancel. Cancel clears the field so another RFC can be
					// entered.
					if (res == JOptionPane.OK_OPTION) {
						this.dialogOwner.cotizacionService.findPersonaByRfc(rfc);
						this.dialogOwner.clienteSelector.getItems().add(persona);
						this.dialogOwner.clienteSelector.select(persona);
						this.dialog.clickCancel();
					} else {
						rfcField.setText(null);
					}
				}
			}
		}
	}
}
