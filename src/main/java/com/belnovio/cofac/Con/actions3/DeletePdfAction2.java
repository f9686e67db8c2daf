/*
 * Menu action that calls the panel's eliminarPdfRegistro for the selected row. It is enabled only
 * when exactly one row is selected and that row's record has a positive XML id. It checks this at
 * init and on each row-selection event.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class DeletePdfAction2 extends DefaultAction {
	final IngresosEmitidosPanel host;

	DeletePdfAction2(IngresosEmitidosPanel panel) {
		super();
		host=panel;
	}

	@Override
	public void init() {
		setEnabled(checkEnabled());
		putValue(Action.NAME,"Eliminar");
		putValue(Action.SHORT_DESCRIPTION,"Elimina el pdf si ya fue generado");
		host.addListener("TABLE_ROW_SELECTION",new EnabledOnSelectionListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		if(host.getTable()!=null&&host.getTable().getSelectedRowCount()==1) {
			IngresoDto pojo=host.getSelectedDto();
			// An XML id of zero or less keeps the action disabled, as does a selection of zero or
			// several rows.
			if(pojo.getXmlId()>0) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void doAction(ActionEvent evt) {
		host.eliminarPdfRegistro();
	}
}
