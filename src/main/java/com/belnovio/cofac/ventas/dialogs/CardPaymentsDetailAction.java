/*
 * Supplies the "Detalle" button for a payments panel. It holds a list of sale documents and, when
 * clicked, passes that same list to the owner's showCardPayments.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.ventas.support.VentaDocumentoDtoSupport;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.List;

/**
 * El boton se habilita si hay cobros con tarjeta y muestra su detalle
 */
final class CardPaymentsDetailAction extends DefaultAction {

	List<VentaDocumentoDtoSupport> items;
	final PaymentsPanel owner;
	
	
	CardPaymentsDetailAction(PaymentsPanel owner, List itemc) {
		super(false);
		this.owner	= owner;
		// Assigned before init runs below, because init reads items.size(). A null list would fail
		// there.
		items	= itemc;
		init();
	}

	@Override
	public void init() {
		// The button is enabled only when the list is non-empty at the time init runs.
		setEnabled( items.size() > 0 );
		putValue(NAME,"Detalle");
		putValue(SHORT_DESCRIPTION, "Mostrar el listado de los cobros con tarjetas de crédito");
		putValue(SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/apps/preferences-system-windows.png"));
	}

	@Override
	protected void doAction( ActionEvent e ) {
		owner.showCardPayments(items);
	}

}
