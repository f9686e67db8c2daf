/*
 * CfdiDialog variant that adds a Periodicidad row (periodicidad, meses and year) and locks forma
 * and metodo de pago. loadExtra restores the three values from the "global" object in the DTO's
 * extra JSON, and save validates them and writes them back there after the inherited save runs.
 * Values are stored as the combo display strings, so reloading selects them again by equal text.
 */
package com.belnovio.cofac.cfdi.payment;

import com.belnovio.cfdi.catalogos.CatalogFormat;
import com.belnovio.cfdi.catalogos.FormaPagoUtils;
import com.belnovio.cfdi.catalogos.MesesUtils;
import com.belnovio.cfdi.catalogos.PeriodicidadUtils;
import com.belnovio.cfdi.catalogos.RegimenFiscalEmpresaCatalog;
import com.belnovio.cofac.cartaporte.transporte.CatalogoCache;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.ExtraJsonParser;
import com.belnovio.common.swing.components.ComboBoxAutoCompletion;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;

import java.awt.Window;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

public class PeriodicidadPanel extends CfdiDialog {

    JComboBox periodicidadCombo;
    
    JComboBox mesesCombo;
    
    JTextField anioField;
    
    public PeriodicidadPanel(Window parent, CatalogoCache catalogoCache, IngresoDto ingresoDto,
	    List<PartidaIngresoDto> partidaList, Map<String, Object> extra,
	    List<SucursalDto> sucursalList, List<PersonaDto> clienteList,
	    List<ImpuestoDto> impuestoList, List<String> clienteDetails) {
	// Passes null and an empty list where the base dialog takes further inputs.
	super(parent, catalogoCache, ingresoDto, partidaList, extra, sucursalList, clienteList, null, impuestoList,
		clienteDetails, Collections.emptyList());
    }
    
    @Override
    protected JPanel createPanel() {
	// This variant's own widgets are built before super.createPanel(), and the Periodicidad row is
	// appended to the panel it returns, so the row lands after the inherited rows.
	this.periodicidadCombo = GuiUtils.createComboBox();
	this.mesesCombo = GuiUtils.createComboBox();
	this.anioField = GuiUtils.createTextField();
	PeriodicidadUtils.CATALOG.getAll().forEach((p) -> periodicidadCombo.addItem(CatalogFormat.format(p)));
	MesesUtils.CATALOG.getAll().forEach((p) -> mesesCombo.addItem(CatalogFormat.format(p)));
	new ComboBoxAutoCompletion(periodicidadCombo);
	new ComboBoxAutoCompletion(mesesCombo);
	// Fixed column widths of 120 for periodicidad, 150 for meses and 80 for the year, with
	// 15-pixel gaps between groups and 5 between each label and its field.
	final JPanel periodoPanel = new JPanel(new MigLayout("insets 0", "[120!] 15 []5[150!] 15 []5[80!]"));
	periodoPanel.add(periodicidadCombo, "growx");
	periodoPanel.add(GuiUtils.createSimpleLabel("Meses"));
	periodoPanel.add(mesesCombo, "growx");
	periodoPanel.add(GuiUtils.createSimpleLabel("Año"));
	periodoPanel.add(anioField, "growx");
	final JPanel panel = super.createPanel();
	panel.add(GuiUtils.createSimpleLabel("Periodicidad"), "right");
	panel.add(periodoPanel, "span, growx, wrap");
	// forma and metodo de pago are fixed for this kind of invoice
	formaPagoCombo.setSelectedItem(CatalogFormat.format(FormaPagoUtils.GLOBAL_DEFAULT));
	formaPagoCombo.setEnabled(false);
	metodoPagoCombo.setSelectedItem(null);
	metodoPagoCombo.setEnabled(false);
	return panel;
    }
    
    @Override
    public void loadExtra() {
	super.loadExtra();
	JSONObject extraJson = ExtraJsonParser.parse(dto.getExtra());
	// Without a "global" entry the combos are cleared and the year defaults to 2021. With one, a
	// missing key makes org.json's getString or getInt throw.
	if (extraJson.has("global")) {
	    JSONObject global = extraJson.getJSONObject("global");
	    periodicidadCombo.setSelectedItem(global.getString("periodicidad"));
	    mesesCombo.setSelectedItem(global.getString("meses"));
	    anioField.setText(Integer.toString(global.getInt("anio")));
	} else {
	    periodicidadCombo.setSelectedItem(null);
	    mesesCombo.setSelectedItem(null);
	    anioField.setText("2021");
	}
    }
    
    @Override
    protected boolean save() {
	super.save();
	// Validation failures surface as a RuntimeException with a Spanish message. These checks run
	// after super.save(), so the inherited save has already executed by the time they reject.
	if (periodicidadCombo.getSelectedItem() == null) {
	    throw new RuntimeException("Seleccione una periodicidad");
	}
	if (mesesCombo.getSelectedItem() == null) {
	    throw new RuntimeException("Seleccione el valor de meses");
	}
	int anio = CurrencyUtils.parseInt(anioField.getText().trim());
	// The year must be at least 2021, the same value loadExtra fills in when no "global" entry
	// exists.
	if (anio < 2021) {
	    throw new RuntimeException("El año debe ser igual o mayor que 2021");
	}
	NamedDescription rf = RegimenFiscalEmpresaCatalog.CATALOG.find((String)regimenCombo.getSelectedItem());
	NamedDescription periodicidad = PeriodicidadUtils.CATALOG.find((String)periodicidadCombo.getSelectedItem());
	NamedDescription meses = MesesUtils.CATALOG.find((String)mesesCombo.getSelectedItem());
	// Bimestral periodicidad demands the Incorporación Fiscal régimen and a meses value from
	// MES_13 through MES_18. Other periodicidades get no extra check here.
	if (periodicidad.equals(PeriodicidadUtils.BIMESTRAL)) {
	    if (!rf.equals(RegimenFiscalEmpresaCatalog.INCORPORACION_FISCAL)) {
		throw new RuntimeException("Para la periodicidad bimestral el régimen fiscal "
			+ "propio debe ser Incorporación Fiscal");
	    }
	    if (!meses.equals(MesesUtils.MES_13) &&
		!meses.equals(MesesUtils.MES_14) &&
		!meses.equals(MesesUtils.MES_15) &&
		!meses.equals(MesesUtils.MES_16) &&
		!meses.equals(MesesUtils.MES_17) &&
		!meses.equals(MesesUtils.MES_18)) {
		throw new RuntimeException("Para la periodicidad bimestral los meses "
			+ "deben ser entre el código 13 y 18");
	    }
	}
	JSONObject extraJson = ExtraJsonParser.parse(dto.getExtra());
	// Replaces any earlier "global" object and keeps the other keys. For example, anio 2022 yields
	// {"global":{"periodicidad":…,"meses":…,"anio":2022}} next to the existing entries.
	extraJson.put("global", new JSONObject()
		.put("periodicidad", periodicidadCombo.getSelectedItem())
		.put("meses", mesesCombo.getSelectedItem())
		.put("anio", anio));
	dto.setExtra(extraJson.toString());
	return true;
    }
}
