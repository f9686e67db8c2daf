/*
 * Toolbar action that asks the owning mercancías panel to add a destination location. It is
 * enabled only while the locations table has a first row whose type equals the origin constant.
 * The state is recomputed whenever rows are inserted into or deleted from the table model.
 */
package com.belnovio.cofac.Con.Transporte;

import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20UbicacionExtra;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.certs.ConstantsHolder;

import java.awt.event.ActionEvent;

import javax.swing.event.TableModelEvent;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * Action usada para agregar un destino a la Carta Porte 2.0
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
final class AddDestinationAction extends DefaultAction {
	final CartaPorteMercanciasPanel owner;

	@Override
	public void init() {
		this.putValue(NAME, "Agregar Destino");
		this.putValue(SHORT_DESCRIPTION, "Agregar ubicación de tipo destino");
		this.putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/contrast_decrease.png"));
		this.setEnabled(false);

		// The listener reads owner.ubicacionesTable, so the panel's table must already exist when
		// init runs.
		owner.ubicacionesTable.getModel().addTableModelListener((TableModelEvent e) -> {
			// -1 is TableModelEvent.DELETE, so only inserts and deletes refresh the state; plain
			// updates do not.
			if (e.getType() == TableModelEvent.INSERT || e.getType() == -1) {
				setEnabled(checkEnabled());
			}
		});
	}

	@Override
	protected boolean checkEnabled() {
		// The first row must be an origin: an empty table, or a first row of another type,
		// disables the action.
		return owner.ubicacionesTable.getRowCount() > 0 && ConstantsHolder.ORIGEN.equals(
				((CartaPorte20UbicacionExtra) owner.ubicacionesTable.getPojoModel().getPojo(0)).getTipo()
		);
	}

	@Override
	protected void doAction(final ActionEvent arg0) {
		owner.addDestino();
	}
}
