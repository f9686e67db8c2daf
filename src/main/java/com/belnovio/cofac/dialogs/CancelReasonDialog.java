/*
 * Collects one cancellation reason to apply to every CFDI in a bulk cancellation. createContent
 * puts three radio buttons in one ButtonGroup, so at most one can be selected. Pressing Enter
 * moves focus from each button to the next and then to the accept button. onConfirm throws when
 * nothing is selected, and getSelectedReason maps the selection to a catalog name.
 */
package com.belnovio.cofac.dialogs;

import static com.belnovio.common.util.GuiUtils.createRadioButton;

import com.belnovio.aux.catalog.CancelReasonCatalog;
import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.cofac.Con.base.FormDialog;

import java.awt.Window;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class CancelReasonDialog extends FormDialog {

	public CancelReasonDialog(Window owner) {
		super(owner);
		setTitle("Motivo de Cancelación");
		setFormTitle("Cancelación Masiva de CFDIs");
		setFormDescription("Indique el motivo que aplicará a todos los CFDI's");
	}
	
	@Override
	protected JComponent createContent() {
		reasonGroup = new ButtonGroup();
		reasonGroup.add(reasonOneRadio = createRadioButton(DescriptionCatalog.toKey(CancelReasonCatalog.ISSUED_WITH_ERRORS_UNRELATED)));
		reasonGroup.add(reasonTwoRadio = createRadioButton(DescriptionCatalog.toKey(CancelReasonCatalog.OPERATION_NOT_CARRIED_OUT)));
		reasonGroup.add(reasonThreeRadio = createRadioButton(DescriptionCatalog.toKey(CancelReasonCatalog.NOMINATIVE_GLOBAL_INVOICE)));
		// The two-column layout plus "skip 1" places every radio button in the second column,
		// leaving the first column empty as an indent.
		JPanel panel = new JPanel(new MigLayout("insets 10", "[]5[]"));
		panel.add(reasonOneRadio, "skip 1, wrap");
		panel.add(reasonTwoRadio, "skip 1, wrap");
		panel.add(reasonThreeRadio, "skip 1, wrap 15");
		panel.add(createAcceptCancelPanel(), "span, growx 0, al c");
		bindEnterNavigation(reasonOneRadio, reasonTwoRadio);
		bindEnterNavigation(reasonTwoRadio, reasonThreeRadio);
		bindEnterNavigation(reasonThreeRadio, getAcceptButton());
		return panel;
	}
	
	public boolean open() {
		return showDialog();
	}
	
	/**
	 * Falls through to the third reason whenever neither the first nor the second button is
	 * selected, including when no button is selected at all.
	 */
	public String getSelectedReason() {
		return reasonOneRadio.isSelected() ?
			CancelReasonCatalog.ISSUED_WITH_ERRORS_UNRELATED.getName() :
			reasonTwoRadio.isSelected() ? 
					CancelReasonCatalog.OPERATION_NOT_CARRIED_OUT.getName() :
					CancelReasonCatalog.NOMINATIVE_GLOBAL_INVOICE.getName();
	}
	
	@Override
	public void onConfirm() {
		// Throws with a user-facing message instead of returning, so a confirmation with no
		// selection does not complete normally.
		if (!reasonOneRadio.isSelected() && !reasonTwoRadio.isSelected() && !reasonThreeRadio.isSelected()) {
			throw new RuntimeException("El motivo es requerido");
		}
	}

	/**
	 * Assigned only in createContent, so these are null until the content has been built.
	 */
	ButtonGroup reasonGroup;
	JRadioButton reasonOneRadio;
	JRadioButton reasonTwoRadio;
	JRadioButton reasonThreeRadio;
}
