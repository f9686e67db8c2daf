/*
 * Action that asks the owning panel to edit the customs documents of the selected mercancía. It is
 * enabled only while exactly one row is selected.
 */
package com.belnovio.cofac.Con.Transporte;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.event.ListSelectionEvent;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * Clase Action usada para asignar la información de los documentos
 * aduaneros de la Mercancía que se encuentra seleccionada
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
final class CustomsDocsAction extends DefaultAction {
	final CartaPorteMercanciasPanel owner;

	@Override
	public void init() {
		this.putValue(NAME, "Docs Aduaneros");
		this.putValue(SHORT_DESCRIPTION, "Asigna la información de los documentos aduaneros");
		this.putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/book_next.png"));
		this.setEnabled(false);

		// Events fired while the selection is still changing, such as during a drag, are skipped,
		// so the state is recomputed once after the selection settles.
		owner.mercanciasTable.getSelectionModel().addListSelectionListener((ListSelectionEvent e) -> {
			if (!e.getValueIsAdjusting()) {
				setEnabled(checkEnabled());
			}
		});
	}

	@Override
	protected boolean checkEnabled() {
		// With zero rows or two or more rows selected, the action is disabled.
		return owner.mercanciasTable.getSelectedRowCount() == 1;
	}

	@Override
	protected void doAction(final ActionEvent arg0) {
		owner.editDocumentos();
	}
}
