/*
 * Import command for CargaInventarioComprasDialog that calls importSelected on the selected CFDI
 * rows. It re-evaluates enablement after each settled change to cfdiTable's selection.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.List;

public class ImportAction extends DefaultAction {
	
	final CargaInventarioComprasDialog owner;

	protected ImportAction(CargaInventarioComprasDialog owner) {
		super();
		this.owner = owner;
	}

	@Override
	protected void init() {
		this.putValue(NAME, "Importar");
		this.putValue(SHORT_DESCRIPTION, "Realizar importación sobre el CFDI seleccionado");
		this.putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_form_add.png"));
		setEnabled(checkEnabled());
		this.owner.cfdiTable.getSelectionModel().addListSelectionListener(event -> {
			if (!event.getValueIsAdjusting()) {
				setEnabled(checkEnabled());
			}
		});
	}

	@Override
	public boolean checkEnabled() {
		// Enabled only when at least one row is selected and no selected EgresoDto is flagged
		// isIgnorar. Selecting three CFDIs where one is ignored disables it, and so does an empty
		// selection.
		if (this.owner.cfdiTable.getSelectedRowCount() > 0 ) {
			final List<EgresoDto> selectedPojos = (List<EgresoDto>) this.owner.cfdiTable.getSelectedPojos();
			for ( final EgresoDto dto : selectedPojos ) {
				if (dto.isIgnorar()) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	@Override
	protected void doAction(ActionEvent e) {
		this.owner.importSelected();
	}
	
}
