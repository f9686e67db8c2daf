/*
 * Action that moves the single selected comment row one place down in the product form's table,
 * through SwingHelper.moveRowDown.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class MoveDownAction2 extends DefaultAction {

	final ProductForm editor;
	
	MoveDownAction2( final ProductForm m ) {
		editor = m;
		super();
	}
	
	@Override
	public void init() {
		putValue(NAME, "Bajar");
		putValue(SHORT_DESCRIPTION, "Mueve una posición hacia abajo el comentario");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/arrow_down.png"));
		// Starts disabled until a selection event arrives; each finished selection change then
		// recomputes the state.
		setEnabled(false);
		
		editor.commentTable.getSelectionModel().addListSelectionListener((e) -> {
			if(!e.getValueIsAdjusting()) {
				setEnabled(checkEnabled());
			}
		});
	}
	
	@Override
	protected boolean checkEnabled() {
		// Requires exactly one selected row that is not the last. With 5 rows, row 3 enables the
		// action, and row 4 disables it because 4 < 4 is false.
		return editor.commentTable.getSelectedRowCount() == 1 && editor.commentTable.getSelectedRow() < editor.commentTable.getRowCount() - 1;
	}

	@Override
	protected void doAction( ActionEvent e ) {
		SwingHelper.moveRowDown( editor.commentTable );
	}

}
