/*
 * Specializes the income invoice panel for a global invoice. It adds periodicity, months and year
 * inputs to the fiscal section, fixes the payment method to single payment and clears payment
 * conditions. fillFormFromIngreso reads the three values from a "global" object in the invoice's
 * extra JSON, and applyFormToIngreso validates them before writing them back to that same object.
 * The three inputs are created in buildDatosFiscalesPanel, so fill and apply depend on it having
 * run first. New line items get preset product, unit, quantity and description values and are
 * edited in a dialog that locks those fields.
 */
package com.belnovio.cofac.ingreso.ui;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.MesesSat;
import com.belnovio.aux.catalog.PaymentCatalog;
import com.belnovio.aux.catalog.PeriodicidadSat;
import com.belnovio.aux.catalog.TaxRegimeCatalog;
import com.belnovio.cofac.Con.Transporte.CatalogCache;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.common.swing.components.ComboBoxAutoCompletion;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.time.Year;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class GlobalIngresoPanel extends IngresoPanel {

	/**
	 * Holds PeriodicidadSat catalog keys; apply rejects a null selection.
	 */
	JComboBox periodicidadCombo;
	/**
	 * Holds MesesSat catalog keys; with bimonthly periodicity only codes 13 to 18 pass.
	 */
	JComboBox mesesCombo;
	/**
	 * Year as text; apply rejects any parsed value below 2021.
	 */
	JTextField anioField;

	public GlobalIngresoPanel(Window mainFrame, CatalogCache catalogs, IngresoDto ingreso,
			List<PartidaIngresoDto> partidas, Map<String, Object> extras,
			List<SucursalDto> sucursales, List<PersonaDto> personas,
			List<ImpuestoDto> impuestos, List<String> cuentasBancarias) {
		// No constructor parameter maps to the two null arguments or the final empty list, so a
		// global invoice always builds the base panel without them.
		super(mainFrame, catalogs, ingreso, partidas, extras, sucursales, personas, null, null, impuestos, cuentasBancarias, Collections.emptyList());
	}

	@Override
	protected JPanel buildDatosFiscalesPanel() {
		// The extra inputs are created before the superclass build so they exist when their row is
		// appended.
		this.periodicidadCombo = GuiUtils.createComboBox();
		this.mesesCombo = GuiUtils.createComboBox();
		this.anioField = GuiUtils.createTextField();
		
		// Items are catalog key strings, which is why apply casts selections to String before
		// looking them up.
		PeriodicidadSat.catalog.getKeys().forEach(it -> {
			this.periodicidadCombo.addItem(it);
		});

		MesesSat.catalog.getKeys().forEach(it -> {
			this.mesesCombo.addItem(it);
		});
		new ComboBoxAutoCompletion(this.periodicidadCombo);
		new ComboBoxAutoCompletion(this.mesesCombo);

		// Fixed column widths of 120 for periodicity, 150 for months and 80 for year, with 15-unit
		// gaps before each label.
		JPanel formPanel = new JPanel(new MigLayout("insets 0", "[120!] 15 []5[150!] 15 []5[80!]"));
		formPanel.add(this.periodicidadCombo, "growx");
		formPanel.add(GuiUtils.createSimpleLabel("Meses"));
		formPanel.add(this.mesesCombo, "growx");
		formPanel.add(GuiUtils.createSimpleLabel("Año"));
		formPanel.add(this.anioField, "growx");

		// The periodicity row is appended after the base panel's rows; "span, growx, wrap" lets
		// the nested form take the remaining columns and end the row.
		JPanel fiscalPanel = super.buildDatosFiscalesPanel();
		fiscalPanel.add(GuiUtils.createSimpleLabel("Periodicidad"), "right");
		fiscalPanel.add(formPanel, "span, growx, wrap");
		// The payment method is forced to the single-payment key and the payment conditions are
		// cleared, and both combos are disabled so neither can be changed on a global invoice.
		this.metodoPagoCombo.setSelectedItem(DescriptionCatalog.toKey(PaymentCatalog.SINGLE_PAYMENT));
		this.metodoPagoCombo.setEnabled(false);
		this.condicionesPagoCombo.setSelectedItem(null);
		this.condicionesPagoCombo.setEnabled(false);
		return fiscalPanel;
	}

	@Override
	public void fillFormFromIngreso() {
		// Base fields are filled first, and the global values are then read from the invoice's
		// extra JSON.
		super.fillFormFromIngreso();
		JSONObject zObj = VentaJsonUtils.parseJsonOrEmpty(this.ingreso.getExtra());
		// getString and getInt throw if a key is missing from an existing global object, so a
		// partial object fails the fill instead of falling back to defaults.
		if (zObj.has("global")) {
			JSONObject globalObj = zObj.getJSONObject("global");
			this.periodicidadCombo.setSelectedItem(globalObj.getString("periodicidad"));
			this.mesesCombo.setSelectedItem(globalObj.getString("meses"));
			this.anioField.setText(Integer.toString(globalObj.getInt("anio")));
		} else {
			// With no saved global data both combos start empty, which forces a choice before
			// apply passes, and the year defaults to the current one.
			this.periodicidadCombo.setSelectedItem(null);
			this.mesesCombo.setSelectedItem(null);
			this.anioField.setText(Integer.toString(Year.now().getValue()));
		}
	}

	@Override
	protected boolean applyFormToIngreso() {
		// If base validation returns false, the method stops before any global checks or JSON
		// writes.
		if (!super.applyFormToIngreso()) {
			return false;
		}
		// The postal code check runs only when a branch combo exists. The emitter code comes from
		// the selected branch, or from the service configuration text when the entry wraps no
		// branch.
		if (this.sucursalCombo != null) {
			SucursalDto sd = (SucursalDto) ((NamedObject) this.sucursalCombo.getSelectedItem()).getObject();
			String sucursalCP = sd != null ? sd.getCodigoPostal() : this.ingresoService.getConfigText016();
			DomicilioFiscalDto dfDto = (DomicilioFiscalDto) ((NamedObject) this.domicilioCombo.getSelectedItem()).getObject();
			// StringUtils.equals treats two nulls as equal and a single null as different.
			if (!StringUtils.equals(sucursalCP, dfDto.getCodigoPostal())) {
				// A validation failure is signaled by throwing a RuntimeException carrying the
				// user message, not by returning false.
				throw new RuntimeException(String.format("En una Factura Global el código postal %s del emisor debe ser igual al código postal del receptor %s", sucursalCP, dfDto.getCodigoPostal()));
			}
		}
		if (this.periodicidadCombo.getSelectedItem() == null) {
			throw new RuntimeException("Seleccione una periodicidad");
		}
		if (this.mesesCombo.getSelectedItem() == null) {
			throw new RuntimeException("Seleccione el valor de meses");
		}
		// The text is trimmed before parsing; for example, 2020 fails the check below and 2021
		// passes.
		int anio = CfdiReportUtils.parseIntOrZero(this.anioField.getText().trim());
		if (anio < 2021) {
			throw new RuntimeException("El año debe ser igual o mayor que 2021");
		}
		
		// Both combos are known to hold a selection here, so the periodicity and months lookups
		// receive real keys.
		NamedDescription re = TaxRegimeCatalog.catalog.find((String) this.regimenPropioCombo.getSelectedItem());
		NamedDescription pd = PeriodicidadSat.catalog.find((String) this.periodicidadCombo.getSelectedItem());
		NamedDescription md = MesesSat.catalog.find((String) this.mesesCombo.getSelectedItem());
		// Bimonthly periodicity adds two rules: the own tax regime must be fiscal incorporation,
		// and months must be MES_13 through MES_18. Any other periodicity skips both.
		if (pd.equals(PeriodicidadSat.BIMESTRAL)) {
			if (!re.equals(TaxRegimeCatalog.fiscalIncorporation)) {
				throw new RuntimeException("Para la periodicidad bimestral el régimen fiscal propio debe ser Incorporación Fiscal");
			}
			if (!(md.equals(MesesSat.MES_13) || md.equals(MesesSat.MES_14) ||
					md.equals(MesesSat.MES_15) || md.equals(MesesSat.MES_16) ||
					md.equals(MesesSat.MES_17) || md.equals(MesesSat.MES_18))) {
				throw new RuntimeException("Para la periodicidad bimestral los meses deben ser entre el código 13 y 18");
			}
		}
		// Only the "global" key is replaced; other keys in the parsed extra are written back
		// unchanged. Months and periodicity are stored as the selected keys and the year as an
		// integer.
		JSONObject zObj = VentaJsonUtils.parseJsonOrEmpty(this.ingreso.getExtra());
		zObj.put("global", new JSONObject().put("periodicidad", this.periodicidadCombo.getSelectedItem()).put("meses", this.mesesCombo.getSelectedItem()).put("anio", anio));
		// This is reached only after every check passes, so a rejected form leaves this method's
		// global data unwritten.
		this.ingreso.setExtra(zObj.toString());
		return true;
	}

	@Override
	protected void addPartida(PartidaIngresoDto dto, boolean useTasaCuota, boolean useUnidad) {
		// The service is passed as the catalog source and its two flags control units and
		// personas; the caller's useUnidad goes to loadItem instead.
		AddPartidaDialog dialog = new AddPartidaDialog(this, this.ingresoService, personas, this.impuestosAplicadosDtos, ingreso.getTipoComprobante(), useTasaCuota, this.ingresoService.isFlag802(), this.ingresoService.isFlag801());
		dialog.setTitle("Agregar Partida");
		dialog.setFormTitle("Agregar Partida");
		dialog.setFormDescription("Rellene la información requerida");
		// Each new item takes the current counter value and the counter is then decremented, so
		// successive additions get distinct ids such as n and n-1.
		dto.setId(this.partidaIdCounter--);
		// These defaults fill exactly the fields that AddPartidaDialog locks, so the user cannot
		// change them.
		dto.setCodigoSat("01010101");
		dto.setUnidadSat("ACT");
		dto.setCantidad(NumericUtils.ONE);
		dto.setDescripcion("Venta");
		// The item is inserted and totals recalculated only when loadItem returns true; otherwise
		// the id already taken is not reused.
		if (dialog.loadItem(dto, useUnidad)) {
			this.partidasTable.getPojoModel().insertPojo(dialog.collectItem(dto));
			recalcularTotales();
		}
	}
}
