/*
 * Item editor for rental line items that adds a property (inmueble) combo to the ItemEditorPanel
 * form. loadItem builds the layout, preselects the item's property and only then enables the
 * combo's events. Choosing a property copies its rent into the unit price and recomputes the
 * amount. onConfirm rejects a missing property, and collectItem stores the chosen property's id
 * and predial on the item.
 */
package com.belnovio.cofac.ingreso.ui;

import com.belnovio.cofac.Con.Transporte.CatalogCache;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.cfdi.arrendamiento.InmuebleDto;
import com.belnovio.common.swing.components.ActionEventDisableableComboBox;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.cofac.util2.NamedObjectFactory;

import java.awt.Window;
import java.math.BigDecimal;
import java.util.List;

import javax.swing.JPanel;

public class RentalPartidaDialog extends ItemEditorPanel {

	public RentalPartidaDialog(Window root, CatalogCache catalog,  List<PersonaDto> clientes, List<ImpuestoDto> impuestosAplicadosDtos, String tipoComprobante, List<InmuebleDto> inmuebles, boolean conObjetoImp, boolean sinCantidadAduana) {
		// The trailing false and the two flags are forwarded unchanged to ItemEditorPanel.
		super(root, catalog, clientes, impuestosAplicadosDtos, tipoComprobante, conObjetoImp, sinCantidadAduana, false);
		properties = inmuebles;
	}

	List<InmuebleDto> properties;
	ActionEventDisableableComboBox inmuebleCombo;
	
	@Override
	protected void decorateLayout(JPanel panel) {
		// Created with false; events are switched on only in loadItem, after the stored property
		// has been selected.
		inmuebleCombo = new  ActionEventDisableableComboBox (false);
		for (InmuebleDto property : properties) {
			inmuebleCombo.addItem(NamedObjectFactory.inmuebleNamedObject(property));
		}
		panel.add(GuiUtils.createSimpleLabel("Inmueble"), "right");
		panel.add(inmuebleCombo, "span, growx, wrap");
		
		// AddPartidaListener is attached last, once the combo has been filled.
		inmuebleCombo.addActionListener(new AddPartidaListener(this));
	}

	final void onTerceroToggled() {
		// With no selection, for example after setSelectedIndex(-1), price and amount stay
		// unchanged.
		if(inmuebleCombo.getSelectedItem() != null) {
			InmuebleDto vehicle = (InmuebleDto) ((NamedObject)inmuebleCombo.getSelectedItem()).getObject();
			precioUnitarioField.setValue(vehicle.getRenta());
			// Example: a quantity of 2 and a rent of 1500.00 give an importe of 3000.00.
			importeField.setValue(NumericUtils.bgMuliply(NumericUtils.safeBg(cantidadField.getValue()), NumericUtils.safeBg(precioUnitarioField.getValue())));
			// Focus goes to the internal unit field while it is blank, and otherwise to the
			// description.
			if(unidadInternaField.getText().trim().length() == 0) {
				unidadInternaField.requestFocus();
			} else {
				descripcionField.requestFocus();	
			}
		}
	}

	@Override
	public boolean loadItem(PartidaIngresoDto obj, boolean isLocal) {
		// inmuebleCombo is read right below, so it has to exist once buildLayout returns.
		buildLayout();
		int selection = -1;
		for(int i=0; i < inmuebleCombo.getItemCount(); i++) {
			NamedObject item = (NamedObject) inmuebleCombo.getItemAt(i);
			// When no property matches, selection stays at -1, and setSelectedIndex(-1) clears the
			// combo.
			if(item.getId() == obj.getInmuebleId()) {
				selection = i;
				break;
			}
		}
		inmuebleCombo.setSelectedIndex(selection);
		inmuebleCombo.setEventEnabled(true);
		return super.loadItem(obj, isLocal);
	}

	@Override
	public PartidaIngresoDto collectItem(PartidaIngresoDto obj) {
		// Read before super.collectItem. With no selection, the call to getObject on a null item
		// throws; onConfirm rejects that state with its own exception.
		InmuebleDto inmueble = (InmuebleDto) ((NamedObject) inmuebleCombo.getSelectedItem()).getObject();
		super.collectItem(obj);
		obj.setInmuebleId(inmueble.getId());
		obj.setInmueblePredial(inmueble.getPredial());
		return obj;
	}

	@Override
	public void onConfirm() {
		
		if(inmuebleCombo.getSelectedItem() == null) {
			// Thrown before super.onConfirm, so the base confirm logic does not run without a
			// property.
			throw new RuntimeException("El inmueble es requerido");
		}
		
		super.onConfirm();
	}

}
