/*
 * Clones an existing payment into a new one through the panel. The action is allowed only for
 * payments whose TD is "Ninguno". Its enabled state comes from isEnabledAfterAction, evaluated in
 * initialize, on panel notifications and after settled selection changes.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

public final class ClonePaymentAction extends LicensedAction implements Observer {

	@Override
	public void initialize() {
		putValue(Action.NAME, "Clonar");
		putValue(Action.SHORT_DESCRIPTION, "Crea un nuevo Pago apartir de la información de otro existente (solo para TD igual a Ninguno)");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_relationship.png"));
		setEnabled(isEnabledAfterAction());
		panel.registerObserver(this);
		panel.getTable().getSelectionModel().addListSelectionListener(new ClonePaymentSelectionListener(this));
	}

	@Override
	protected void perform(ActionEvent e) {
		panel.clonePago();
	}

	ClonePaymentAction(EgresosRealizadosPanel panel) {
		super(panel.getSession().getLicense());
		this.panel = panel;
	}

	/**
	 * The order of the checks matters. Short-circuiting stops before getSelectedRowCount when the
	 * table is null, and stops before getSelectedDto unless exactly one row is selected. Any
	 * document type other than "Ninguno", including null, disables the action.
	 */
	protected boolean isEnabledAfterAction() {
		return panel.getPermissions().canEdit()
			&& panel.getTable() != null
			&& panel.getTable().getSelectedRowCount() == 1
			&& "Ninguno".equals(panel.getSelectedDto().getTipoDocumento());
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(isEnabledAfterAction());
	}

	final EgresosRealizadosPanel panel;
}
