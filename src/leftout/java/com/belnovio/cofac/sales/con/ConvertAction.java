/*
 * Converts the remisiones selected in the panel's table into sales by calling convertRemisiones.
 * It is enabled only when permission is granted, at least one row is selected, and no selected
 * record has status Pendiente or Cancelada. Panel observer notifications and TABLE_ROW_SELECTION
 * events, through a ConvertSelectionListener, re-run that check.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ConvertAction extends BaseAction implements Observer {

	final RemisionTicketsPanel panel;

	ConvertAction(RemisionTicketsPanel panel) {
		this.panel = panel;
		super(panel.getModule().getContext());
	}

	@Override
	public void init() {
		this.setEnabled(this.checkEnabled());
		this.panel.registerObserver(this);
		this.putValue(Action.NAME, "Convertir");
		this.putValue(Action.SHORT_DESCRIPTION, "Convertir las remisiones seleccionadas en ventas");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/basket_go.png"));
		this.panel.addListener("TABLE_ROW_SELECTION", new ConvertSelectionListener(this));
	}

	@Override
	protected void doAction(ActionEvent actionEvent) {
		this.panel.convertRemisiones();
	}

	@Override
	protected boolean checkEnabled() {
		if (this.panel.getPermissions().isGranted() && this.panel.getTable().getSelectedRowCount() > 0) {
			// A single disqualifying row disables the whole action: with three Vigente rows and
			// one Pendiente row selected, the loop returns false when it reaches the Pendiente
			// one.
			for (Iterator it = this.panel.getTable().getSelectedPojos().iterator(); it.hasNext();) {
				final VentaDto dto = (VentaDto) it.next();
				if ("Pendiente".equals(dto.getStatus()) || "Cancelada".equals(dto.getStatus())) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public void update(Observable o, Object arg) {
		this.setEnabled(this.checkEnabled());
	}
}
