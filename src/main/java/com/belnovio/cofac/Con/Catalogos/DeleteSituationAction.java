/*
 * Action that deletes the situation chosen in a SituationDialog. Its enabled state follows the
 * selection in that dialog's situation combo.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;

final class DeleteSituationAction extends DefaultAction {
	
	final SituationDialog editor;
	
	DeleteSituationAction(final SituationDialog editor) {
		this.editor = editor;
		super();
	}

	@Override
	protected void init() {
		putValue(NAME, "Eliminar");
		putValue(SHORT_DESCRIPTION, "Eliminar situación");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
		setEnabled(false);
		
		// Only SELECTED events are handled; the deselect event fired for the previous item is
		// ignored.
		editor.situationBox.addItemListener(e -> {
			if(e.getStateChange() == ItemEvent.SELECTED)
				setEnabled(checkEnabled());
		});
	}
	
	@Override
	protected void doAction(ActionEvent e) {
		editor.removeSituation();
	}
	
	@Override
	protected boolean checkEnabled() {
		// Index 0 and no selection (-1) both disable the action, so the first entry can never be
		// deleted through it.
		return editor.situationBox.getSelectedIndex() > 0;
	}
}
