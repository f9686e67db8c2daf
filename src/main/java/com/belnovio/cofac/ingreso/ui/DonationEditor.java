/*
 * Extends the income editor with a donation field: the fiscal-data panel gains an autocompleting
 * combo of the donee's social objects. Loading a record selects the entry whose id matches the
 * income's social-object id, and saving writes the chosen id back. The combo is created in
 * buildDatosFiscalesPanel, so fillFormFromIngreso and applyFormToIngreso need that panel to have
 * been built first.
 */
package com.belnovio.cofac.ingreso.ui;

import com.belnovio.cofac.Con.Transporte.CatalogCache;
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

public class DonationEditor extends IngresoPanel{
	JComboBox objetoSocialCombo;
	List<DonatariaObjetoSocialDto> objetosSociales;

	public DonationEditor(Window owner,
			CatalogCache catalogCache,
			IngresoDto ingreso, List<PartidaIngresoDto> partidas,
			Map<String, Object> extras, List<SucursalDto> sucursales,
			List<PersonaDto> personas, List<ImpuestoDto> impuestos,
			List<String> regimenes, List<String> usosCfdi,
			List<DonatariaObjetoSocialDto> objetosSociales
			) {
		super(owner,catalogCache,ingreso, partidas, extras, sucursales, personas, null, 
				null, impuestos, regimenes, usosCfdi);
		this.objetosSociales=objetosSociales;
	}

	@Override
	protected JPanel buildDatosFiscalesPanel() {
		// Each entry wraps the DTO id and its social-object text in a NamedObject, so the combo
		// shows the text while the id is what gets stored on save.
		objetoSocialCombo=GuiUtils.createComboBox();
		for(DonatariaObjetoSocialDto dto:objetosSociales) {
			objetoSocialCombo.addItem(new NamedObject(dto.getId(),dto.getObjetoSocial()));
		}
		new ComboBoxAutoCompletion(objetoSocialCombo);
		// The label and combo are appended after the inherited fields; "span 5,growx,wrap"
		// stretches the combo across five cells and ends the row.
		JPanel panel=super.buildDatosFiscalesPanel();
		panel.add(GuiUtils.createSimpleLabel("Objeto Social"), "right");
		panel.add(objetoSocialCombo, "span 5,growx,wrap");
		return panel;
	}

	@Override
	public void fillFormFromIngreso() {
		super.fillFormFromIngreso();
		// index stays -1 when no item matches, and setSelectedIndex(-1) leaves the combo with no
		// selection, which applyFormToIngreso then rejects.
		int index=-1;
		for(int i=0;i<objetoSocialCombo.getItemCount();i++) {
			NamedObject no=(NamedObject)objetoSocialCombo.getItemAt(i);
			if(no.getId()==ingreso.getDonatariaObjetoSocialId()) {
				index=i;
				break;
			}
		}
		objetoSocialCombo.setSelectedIndex(index);
	}

	@Override
	protected boolean applyFormToIngreso() {
		// Superclass validation runs first; when it returns false, the social object is never
		// read.
		if(!super.applyFormToIngreso()) {
			return false;
		}
		// A missing selection is reported by throwing rather than by returning false, so the
		// caller receives the message as an exception.
		if(this.objetoSocialCombo.getSelectedItem()==null) {
			throw new RuntimeException("Seleccione un objeto social para el donativo");
		}
		NamedObject no=(NamedObject)this.objetoSocialCombo.getSelectedItem();
		ingreso.setDonatariaObjetoSocialId(no.getId());
		return true;
	}


}
