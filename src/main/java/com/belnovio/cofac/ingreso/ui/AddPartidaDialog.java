/*
 * Reuses the item editor to add a line item but locks the SAT product, SAT unit, internal unit,
 * quantity and description fields, so those keep whatever values the caller loaded and only the
 * other inputs stay editable.
 */
package com.belnovio.cofac.ingreso.ui;

import com.belnovio.cofac.Con.Transporte.CatalogCache;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;

import java.awt.Window;
import java.util.List;

import javax.swing.JPanel;

public class AddPartidaDialog extends ItemEditorPanel {
	
	public AddPartidaDialog(Window mainFrame, CatalogCache catalogs, List<PersonaDto> personas,
			List<ImpuestoDto> taxes, String tipoComprobante, boolean useTasaCuota, boolean useUnidad,
			boolean usePersonas) {
		super(mainFrame, catalogs, personas, taxes, tipoComprobante, useTasaCuota, useUnidad, usePersonas);
	}

	/**
	 * The fields are locked from the footer hook of the parent editor.
	 */
	@Override
	protected void decorateFooter(JPanel footerPanel) {
		productoSatCombo.setEnabled(false);
		unidadSatCombo.setEnabled(false);
		unidadInternaField.setEnabled(false);
		cantidadField.setEnabled(false);
		descripcionField.setEnabled(false);
	}
}
