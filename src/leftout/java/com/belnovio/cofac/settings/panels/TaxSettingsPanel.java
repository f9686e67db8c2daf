/*
 * Settings panel for global tax options. It has a two-column alias table with one row per fixed
 * tax name, plus fourteen decimal rate fields for IVA and IEPS percentages. buildPanel() creates
 * the components, lays them out and calls loadValues(), which fills the table from a JSON settings
 * object and the rate fields from one settings key each. EditAliasAction calls
 * editSelectedAliases(), which changes only the in-memory row. saveValues() rebuilds the JSON
 * alias object from the table rows, stores it with all fourteen rates and shows a confirmation.
 */
package com.belnovio.cofac.settings.panels;

import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.SwingTableUtils;
import com.belnovio.cofac.dialogs.ConceptoDialog;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.empresa.ui.BaseEmpresasPanel;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.Color;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TaxSettingsPanel extends BaseEmpresasPanel {

	/**
	 * Rows are ImpuestoDto objects. The nombreUnico column holds the tax name and the siglas
	 * column holds the aliases as one comma-separated string.
	 */
	PojoTable aliasTable;
	BigDecimalTextField ivaRate;
	BigDecimalTextField miningRate;
	BigDecimalTextField manufacturingRate;
	BigDecimalTextField commerceRate;
	BigDecimalTextField servicesRate;
	BigDecimalTextField alcoholProducerRate;
	BigDecimalTextField alcoholSellerRate;
	BigDecimalTextField foodProducerRate;
	BigDecimalTextField foodSellerRate;
	BigDecimalTextField handmadeCigarRate;
	BigDecimalTextField tobaccoRate;
	BigDecimalTextField pesticideRate;
	BigDecimalTextField softDrinkRate;
	BigDecimalTextField beerRate;

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	protected JComponent buildPanel() {
		// The columns are bound by property name to the ImpuestoDto fields nombreUnico and siglas,
		// which editSelectedAliases() and saveValues() read and write.
		aliasTable = new PojoTable(ImpuestoDto.class, new PojoColumn[] {
				new DefaultPojoColumn("nombreUnico", "Impuesto", "Nombre del impuesto que CoFac utiliza"),
				new DefaultPojoColumn("siglas", "Aliases", "Alias separados por coma para el impuesto"), }, false,
				false);
		JScrollPane sp = new JScrollPane(aliasTable);
		// This line must come after the JScrollPane is created, because only then is the table's
		// parent the viewport. Painting the viewport white fills the empty area below the rows.
		aliasTable.getParent().setBackground(Color.white);
		// The column widths of 100 and 600 add up to roughly the fixed 705 px width that the
		// scroll pane gets in the layout below.
		SwingTableUtils.setColumnPreferredWidths(aliasTable, 100, 600);

		// All fourteen rate fields are built with the same parameters and format.
		ivaRate = GuiUtils.createBigDecimal(3, 4, FormatUtils.ExcelFormat);
		miningRate = GuiUtils.createBigDecimal(3, 4, FormatUtils.ExcelFormat);
		manufacturingRate = GuiUtils.createBigDecimal(3, 4, FormatUtils.ExcelFormat);
		commerceRate = GuiUtils.createBigDecimal(3, 4, FormatUtils.ExcelFormat);
		servicesRate = GuiUtils.createBigDecimal(3, 4, FormatUtils.ExcelFormat);
		alcoholProducerRate = GuiUtils.createBigDecimal(3, 4, FormatUtils.ExcelFormat);
		alcoholSellerRate = GuiUtils.createBigDecimal(3, 4, FormatUtils.ExcelFormat);
		foodProducerRate = GuiUtils.createBigDecimal(3, 4, FormatUtils.ExcelFormat);
		foodSellerRate = GuiUtils.createBigDecimal(3, 4, FormatUtils.ExcelFormat);
		handmadeCigarRate = GuiUtils.createBigDecimal(3, 4, FormatUtils.ExcelFormat);
		tobaccoRate = GuiUtils.createBigDecimal(3, 4, FormatUtils.ExcelFormat);
		pesticideRate = GuiUtils.createBigDecimal(3, 4, FormatUtils.ExcelFormat);
		softDrinkRate = GuiUtils.createBigDecimal(3, 4, FormatUtils.ExcelFormat);
		beerRate = GuiUtils.createBigDecimal(3, 4, FormatUtils.ExcelFormat);

		JPanel acts = new JPanel(new MigLayout("insets 0"));
		acts.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditAliasAction(this))));

		// The first column is fixed at 50 px and holds the rate fields. The third column grows and
		// holds the descriptive labels.
		JPanel p = new JPanel(new MigLayout("insets 10", "[50!][][fill,grow]"));
		p.add(DefaultComponentFactory.getInstance().createSeparator("Configuraciones Globales para Impuestos"),
				"span, growx, wrap 15");
		
		p.add(GuiUtils.createBoldLabel(
				"Nombres Adicionales (Alias) para los impuestos que CoFac requiere para los cálculos"),
				"wrap 5");
		p.add(acts, "span, wrap 5");
		p.add(sp, "span, w 705!, h 150!, wrap 20");
		p.add(GuiUtils
				.createBoldLabel("Las siguientes configuraciones aplican solo al Régimen de Incorporación Fiscal"),
				"wrap 5");

		{
			p.add(GuiUtils.createSimpleLabel("Indique el porcentaje (%) de IVA a pagar por ventas al público"),
					"span 2, wrap");
			p.add(ivaRate, "growx");
			p.add(GuiUtils.createSimpleLabel("Mineria"));
			// The RatesAction button spans one column and two rows to the right of the first rate
			// rows, and growx 0 keeps it from stretching.
			p.add(GuiUtils.reporteForm(GuiUtils.createButton(new RatesAction(this))), "align left, span 1 2, growx 0, wrap");
			p.add(miningRate, "growx");
			p.add(GuiUtils.createSimpleLabel("Manufactura y/o construcción"), "wrap");
			p.add(manufacturingRate, "growx");
			p.add(GuiUtils.createSimpleLabel("Comercio (incluyendo renta de inmobiliario)"), "wrap");
			p.add(commerceRate, "growx");
			p.add(GuiUtils.createSimpleLabel("Prestación de Servicios (incluidos restaurantes, fondas, bares etc)"),
					"wrap");
			p.add(servicesRate, "growx");
			p.add(GuiUtils.createSimpleLabel("Negocios dedicados únicamente a la venta de comida y/o medicinas"),
					"wrap 15");

			p.add(GuiUtils.createSimpleLabel("Indique el porcentaje (%) de IEPS a pagar por ventas al público"),
					"span 2, wrap");
			p.add(alcoholProducerRate, "growx");
			p.add(GuiUtils.createSimpleLabel("Fabricante de bebidas alcohólicas (no incluye cerveza)"), "wrap");
			p.add(alcoholSellerRate, "growx");
			p.add(GuiUtils.createSimpleLabel("Vendedor de bebidas alcohólicas (no incluye cerveza)"), "wrap");
			p.add(foodProducerRate, "growx");
			p.add(GuiUtils.createSimpleLabel("Fabricante de alimentos no básicos de alta densidad calórica"), "wrap");
			p.add(foodSellerRate, "growx");
			p.add(GuiUtils.createSimpleLabel("Vendedor de alimentos no básicos de alta densidad calórica"), "wrap");
			p.add(handmadeCigarRate, "growx");
			p.add(GuiUtils.createSimpleLabel("Puros y otros tabacos labrados enteramente a mano"), "wrap");
			p.add(tobaccoRate, "growx");
			p.add(GuiUtils.createSimpleLabel("Tabacos en general"), "wrap");
			p.add(pesticideRate, "growx");
			p.add(GuiUtils.createSimpleLabel("Fabricantes o vendedores de plaguicidas"), "wrap");
			p.add(softDrinkRate, "growx");
			p.add(GuiUtils.createSimpleLabel("Fabricante de bebidas saborizadas"), "wrap");
			p.add(beerRate, "growx");
			p.add(GuiUtils.createSimpleLabel("Fabricante de cervezas"), "wrap 15");
		}

		// Values are loaded only after every field and the table exist, because loadValues()
		// writes into all of them.
		loadValues();
		return SwingTableUtils.wrapInScrollPane(p);
	}

	/**
	 * Fills the alias table and the rate fields from the settings. The rows are always the eight
	 * tax names listed below, in that order, whatever the stored JSON contains.
	 */
	private  void loadValues() {
		JSONObject aliases = getSettings().getJson("__229__");
		List<ImpuestoDto> dtos = new ArrayList<>();
		// Only these eight names become rows, and saveValues() writes aliases only for table rows.
		// Aliases stored under any other name are therefore not shown here and are left out of the
		// next save.
		for (String impName : Arrays.asList(CurrencyUtils.buildTaxName("Traslado", "IVA", NumericUtils.newBg(16)),
				CurrencyUtils.buildTaxName("Traslado", "IVA", NumericUtils.newBg(8)),
				CurrencyUtils.buildTaxName("Traslado", "IVA", NumericUtils.ZERO),
				CurrencyUtils.buildTaxName("TrasladoExento", "IVA", (BigDecimal) null), "IEPS", "ISH", "ISR RET",
				"IVA RET")) {
			ImpuestoDto dto = new ImpuestoDto();
			dto.setNombreUnico(impName);
			// A stored array is joined with ", ". For example, ["IVA16","Iva 16%"] becomes "IVA16,
			// Iva 16%", the format that saveValues() splits on commas again.
			if (aliases.has(impName)) {
				JSONArray array = aliases.getJSONArray(impName);
				StringBuilder alias = new StringBuilder();
				for (int i = 0; i < array.length(); i++) {
					if (alias.length() > 0) {
						alias.append(", ");
					}
					alias.append(array.getString(i));
				}
				dto.setSiglas(alias.toString());
			} else {
				// An empty string rather than null keeps the cell blank. saveValues() then treats
				// it as having no aliases.
				dto.setSiglas("");
			}
			dtos.add(dto);
		}
		// A new data source replaces any existing rows, so calling this method again reloads the
		// table instead of adding rows.
		aliasTable.getPojoModel().setDataSource(new LocalListPojoDataSource(dtos));
		ivaRate.setValue(getSettings().getBigDecimal("__230__"));
		miningRate.setValue(getSettings().getBigDecimal("__231__"));
		manufacturingRate.setValue(getSettings().getBigDecimal("__232__"));
		commerceRate.setValue(getSettings().getBigDecimal("__233__"));
		servicesRate.setValue(getSettings().getBigDecimal("__234__"));
		alcoholProducerRate.setValue(getSettings().getBigDecimal("__235__"));
		alcoholSellerRate.setValue(getSettings().getBigDecimal("__236__"));
		foodProducerRate.setValue(getSettings().getBigDecimal("__237__"));
		foodSellerRate.setValue(getSettings().getBigDecimal("__238__"));
		handmadeCigarRate.setValue(getSettings().getBigDecimal("__239__"));
		tobaccoRate.setValue(getSettings().getBigDecimal("__240__"));
		pesticideRate.setValue(getSettings().getBigDecimal("__241__"));
		softDrinkRate.setValue(getSettings().getBigDecimal("__242__"));
		beerRate.setValue(getSettings().getBigDecimal("__243__"));

	}

	/**
	 * Precondition: exactly one row is selected, which EditAliasAction enforces. The selected pojo
	 * is used without a null check.
	 */
	final void editSelectedAliases() {
		ImpuestoDto dto = (ImpuestoDto) aliasTable.getSelectedPojo();
		ConceptoDialog cd = new ConceptoDialog(getParentWindow());
		cd.setTitle("Capturar Alias");
		cd.setHeader("Alias para el impuesto: " + dto.getNombreUnico());
		cd.setHint("Escriba uno o varios alias separados por coma");
		cd.layoutDialog();
		// The width is set after layoutDialog(), so the height computed by the layout is kept and
		// only the width is widened to 600.
		cd.setSize(600, cd.getHeight());
		// The dialog starts with the current alias text. Only a confirmed dialog changes the row,
		// and the change stays in memory until saveValues() runs.
		if (cd.showDialog(dto.getSiglas())) {
			dto.setSiglas(cd.getInputText());
			SwingTableUtils.normalizeSelection((JTable) aliasTable);
		}
	}

	/**
	 * Builds a JSON object that maps each tax name to an array of its trimmed, non-blank aliases,
	 * then stores it and the fourteen rates.
	 */
	final void saveValues() {
		JSONObject dto = new JSONObject();
		for (int f = 0; f < aliasTable.getRowCount(); f++) {
			ImpuestoDto impAlias = (ImpuestoDto) aliasTable.getPojoModel().getPojo(f);
			// Rows whose alias text is empty or only whitespace are skipped, so such a tax gets no
			// entry in the saved object.
			String siglas = StringUtils.trimToNull(impAlias.getSiglas());
			if (siglas != null) {
				JSONArray array = new JSONArray();
				List<String> altNames = (List<String>) (List) CollectionUtils.stringCommaToStringList(siglas);
				for (String alN : altNames) {
					// Blank entries are dropped and the rest are stored trimmed. For example, an
					// entry " iva " is saved as "iva".
					if (StringUtils.trimToNull(alN) != null) {
						array.put(StringUtils.trimToEmpty(alN));
					}
				}
				// If every entry was blank, the tax is left out, and loadValues() will later show
				// it with empty aliases.
				if (array.length() > 0) {
					dto.put(impAlias.getNombreUnico(), array);
				}
			}
		}
		// The whole alias object is written under one key, the same key loadValues() reads it
		// from.
		getSettings().put("__229__", dto);
		// Each rate goes under the key that loadValues() reads for the same field. The keys run
		// from __230__ to __243__ in field order.
		getSettings().put("__230__", (BigDecimal) ivaRate.getValue());
		getSettings().put("__231__", (BigDecimal) miningRate.getValue());
		getSettings().put("__232__", (BigDecimal) manufacturingRate.getValue());
		getSettings().put("__233__", (BigDecimal) commerceRate.getValue());
		getSettings().put("__234__", (BigDecimal) servicesRate.getValue());
		getSettings().put("__235__", (BigDecimal) alcoholProducerRate.getValue());
		getSettings().put("__236__", (BigDecimal) alcoholSellerRate.getValue());
		getSettings().put("__237__", (BigDecimal) foodProducerRate.getValue());
		getSettings().put("__238__", (BigDecimal) foodSellerRate.getValue());
		getSettings().put("__239__", (BigDecimal) handmadeCigarRate.getValue());
		getSettings().put("__240__", (BigDecimal) tobaccoRate.getValue());
		getSettings().put("__241__", (BigDecimal) pesticideRate.getValue());
		getSettings().put("__242__", (BigDecimal) softDrinkRate.getValue());
		getSettings().put("__243__", (BigDecimal) beerRate.getValue());
		// The confirmation appears only after every put above has run.
		JOptionPane.showMessageDialog(getParentWindow(), "Los datos han sido guardados", "Información",
				JOptionPane.INFORMATION_MESSAGE);

	}
}
