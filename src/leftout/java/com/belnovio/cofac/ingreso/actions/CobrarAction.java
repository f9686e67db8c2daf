/*
 * Drop-down "Cobrar" action for the income panel. Its menu holds the direct, single and discount
 * collection actions, then a DoubleClickListener, and the button is enabled only when the current
 * selection can be collected. Enablement is recomputed on the panel's Observer notifications and
 * after a RowColorer is attached for TABLE_ROW_SELECTION.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.update.LicenseInfo;
import com.belnovio.payroll.catalog.PaymentCodes;
import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.common.util.ResourceUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

public final class CobrarAction extends ShowDropDownMenuAction implements Observer {

	final IngresoFacturasPanel owner;
	
	CobrarAction(IngresoFacturasPanel owner, LicenseInfo licence) {
		// All sub-actions share the same panel and licence; the null entry sits between the
		// discount action and the DoubleClickListener.
		super(new Action[]{new CobroDirectoAction(owner, licence), new CobroUnicoAction(owner, licence), new EditDiscountAction(owner, licence), null, new DoubleClickListener(owner, licence)});
		this.owner = owner;
	}
	
	@Override
	public void init() {
		this.setEnabled(this.checkEnabled());
		this.owner.addObserver(this);
		this.putValue(Action.NAME, "Cobrar");
		this.putValue(Action.SHORT_DESCRIPTION, "Crear movimiento/s de cobro/s directo sobre el CFDI (sin pasar por una CxC)");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/money_add.png"));
		this.owner.addPropertyChangeListener("TABLE_ROW_SELECTION", new RowColorer(this));
	}

	@Override
	protected boolean checkEnabled() {
		// The panel state must allow it, a table must exist and at least one row must be selected;
		// failing any of these returns false.
		if(this.owner.getState().isAllowed() && 
			this.owner.getTable() != null && 
			this.owner.getTable().getSelectedRowCount() > 0) {
			List<IngresoDto> dtos = this.owner.getSelectedIngresos();
			// The first selected CFDI alone picks the branch. For example, [pago, ingreso] takes
			// this branch and fails on the second element, while [ingreso, pago] takes the else
			// branch, where the pago passes unless it breaks one of those checks.
			if("pago".equals(dtos.get(0).getTipoComprobante())) {
				// every selected CFDI must be a non-cancelled payment without bank status
				Iterator<IngresoDto> it = dtos.iterator();
				IngresoDto dto;
				while(it.hasNext()) {
					dto = (IngresoDto)it.next();
					if("Cancelado".equals(dto.getStatus()) || 
						dto.getStatusBanco() != null || 
						!"pago".equals(dto.getTipoComprobante())) {
						return false;
					}
				}
				return true;
			} else {
				// Every CFDI must be uncancelled, have no bank status or "Abonada", have a nonzero
				// total, not be in category Nómina, not be an egreso, and have a payment method
				// that does not start with the PaymentCodes.MetodoPago name.
				Iterator<IngresoDto> it = dtos.iterator();
				IngresoDto dto;
				while(it.hasNext()) {
					dto = (IngresoDto)it.next();
					if("Cancelado".equals(dto.getStatus()) || 
						(dto.getStatusBanco() != null && !"Abonada".equals(dto.getStatusBanco())) || 
						NumericUtils.eqZero(dto.getTotal()) || 
						"Nómina".equals(dto.getCategoria()) || 
						"egreso".equals(dto.getTipoComprobante()) ||
						dto.getMetodoPago().startsWith(PaymentCodes.MetodoPago.getName())) {
						return false;
					}
				}
				return true;
			}
		} else {
			return false;
		}
	}

	@Override
	public void update(Observable o, Object arg) {
		this.setEnabled(this.checkEnabled());
	}

}
