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

/**
 * Fires from an RFC text field. It blocks RFCs that belong to suppliers and offers to reuse people
 * who already exist.
 */
class RfcValidationAction extends AbstractAction { final ClientSupplierDialog clientDialog;
	final PaymentCaptureDialog2 owner;

	RfcValidationAction(PaymentCaptureDialog2 paramPaymentCaptureDialog2, ClientSupplierDialog paramClientSupplierDialog) {
		this.owner = paramPaymentCaptureDialog2;
		this.clientDialog = paramClientSupplierDialog;
	}

	@Override
	public void actionPerformed(ActionEvent paramActionEvent) {
		// The event source has to be a JTextField, or the cast fails.
		JTextField localJTextField = (JTextField) paramActionEvent.getSource();
		String str = StringUtils.trimToNull(localJTextField.getText());
		// Blank or whitespace-only input is ignored.
		if (str == null)
			return;
		// Invalid RFCs, and valid ones with no matching person, are left as typed without any
		// message.
		if (RfcValidator.isValid(str)) {
			PersonaDto localPersonaDto = this.owner.catalogService.findPersona(FilterBuilders.eq("e.rfc", str));
			if (localPersonaDto != null)
				if (localPersonaDto.isProveedor()) {
					// A supplier cannot be registered as a beneficiary, so the field is cleared.
					JOptionPane.showMessageDialog(this.owner, "El RFC ya existe como proveedor", "Mensaje", 0);

					localJTextField.setText(null);
				} else if (JOptionPane.showConfirmDialog(this.owner, "El RFC '" + str
						+ "' que está registrando como beneficiario ya existe como cliente o empleado, si acepta se reutilizará si no capture otro RFC",
						"Nuevo Cliente Existe Como Cliente o Empleado", 2, 1) == 0) {
					// reuse the existing person as beneficiary
					this.owner.paymentService.findPersonaByNombre(str);
					// The existing person is added to the picker, selected, and the client dialog
					// is then closed through cancel.
					this.owner.beneficiaryPicker.getItems().add(localPersonaDto);
					this.owner.beneficiaryPicker.select(localPersonaDto);
					this.clientDialog.clickCancel();
				} else {
					// If the user declines reuse, the field is cleared so a different RFC can be
					// entered.
					localJTextField.setText(null);
				}
		}
	} }
