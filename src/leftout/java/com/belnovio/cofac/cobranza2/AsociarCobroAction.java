/*
 * Swing action that links or unlinks the selected supplier payment and its generated payment CFDI
 * by calling the panel's toggleCfdiAssociation. Its enabled state is recomputed when the panel
 * notifies its observers and when a table selection change settles, through the listener added in
 * init. init reads the panel's table, so it must run after that table exists.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

@SuppressWarnings("serial")
public final class AsociarCobroAction extends BaseAction implements Observer {
	
	final PagoPolizaPanel owner;
	
	AsociarCobroAction(PagoPolizaPanel owner) {
		super(owner.getSessionInfo().getLicense());
		this.owner = owner;
	}
	
	@Override
	public void init() {
		setEnabled(checkEnabled());
		this.owner.addObserver(this);
		putValue(NAME, "Asociar");
		putValue(SHORT_DESCRIPTION, 
			"Asociar o eliminar la asociaci\u00f3n del pago realizado"
			+ " al proveedor con el CFDI de Pago generado");
		putValue(SMALL_ICON, 
                ResourceUtils.getImage("com/famfamfam/silk/database_refresh.png"));
        this.owner.getTable().getSelectionModel().addListSelectionListener(
        	new AsociarSelectionListener2(this));
	}	
	
	@Override
	protected void doAction(ActionEvent e) {
		this.owner.toggleCfdiAssociation();
	}

	@Override
	protected boolean checkEnabled() {
		// Enabled only for an editable session with exactly one selected row whose document type
		// is "CxP". The row count is tested first, so the selected payment is cast and read only
		// when one row is selected.
		return this.owner.getUserSession().isEditable() && 
				this.owner.getTable().getSelectedRowCount() == 1 &&
				"CxP".equals(((PagoRealizadoDto) this.owner.getSelectedPago()).getTipoDocumento());
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}	
}
