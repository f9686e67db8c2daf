/*
 * Swing action that calls confirm on the owning form panel. Its enabled state is computed from the
 * panel's estado, folioReserva and usuarioBloqueo fields, and a listener is registered on the
 * panel's FormValidation and NumeroChanged properties.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class AcceptAction extends DefaultAction {
	final PolizaFormPanel owner;
	protected AcceptAction(PolizaFormPanel owner) {
		super();
		this.owner=owner;
	}
	@Override
	protected void init() {
		putValue(Action.NAME, "Aceptar");
		putValue(Action.SHORT_DESCRIPTION, "Aceptar");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/accept.png"));
		setEnabled(this.checkEnabled());
		// One listener instance is registered for both the FormValidation and NumeroChanged
		// properties.
		PropertyChangeEnabler listener=new PropertyChangeEnabler(this);
		owner.addPropertyChangeListener("FormValidation",listener);
		owner.addPropertyChangeListener("NumeroChanged",listener);
	}
	@Override
	protected boolean checkEnabled() {
		// Only two states block acceptance: estado 1 without a folioReserva, and estado 2 without
		// a usuarioBloqueo. For example, estado 3 with both null still returns true.
		if(owner.estado==1&&owner.folioReserva==null)
			return false;
		if(owner.estado==2&&owner.usuarioBloqueo==null)
			return false;
		return true;
	}
	@Override
	protected void doAction(ActionEvent e) {
		owner.confirm();
	}		
}
