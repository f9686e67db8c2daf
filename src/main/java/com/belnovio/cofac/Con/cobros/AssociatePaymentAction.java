/*
 * Lets the user toggle the link between a supplier payment and its generated payment CFDI through
 * the panel. Its enabled state is set in initialize and then refreshed on panel notifications
 * (update) and on settled selection changes (AssociatePaymentSelectionListener). Each refresh goes
 * through isEnabledAfterAction.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

public final class AssociatePaymentAction extends LicensedAction implements Observer {

	@Override
	public void initialize() {
		setEnabled(isEnabledAfterAction());
		panel.registerObserver(this);
		putValue(Action.NAME, "Asociar");
		putValue(Action.SHORT_DESCRIPTION, "Asociar o eliminar la asociación del pago realizado al proveedor con el CFDI de Pago generado");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/database_refresh.png"));

		panel.getTable().getSelectionModel().addListSelectionListener(new AssociatePaymentSelectionListener(this));
	}

	protected void perform(ActionEvent e) {
		panel.toggleCfdiAsociacion();
	}

	AssociatePaymentAction(EgresosRealizadosPanel panel) {
		super(panel.getSession().getLicense());
		this.panel = panel;
	}

	/**
	 * Enabled only with edit permission and exactly one selected row whose document type is "CxP".
	 * With two rows selected, or a single "Ninguno" row, the action is disabled. Putting the
	 * constant first makes a null type yield false rather than an exception.
	 */
	protected boolean isEnabledAfterAction() {
		if(panel.getPermissions().canEdit() && panel.getTable().getSelectedRowCount() == 1) {
			PagoRealizadoDto cXP = panel.getSelectedDto();
			return "CxP".equals(cXP.getTipoDocumento());
		} else return false;
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(isEnabledAfterAction());
	}

	final EgresosRealizadosPanel panel;
}
