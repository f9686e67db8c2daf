/*
 * Swing action labelled "Agregar" with a book icon; triggering it calls addDomicilio on the client
 * editor dialog it was built with. It sets no enabled state of its own and ignores the event.
 */
package com.belnovio.cofac.dialogs.catalog.activacion;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class AddAddressAction2 extends DefaultAction {

	final ClientEditorDialog target;

	protected AddAddressAction2(ClientEditorDialog target) {
		super();
		this.target = target;
	}

	/**
	 * Only fills the display properties; the icon is loaded through ResourceUtils from a classpath
	 * path.
	 */
	protected void init() {
		putValue(Action.NAME, "Agregar");
		putValue(Action.SHORT_DESCRIPTION, "Agregar Domicilio");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/book_add.png"));
	}

	@Override
	protected void doAction(ActionEvent ev) {
		target.addDomicilio();
	}

} // AddAddressAction2
