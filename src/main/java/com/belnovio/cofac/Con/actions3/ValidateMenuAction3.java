/*
 * Drop-down action holding validate-selected and validate-all entries for the received-CFDI panel.
 * Its enabled state depends only on permissions and is refreshed through the panel's Observable
 * notifications; unlike the PDF menu it registers no row selection listener.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ValidateMenuAction3 extends ShowDropDownMenuAction
		implements Observer {

	ValidateMenuAction3(ComprobantesRecibidosPanel paramComprobantesRecibidosPanel) {
		owner = paramComprobantesRecibidosPanel;
		super(new Action[] { new ValidateSelectedAction2(paramComprobantesRecibidosPanel),
				new ValidateAllFilteredAction(paramComprobantesRecibidosPanel) });
	}

	public void init() {
		// Set here so the state is right before the first observer update.
		setEnabled(checkEnabled());
		owner.registerObserver(this);
		putValue("Name", "Validar");
		putValue("ShortDescription", "Validar el CFDI ante la página del SAT");
		putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/thumb_up.png"));
	}

	protected boolean checkEnabled() {
		return owner.getPermissions().isAllowed();
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}
	final ComprobantesRecibidosPanel owner;
}
