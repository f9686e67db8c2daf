/*
 * Extends the income editor with a required social-purpose choice for donation receipts. The combo
 * is filled from the list given to the constructor and added to the general-data panel after the
 * inherited fields. cargarValores selects the entry whose id matches the receipt, and validar
 * copies the chosen id back onto the receipt.
 */
package com.belnovio.cofac.cartaporte.ui;

import com.belnovio.cofac.cartaporte.transporte.CatalogoCache;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.empresa.cfdi.donataria.DonatariaObjetoSocialDto;
import com.belnovio.common.swing.components.ComboBoxAutoCompletion;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;

import java.awt.Window;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JPanel;

public class DonativoObjetoSocialPanel extends IngresoEditorPanel {
	JComboBox comboObjetoSocial;
	List<DonatariaObjetoSocialDto> objetosSociales;
	public DonativoObjetoSocialPanel(Window owner,CatalogoCache catalogos,IngresoDto ingreso,List<PartidaIngresoDto> partidasOriginales,Map<String,Object> extras,List<SucursalDto> sucursales,List<PersonaDto> habitualesCat,List<ImpuestoDto> impuestosMap,List<String> metodosPago,List<String> usosCfdi,List<DonatariaObjetoSocialDto> objetosSociales,boolean permitirImplocales,boolean permitirVersion40,boolean permitirVersion41) {
		super(owner, catalogos, ingreso, partidasOriginales, extras, sucursales, habitualesCat, null, permitirImplocales, permitirVersion40, permitirVersion41, impuestosMap, metodosPago, usosCfdi);
		this.objetosSociales=objetosSociales;
	}
	protected JPanel crearPanelDatosGenerales() {
		comboObjetoSocial=GuiUtils.createComboBox();
		for (DonatariaObjetoSocialDto objeto:objetosSociales) {
			comboObjetoSocial.addItem(new NamedObject(objeto.getId(),objeto.getObjetoSocial()));			
		}
		// The autocompletion object is built only for its effect on the combo; the instance itself
		// is not kept.
		new ComboBoxAutoCompletion(comboObjetoSocial);
		JPanel panelGeneral=super.crearPanelDatosGenerales();		
		// MigLayout constraints: the label is right-aligned, and the combo spans five columns,
		// grows horizontally and ends the row.
		panelGeneral.add(GuiUtils.createSimpleLabel("Objeto Social"),"right");
		panelGeneral.add(comboObjetoSocial,"span 5, growx, wrap");
		return panelGeneral;
	}
	@Override
	public void cargarValores() {
		super.cargarValores();
		// The index stays -1 when no item matches, and setSelectedIndex(-1) then leaves the combo
		// with no selection, which validar rejects.
		int selectedIdx=-1;
		for (int i=0;i<comboObjetoSocial.getItemCount();i++) {
			if (((NamedObject)comboObjetoSocial.getItemAt(i)).getId()==ingreso.getDonatariaObjetoSocialId()) {
				selectedIdx=i;
				break;
			}
		}		
		comboObjetoSocial.setSelectedIndex(selectedIdx);		
	}
	@Override
	protected boolean validar() {
		// Inherited checks run first; the social-purpose check follows, and the chosen id is
		// written to ingreso only once a selection exists.
		super.validar();
		if (comboObjetoSocial.getSelectedItem()==null) {
			throw new RuntimeException("Seleccione un objeto social para el donativo");
		}
		NamedObject objetoSelected=(NamedObject)comboObjetoSocial.getSelectedItem();
		ingreso.setDonatariaObjetoSocialId(objetoSelected.getId());
		return true;
	}
	
}
