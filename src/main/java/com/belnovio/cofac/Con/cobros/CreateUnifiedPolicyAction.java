/*
 * Licensed action that builds a single policy covering all selected payments through the panel's
 * createPolizaUnificada. initialize sets the label and icon, computes the first enabled state and
 * attaches a CreateUnifiedPolicyListener. That listener makes the state follow the table
 * selection.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;
import java.util.List;

class CreateUnifiedPolicyAction extends LicensedAction {
	final EgresosRealizadosPanel owner;

	CreateUnifiedPolicyAction(EgresosRealizadosPanel owner) {
		super(owner.getContext().getLicense());
		this.owner = owner;
	}

	@Override
	protected void initialize() {
		putValue(NAME, "Crear Póliza (Unificada)");
		putValue(SHORT_DESCRIPTION, "Crear una sola póliza de todos los egresos seleccionados");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_add.png"));
		this.setEnabled(isEnabledAfterAction());
		owner.getTable().getSelectionModel().addListSelectionListener(new CreateUnifiedPolicyListener(this));
	}

	@Override
	protected boolean isEnabledAfterAction() {
		// At least two selected rows are needed; with one or none the action stays disabled. The
		// accepted document types are CfdiRecibido, Ninguno and CxP, compared case-sensitively.
		// One nonconforming row, such as a CxP row with policy id 5, disables the whole action.
		if (owner.getTable().getSelectedRowCount() > 1) {
			// every selected payment must lack a policy and be of a supported document type
			for (PagoRealizadoDto selected : (List<PagoRealizadoDto>) (List) owner.getTable().getSelectedPojos()) {
				if (selected.getPolizaId() > 0 || !("CfdiRecibido".equals(selected.getTipoDocumento()) || "Ninguno".equals(selected.getTipoDocumento())
						|| "CxP".equals(selected.getTipoDocumento()))) {
					return false;
				}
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
