/*
 * Action that sends the selected records' files to the customer's email through the panel. init
 * sets the first enabled state, then registers for panel notifications and for the
 * TABLE_ROW_SELECTION event. Each of these re-runs checkEnabled, which needs edit rights, an
 * existing table and at least one selected row.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class EmailAction extends DefaultAction implements Observer {
	final IngresosEmitidosPanel panel;
	EmailAction(IngresosEmitidosPanel panel) {
		// The field is assigned before super(...) so it is set during superclass construction.
		this.panel = panel;
		super();
	}
	public void init() {
		setEnabled(checkEnabled());
		panel.registerObserver(this);
		putValue(NAME, "Enviar");
		putValue(SHORT_DESCRIPTION, "Enviar los archivos al correo electrónico del cliente");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/email_go.png"));
		panel.addListener("TABLE_ROW_SELECTION", new EnableStateListenerOne(this));
	}
	protected void doAction(ActionEvent e) {
		panel.enviarPorCorreo();
	}
	protected boolean checkEnabled() {
		return (panel.getAccessControl().canEdit() && panel.getTable() != null && panel.getTable().getSelectedRowCount() > 0);
	}
	@Override
	public void update(Observable arg0, Object arg1) {
		setEnabled(checkEnabled());		
	}
}
