/*
 * Action fired from an RFC text field that checks the typed RFC against existing persons before it
 * is registered as a beneficiary. Blank input and RFCs that fail RfcValidator are ignored. A match
 * that is a supplier is rejected and the field is cleared. Any other match can be reused after
 * confirmation: it is added to the owner's beneficiary picker and selected, and the client dialog
 * is cancelled.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.Con.Catalogos.ClientSupplierDialog;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.RfcValidator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;

class RfcValidationAction extends AbstractAction { final ClientSupplierDialog clientDialog;
	final PaymentCaptureDialog2 owner;

	RfcValidationAction(PaymentCaptureDialog2 owner, ClientSupplierDialog clientDialog) {
		this.owner = owner;
		this.clientDialog = clientDialog;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The event source must be a JTextField; any other source throws ClassCastException.
		JTextField field = (JTextField) e.getSource();
		// Trimming to null treats whitespace-only input the same as empty input.
		String rfc = StringUtils.trimToNull(field.getText());
		if (rfc == null)
			return;
		if (RfcValidator.isValid(rfc)) {
			PersonaDto persona = this.owner.catalogService.findPersona(FilterBuilders.eq("e.rfc", rfc));
			if (persona != null)
				if (persona.isProveedor()) {
					JOptionPane.showMessageDialog(this.owner, "El RFC ya existe como proveedor", "Mensaje", JOptionPane.ERROR_MESSAGE);

					field.setText(null);
				} else if (JOptionPane.showConfirmDialog(this.owner, "El RFC '" + rfc
						+ "' que está registrando como beneficiario ya existe como cliente o empleado, si acepta se reutilizará si no capture otro RFC",
						"Nuevo Cliente Existe Como Cliente o Empleado", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE) == JOptionPane.OK_OPTION) {
					// reuse the existing person as beneficiary
					this.owner.paymentService.findPersonaByNombre(rfc);
					this.owner.beneficiaryPicker.getItems().add(persona);
					this.owner.beneficiaryPicker.select(persona);
					// The creation dialog is closed by cancel because the existing person is used
					// in its place.
					this.clientDialog.clickCancel();
				} else {
					field.setText(null);
				}
		}
	} }
