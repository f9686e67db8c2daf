/*
 * Action that creates a new payment from the selected one by calling the panel's
 * copySelectedPayment. Its enabled state is re-checked when the panel notifies its observers and
 * when a CuentaEnablerListener on the table selection fires. init reads the panel's table, so it
 * must run once that table exists.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

@SuppressWarnings("serial")
public final class ClonarPagoAction extends BaseAction implements Observer {

	final PagoPolizaPanel owner;
	
	ClonarPagoAction(PagoPolizaPanel owner) {
		super(owner.getSessionInfo().getLicense());
		this.owner = owner;
	}
	
	@Override
	public void init() {
		putValue(NAME, "Clonar");
		putValue(SHORT_DESCRIPTION, "Crea un nuevo Pago apartir de la informaci\u00f3n"
			+ " de otro existente (solo para TD igual a Ninguno)");
		putValue(SMALL_ICON,ResourceUtils.getImage("com/famfamfam/silk/table_relationship.png"));
		
		setEnabled(checkEnabled());
        this.owner.addObserver(this);
        this.owner.getTable().getSelectionModel().addListSelectionListener(
        		new CuentaEnablerListener(this));
	}

	@Override
	protected void doAction(ActionEvent e) {
		this.owner.copySelectedPayment();
	}

	@Override
	protected boolean checkEnabled() {
		// Requires an editable session, a table, exactly one selected row and a document type of
		// "Ninguno". The earlier tests short-circuit, so the selected payment is cast only when
		// exactly one row is selected.
		return this.owner.getUserSession().isEditable() &&
				this.owner.getTable() != null && 
				this.owner.getTable().getSelectedRowCount() == 1 &&
				"Ninguno".equals(((PagoRealizadoDto) this.owner.getSelectedPago()).getTipoDocumento());
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());		
	}
}
