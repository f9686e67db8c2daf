/*
 * Action bound to an RFC text field of OrdenServicioForm that checks a typed RFC against existing
 * people. An RFC already used by a client is rejected and cleared. One used by a non-client person
 * can, once the user accepts, be added to the form's client selector and selected, after which the
 * RFC dialog is cancelled.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.Con.Catalogos.ClientSupplierDialog;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.RfcValidator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;

class RfcFieldAction extends AbstractAction {
    /**
     * Propietario.
     */
    final OrdenServicioForm owner;
    final ClientSupplierDialog rfcDialog;

    RfcFieldAction(OrdenServicioForm owner, ClientSupplierDialog rfcDialog) {
        this.owner = owner;
        this.rfcDialog = rfcDialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        JTextField rfcField = (JTextField) e.getSource();
        // Blank or whitespace-only text becomes null, and the action then does nothing.
        String rfc = StringUtils.trimToNull(rfcField.getText());
        if (rfc == null) {
            return;
        }
        // Only RFCs that pass RfcValidator are looked up; invalid ones are left in the field with
        // no message.
        if (RfcValidator.isValid(rfc)) {
            PersonaDto rfcDto = owner.catalogService.findPersona(
                    FilterBuilders.<PersonaDto>eq("e.rfc", rfc)
            );
            // When no person has this RFC, nothing happens and the field keeps the typed text.
            if (rfcDto != null) {
                // A person already marked as a client blocks reuse: an error dialog is shown and
                // the field is cleared.
                if (rfcDto.isCliente()) {
                    JOptionPane.showMessageDialog(owner,
                            "El RFC ya existe como cliente",
                            "Mensaje",
                            JOptionPane.ERROR_MESSAGE);
                    rfcField.setText(null);
                } else {
                    int opcion = JOptionPane.showConfirmDialog(
                            owner,
                            "El RFC '" + rfc + "' que está registrando como cliente ya existe como proveedor o empleado, si acepta se reutilizará si no capture otro RFC",
                            "Nuevo Cliente Existe Como Proveedor o Empleado",
                            JOptionPane.OK_CANCEL_OPTION,
                            JOptionPane.INFORMATION_MESSAGE);
                    if (opcion == JOptionPane.OK_OPTION) {
                        owner.orderService.findPersonaByRfc(rfc);
                        // The found person is appended to the selector's items before being
                        // selected, so the selector contains it when select runs.
                        owner.clienteSelector.getItems().add(rfcDto);
                        owner.clienteSelector.select(rfcDto);
                        // The RFC dialog is closed through clickCancel once the existing person
                        // has been chosen.
                        rfcDialog.clickCancel();
                    } else {
                        // Declining clears the field, so another RFC must be typed.
                        rfcField.setText(null);
                    }
                }
            }
        }
    }
}
