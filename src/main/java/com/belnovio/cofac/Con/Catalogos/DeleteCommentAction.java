/*
 * Action that removes the selected comments of the product form. It is enabled only while at least
 * one comment row is selected.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class DeleteCommentAction extends DefaultAction {
	
	final ProductForm editor;
		
	DeleteCommentAction(final ProductForm m) {
		// The field is set before super() so that it is already assigned if the superclass
		// constructor calls init, which reads editor.commentTable.
		editor = m;
		super();
	}
	
	@Override
	public void init() {
		putValue(NAME, "Eliminar");
		putValue(SHORT_DESCRIPTION, "Eliminar el comentario seleccionado");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/note_delete.png"));
		setEnabled(false);
		
		editor.commentTable.getSelectionModel().addListSelectionListener(e -> {
			// Ignoring adjusting events recomputes the enabled state once per finished selection
			// change, not on every drag step.
			if(!e.getValueIsAdjusting()) {
				setEnabled(checkEnabled());
			}
		});
	}

	@Override
	protected boolean checkEnabled() {
		return editor.commentTable.getSelectedRowCount() > 0;
	}
	
	@Override
	protected void doAction(ActionEvent e) {
		editor.removeComments();
	}

}
