/*
 * Defines the action that builds one unified policy from several selected income rows through the
 * editor's createPolizaUnificada. It is enabled only for two or more selected rows that all lack a
 * policy and whose document type is CfdiEmitido, Ninguno or CxC. This is rechecked on each table
 * selection change via a CobroPagoService listener.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Action;

class CreatePolizaAction extends LicensedAction {
    final CobroRealizadoEditor owner;

    CreatePolizaAction(CobroRealizadoEditor owner) {
        // owner is assigned before super() so it is set before superclass constructor code runs.
        this.owner = owner;
        super(owner.getLicenseManager().getLicense());
    }

    @Override
    protected void initialize() {
        putValue(Action.NAME, "Crear Póliza (Unificada)");
        putValue(Action.SHORT_DESCRIPTION, "Crear una sola póliza de todos los ingresos seleccionados");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_add.png"));
        setEnabled(isEnabledAfterAction());
        owner.getTable().getSelectionModel().addListSelectionListener(new CobroPagoService(this));
    }

    @Override
    protected boolean isEnabledAfterAction() {

        // Sólamente habilitado para 2 o más selecciones
        if (owner.getTable().getSelectedRowCount() > 1) {
            // The raw List cast only retypes the result of getSelectedPojos as a list of DTOs; a
            // cast never copies the list.
            List<CobroRealizadoDto> cobros = (List<CobroRealizadoDto>) (List) owner.getTable().getSelectedPojos();

            // No habilitar cuando alguno tenga póliza o sea de otro tipo de documento
            for (CobroRealizadoDto dto : cobros) {
                // Any row with a polizaId above 0 disables the action at once, before its type is
                // checked. For example, three rows where only the last has a policy still yield
                // false.
                if (dto.getPolizaId() > 0) return false;
                if ("CfdiEmitido".equals(dto.getTipoDocumento()) || "Ninguno".equals(dto.getTipoDocumento()) ||
                        "CxC".equals(dto.getTipoDocumento())) {
                    continue;
                }
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public void perform(ActionEvent e) {
        owner.createPolizaUnificada();
    }
}
