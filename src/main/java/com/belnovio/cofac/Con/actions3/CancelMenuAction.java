/*
 * Drop-down menu action that groups the cancellation actions for the panel's CFDI table. It is
 * enabled only while the user can edit and at least one row is selected. init must be called after
 * construction: it sets the first enabled state, registers as a panel observer and adds a listener
 * for the panel's TABLE_ROW_SELECTION event. After that, both panel notifications and
 * row-selection changes re-run checkEnabled.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

public final class CancelMenuAction extends ShowDropDownMenuAction implements Observer {
	final IngresosEmitidosPanel panel;

	public CancelMenuAction(IngresosEmitidosPanel panel) {
		// The field is assigned before super(...), so it is already set while the superclass
		// constructor runs.
		this.panel = panel;
		super(new Action[] { new CancelStampAction(panel), null, new ViewCancelReasonAction(panel),
				new ShowCancelAckAction(panel), new SendEmailAction3(panel), null, new RemoveCancelAcuseAction(panel) });
	}

	public void init() {
		setEnabled(checkEnabled());
		panel.registerObserver(this);
		putValue(NAME, "Cancelar");
		putValue(SHORT_DESCRIPTION, "Acciones sobre la cancelación de un CFDI");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/cancel.png"));
		panel.addListener("TABLE_ROW_SELECTION", new ActionEnablerListener(this));
	}

	protected boolean checkEnabled() {
		// The null check on getTable keeps the rule usable before the panel's table exists, and
		// then it simply yields false.
		return (panel.getAccessControl().canEdit() && panel.getTable() != null
				&& panel.getTable().getSelectedRowCount() > 0);
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}
}
