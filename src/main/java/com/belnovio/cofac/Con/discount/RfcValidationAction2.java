/*
 * Action on an RFC text field that checks, after the user enters a value, whether a persona with
 * that RFC already exists. An existing client is rejected and the field is cleared. A supplier or
 * employee can be reused: if the user accepts, that persona is added to the owner's
 * clienteSelector and selected, and the panel is cancelled.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.cofac.Con.Catalogos.ClientSupplierDialog;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.RfcValidator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;

class RfcValidationAction2 extends AbstractAction {
	RfcValidationAction2(final PaymentCaptureDialog5 paymentCaptureDialog5, final ClientSupplierDialog clientSupplierPanel) {
		this.owner=paymentCaptureDialog5;this.panel=clientSupplierPanel;
	}
	@Override
	public void actionPerformed(ActionEvent e) {
        // The event source must be a JTextField, or the cast throws ClassCastException.
        JTextField textfield = (JTextField)e.getSource();
        // trimToNull turns empty and whitespace-only text into null, so for blank input the method
        // returns without checking anything.
        String rfc=StringUtils.trimToNull( textfield.getText());
        if(rfc==null)
            return;

        // An RFC that fails validation gets no message here and the text stays in the field.
        if(RfcValidator.isValidRfc(rfc)) {
            // When no persona has this RFC, existing is null and nothing else happens, so the user
            // can go on registering it.
            PersonaDto existing=owner.dataService.findPersona(FilterBuilders.eq("e.rfc",rfc));
            if(existing!=null) {
                if(existing.isCliente()) {
                    JOptionPane.showMessageDialog(owner,"El RFC ya existe como cliente","Mensaje",JOptionPane.ERROR_MESSAGE);
                    // Clearing the field makes the user enter a different RFC.
                    textfield.setText(null);
                } else {
                    // reuse the supplier/employee record as a client if the user accepts
                    if(JOptionPane.showConfirmDialog(owner,"El RFC '"+rfc+"' que está registrando como cliente ya existe como proveedor o empleado, si acepta se reutilizará si no capture otro RFC","Nuevo Cliente Existe Como Proveedor o Empleado",JOptionPane.OK_CANCEL_OPTION,JOptionPane.INFORMATION_MESSAGE)==JOptionPane.OK_OPTION) {
                        owner.cobroService.findPersonaByRfc(rfc);
                        // The existing record is added to the selector items before it is
                        // selected, so select can find it in the list.
                        owner.clienteSelector.getItems().add(existing);
                        owner.clienteSelector.select(existing);
                        // Cancels the panel after the selection is made, because the existing
                        // record is used in place of a new one.
                        panel.clickCancel();
                    } else {
                        // On cancel, or if the dialog is closed, the field is cleared so the RFC
                        // is not kept.
                        textfield.setText(null);
                    }
                }
            }
		}
	}
	final PaymentCaptureDialog5 owner;
	final ClientSupplierDialog panel;
}
