/*
 * Opens the owner's editPartida for the selected item row. init sets its texts and icon and
 * attaches a listener to the partidas table's selection model, so partidasTable must already exist
 * when init runs.
 */
package com.belnovio.cofac.cfdi.payment;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Modificar la partida seleccionada.
 */
public final class EditPartidaAction extends DefaultAction {

	/**
	 * Padre
	 */
	final CfdiDialog owner;
    
	/**
	 * Contructor primario.
	 */
	protected EditPartidaAction(CfdiDialog ventana) {
		super();
		owner = ventana;
	}

    public void init() {
		setEnabled(checkEnabled());
		putValue(NAME, "Modificar");
		putValue(SHORT_DESCRIPTION, "Modificar la partida seleccionada");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_white_edit.png"));
		owner.partidasTable.getSelectionModel().addListSelectionListener(new SelectionEnablerA(this));
	}
	
	protected void doAction(ActionEvent event) {
		owner.editPartida();
	}

	@Override
	protected boolean checkEnabled() {
		// Zero rows, or two or more, disable it, because editing works on a single row.
		return owner.partidasTable.getSelectedRowCount()==1;
	}
}
