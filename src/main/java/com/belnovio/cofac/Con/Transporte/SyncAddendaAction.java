package com.belnovio.cofac.Con.Transporte;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * Carga la información de la addenda desde el CFDI si realizó algún cambio en el CFDI
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
final class SyncAddendaAction extends DefaultAction {
	final AddendaPanel owner;

	@Override
	public void init() {
		this.putValue(NAME, "Actualizar");
		this.putValue(SHORT_DESCRIPTION, "Sincroniza la información del CFDI hacia la Addenda si hubo cambios");
		this.putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/database_refresh.png"));
	}

	@Override
	protected void doAction(ActionEvent e) {
		// The action holds no state of its own; the reload from the CFDI and any confirmation step
		// are left to the owning panel.
		owner.runOnConfirm();
	}
}
