/*
 * Action that moves the single selected comment row one place up in the product form's table,
 * through SwingHelper.moveRowUp.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class MoveUpAction2 extends DefaultAction {

	final ProductForm editor;
	
	MoveUpAction2( final ProductForm m ) {
		editor = m;
		// The field is assigned before super() so that init, which registers a listener on
		// editor.commentTable, finds it set if the superclass constructor calls it.
		super();
	}
	
	@Override
	public void init() {
		putValue(NAME, "Subir");
		putValue(SHORT_DESCRIPTION, "Mueve una posición hacia arriba el comentario");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/arrow_up.png"));
		setEnabled(false);
		
		editor.commentTable.getSelectionModel().addListSelectionListener((e) -> {
			if(!e.getValueIsAdjusting()) {
				setEnabled(checkEnabled());
			}
		});
	}
	
	@Override
	protected boolean checkEnabled() {
		// Requires exactly one selected row below the first; a multi-row selection or row 0
		// disables the action.
		return editor.commentTable.getSelectedRowCount() == 1 && editor.commentTable.getSelectedRow() > 0;
	}

	@Override
	protected void doAction( ActionEvent e ) {
		SwingHelper.moveRowUp( editor.commentTable );
	}

}
