/*
 * Action that adds a comment in the product form: init sets its label, tooltip and icon, and each
 * trigger delegates to the form's addComment.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class AddCommentAction extends DefaultAction {

	final ProductForm editor;
	
	AddCommentAction(final ProductForm m) {
		editor = m;
		super();
	}
	
	@Override
	public void init() {
		putValue(NAME, "Agregar");
		putValue(SHORT_DESCRIPTION, "Agregar nuevo comentario");
		putValue(SMALL_ICON,  ResourceUtils.getImage("com/famfamfam/silk/note_add.png"));
	}

	@Override
	protected void doAction(ActionEvent e) {
		editor.addComment();
	}

}
