/*
 * Removes the selected item rows through the owner's removePartida. init sets its texts and icon
 * and attaches a listener to the partidas table's selection model, which must already exist.
 */
package com.belnovio.cofac.cfdi.payment;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Elimina la o las partidas seleccionadas en la tabla.
 */
public final class RemovePartidaAction extends DefaultAction {

	/**
	 * Padre
	 */
	final CfdiDialog owner;
    
	/**
	 * Contructor primario.
	 */
	protected RemovePartidaAction(CfdiDialog ventana) {
		super();
		owner = ventana;
	}

    public void init() {
		// The state is first taken from the selection present when init runs.
		setEnabled(checkEnabled());
		putValue(NAME, "Quitar");
		putValue(SHORT_DESCRIPTION, "Eliminar la partida de la factura");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_white_delete.png"));
		owner.partidasTable.getSelectionModel().addListSelectionListener(new SelectionEnablerB(this));
	}
	
	protected void doAction(ActionEvent event) {
		owner.removePartida();
	}

	/**
	 * Se requiere al menos una partida seleccionada.
	 */
	@Override
	protected boolean checkEnabled() {
		// For example, three selected rows give true and none gives false; removal accepts several
		// rows at once, unlike editing.
		return owner.partidasTable.getSelectedRowCount()>0;
	}
}
