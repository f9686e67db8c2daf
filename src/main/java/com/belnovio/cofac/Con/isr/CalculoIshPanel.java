/*
 * Builds the yearly ISH screen: a year combo, an export button and a detail area filled with one
 * MonthCalculoRow per month plus a totals row. Selecting a year or calling reloadData empties
 * mesesCalculo and panelDetalle, then buildIshPanel loads the year's month lock status and stored
 * calculations, creates the rows and their button actions, lays out header, label and value panes,
 * and sums the totals. calcularMes, guardarMes and abrirListadoCfdi are called from those actions;
 * they read the year from anioCombo, write through the record service and refresh totalAnual. The
 * sheet export reads only the fields on screen.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.dto.empresa.contabilidad.StatusEjercicioDto;
import com.belnovio.cofac.dto.empresa.impuestos.CalculoImpuestosDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoIshDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.ExcelHelper;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.cofac.facade.reports.MonthlyTaxReport;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.math.BigDecimal;
import java.time.Month;
import java.time.YearMonth;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.json.JSONObject;

/**
 * Shows the ISH calculation of each month of the chosen year, with an annual total column, in
 * three panes. The header and labels follow the scrolled values pane.
 */
public class CalculoIshPanel extends AbstractFormPanel {

	/**
	 * Holder for the grid of the selected year; its contents and layout are replaced on every
	 * reload or year change instead of being updated in place.
	 */
	JPanel panelDetalle;
	/**
	 * Items are boxed Integer years; build, calculation, export and report code all cast the
	 * selected item to Number, so a selection must exist whenever they run.
	 */
	JComboBox anioCombo;
	/**
	 * Header pane with the calculate buttons, print buttons and month titles; every buildIshPanel
	 * call creates a new one.
	 */
	JScrollPane scrollMeses;
	/**
	 * One row per month, filled by buildIshPanel and cleared by reloadData.
	 */
	Map<Month, MonthCalculoRow> mesesCalculo = new HashMap<>();

	/**
	 * Annual column shown right of December; in this class only recalcTotals writes its values.
	 */
	MonthCalculoRow totalAnual;
	JScrollPane scrollEtiquetas;
	/**
	 * The only pane with visible scrollbars; both sync methods copy their offsets from its
	 * viewport position.
	 */
	JScrollPane scrollValores;

	@Override
	public String getTitle() {
		return "Impuestos » Cálculo de ISH";
	}

	@Override
	public String getDescription() {
		return "Cálculo directo de los CFDI's de ISH (Impuesto Sobre Hospedaje)";
	}

	@Override
	protected JComponent createFormContent() {
		anioCombo = GuiUtils.createAutocompletionComboBox();
		// Taken from the system clock, so both the list of years and the default choice depend on
		// the machine's current date.
		YearMonth actual = YearMonth.now();
        // The end of range is exclusive, so the +1 is what puts the current year in the list.
        IntStream.range(2014, actual.getYear()+1)
				.boxed().sorted(Comparator.reverseOrder())
				.forEach(anio-> anioCombo.addItem(anio));
		// Years are listed newest first, so index 0 is the current year. In January the previous
		// year is preselected instead (in January of 2025 that is 2024 at index 1), because the
		// new year has no completed month yet.
		anioCombo.setSelectedIndex(actual.getMonth() == Month.JANUARY ? 1 : 0);

		// Three columns on the first row: year combo, export button and the note, which takes the
		// remaining width; the second row grows to hold the detail panel.
		JPanel main = new JPanel(new MigLayout("insets 0",
				"[]15[]15[fill,grow]",
				"[]10[fill,grow]"));

		main.add(anioCombo);
		main.add(GuiUtils.reporteForm(
				GuiUtils.createButton(new ExcelExportAction(this))));
		// wrap ends the first row here, so panelDetalle below starts a new row and, with span,
		// covers all three columns.
		main.add(GuiUtils.createBoldLabel("NOTA*: para guardar el impuesto efectivamente pagado, " +
				"capture la cantidad y presione ENTER"), "wrap");

		panelDetalle = new JPanel(new BorderLayout());
		main.add(panelDetalle, "span, grow");

		// Changing the selection fires DESELECTED for the old item and SELECTED for the new one.
		// Filtering on SELECTED rebuilds the grid once per change, and a failure is shown in a
		// dialog instead of escaping the listener.
		anioCombo.addItemListener(e -> {
			if(e.getStateChange() == ItemEvent.SELECTED) {
				try {
					// Rows of the previous year are dropped first; if building then throws, the
					// detail panel stays empty after removeAll and only the error dialog appears.
					mesesCalculo.clear();
					panelDetalle.removeAll();
					panelDetalle.setLayout(new BorderLayout());
					panelDetalle.add(buildContentOrMessage(), BorderLayout.CENTER);
					// updateUI reinstalls the panel's look-and-feel delegate, which also
					// revalidates and repaints it so the swapped content shows.
					panelDetalle.updateUI();
				} catch(Exception ex) {
					ex.printStackTrace();
					JOptionPane.showMessageDialog(getWindow(), CatalogConstants.errorMessage(ex),
							"Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		return main;
	}

	/**
	 * Rebuilds from the currently selected year without going through the combo listener, since
	 * setEnabled fires no item event; both paths end in buildContentOrMessage and build the same
	 * grid.
	 */
	@Override
	protected void reloadData() {
		// mesesCalculo is cleared before rebuilding, so rows from a previous load are never summed
		// or exported. With ISH disabled, the combo is locked and the detail panel stays empty.
		anioCombo.setEnabled(getSessionContext().hasCompanySelected());
		mesesCalculo.clear();

		panelDetalle.removeAll();
		panelDetalle.setLayout(new BorderLayout());
        // Building needs a selected company; without one the emptied panel is only repainted and
        // no rows exist until a later reload.
        if(getSessionContext().hasCompanySelected()) {
			panelDetalle.add(buildContentOrMessage(), BorderLayout.CENTER);
		}
		panelDetalle.updateUI();
	}

	/**
	 * Chooses between a notice and the full grid; both rebuild paths call this, so the
	 * configuration check runs on every rebuild.
	 */
	private JPanel buildContentOrMessage() {
		// When the tax is not configured, only a notice is shown and no month rows are built.
		boolean configurado = getCatalogoDao().existePorClave("__324__");
		if(!configurado) {
			JPanel panel = new JPanel(new MigLayout());
			panel.add(GuiUtils.createBoldSizedLabel("El impuesto de ISH no está configurado", 24), "gapleft 50, gaptop 50, wrap");
			return panel;
		}

		return buildIshPanel();
	}

	private JPanel buildIshPanel() {
		// Every later step uses this one year value, read once here so the whole grid belongs to
		// the same year.
		final int ejercicio = ((Number)anioCombo.getSelectedItem()).intValue();
		// Assumes the service returns at least one status entry for the year, because only the
		// first element is read.
		Map<Month, Boolean> lockedByMonth = CfdiReportUtils.monthStatusByMonth(getRecordService().listStatusEjercicio(ejercicio, 1).get(0), "Cerrado");
		// One license lookup serves all twelve calculate actions.
		final LicenciaDto licencia = getLicenseService().getLicencia();
		// Stored calculations of the year restricted to ISH; a month absent from this result is
		// shown as not calculated.
		final List<CalculoImpuestosDto> calculos = getCatalogoDao().calcularImpuestos(CollectionUtils
				.toList(
						FilterFactory.eq("e.aplicapara", "ISH"),
						FilterFactory.eq("e.anio", ejercicio)
				));

		// One calculation is kept per periodicity. If two share the same month name, the one that
		// comes later in the list replaces the earlier.
		Map<String, CalculoImpuestosDto> calculosPorPeriodo = new HashMap<>();
		for(CalculoImpuestosDto calculo : calculos) {
			calculosPorPeriodo.put(calculo.getPeriodicidad(), calculo);
		}

		// The header columns (13 of 70px with 15px gaps, for twelve months and the total) must
		// match panelValores column for column. Otherwise buttons and titles no longer sit over
		// their values.
		final JPanel main = new JPanel(new MigLayout("insets 0", "[70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15" +
				" [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!] 15 [70!][30!]"));
		// wrap 2 makes every two adds one row: a 170-pixel label and a 20-pixel "=" cell.
		JPanel panelEtiquetas = new JPanel(new MigLayout("insets 5, wrap 2", "[170!]0[20!]"));
		// Thirteen 70-pixel columns with 15-pixel gaps, the same spacing as the header; with no
		// wrap count, each row is ended by the wrap on its total cell.
		JPanel panelValores = new JPanel(new MigLayout("insets 5", "[70!] 15 [70!] 15" +
				" [70!] 15 [70!] 15 [70!] 15" +
				" [70!] 15 [70!] 15 [70!] 15" +
				" [70!] 15 [70!] 15 [70!] 15" +
				" [70!] 15 [70!]"));

		// Month.values() runs January to December, which fixes the left-to-right column order in
		// every pane and in the export.
		for(Month mes : Month.values()) {
			// A month with no saved calculation gets id 0 and empty values, which marks it as not
			// calculated.
			CalculoImpuestosDto calculo = calculosPorPeriodo.get(CatalogConstants.monthNameByMonth(mes));
			int calculoId = calculo != null ? calculo.getId() : 0;
			JSONObject valores = VentaJsonUtils.parseJsonOrEmpty(calculo != null ? calculo.getValores() : null);
			// Every row receives the same lock map; exportExcel later reads it back through the
			// row's bloqueados with that row's month.
			MonthCalculoRow row = new MonthCalculoRow(this, mes, lockedByMonth, calculoId, valores);
			// "wrap" after December ends the button row. The total column gets no button.
			main.add(GuiUtils.createButton(new CalculateAnnualAction(this, row, licencia)),
					"align c" + (mes == Month.DECEMBER ? ", wrap" : ""));
			// Rows are keyed by month; later code fetches all twelve with get and assumes none is
			// missing.
			mesesCalculo.put(mes, row);
		}

		// The total row has no month and no lock map. It only holds the sums written by
		// recalcTotals.
		totalAnual = new MonthCalculoRow(this, null, null, 0, null);

		// Second header row: a print action per month, again wrapping after December so the total
		// column stays blank.
		for(Month mes : Month.values()) {
			main.add(GuiUtils.createButton(new ImprimirCalculoAction(this, mesesCalculo.get(mes))),
					"align c" + (mes == Month.DECEMBER ? ", wrap" : ""));
		}
		// Third header row: month titles, then the total title ending the header grid.
		for(Month mes : Month.values()) {
			main.add(mesesCalculo.get(mes).titleLabel, "align c");
		}
		main.add(totalAnual.titleLabel, "align c, wrap");

		// Etiquetas & Fields
		panelEtiquetas.add(GuiUtils.createSimpleLabel("Ingresos"));
		// The "=" cells are read-only and not focusable, so keyboard focus passes over them.
		panelEtiquetas.add(createReadOnlyField("="));
		// All nine value rows follow one pattern: a label and "=" cell in panelEtiquetas, then
		// twelve month fields and the total with wrap in panelValores. Adding or removing a row
		// means changing both panes together, or labels drift away from their values.
		for(Month mes : Month.values()) {
			// Month amounts that come from the calculation are read-only on screen; calcularMes
			// fills them.
			panelValores.add(GuiUtils.setReadOnly(mesesCalculo.get(mes).ingresosField), "growx");
		}
		panelValores.add(GuiUtils.setReadOnly(totalAnual.ingresosField), "growx, wrap");

		panelEtiquetas.add(GuiUtils.createBoldLabel("ISH Cobrado"));
		panelEtiquetas.add(createReadOnlyField("="));
		for(Month mes : Month.values()) {
			panelValores.add(GuiUtils.setReadOnly(mesesCalculo.get(mes).ishCobradoField), "growx");
		}
		panelValores.add(GuiUtils.setReadOnly(totalAnual.ishCobradoField), "growx, wrap");

		panelEtiquetas.add(GuiUtils.createSimpleLabel("Egresos"));
		panelEtiquetas.add(createReadOnlyField("="));
		for(Month mes : Month.values()) {
			panelValores.add(GuiUtils.setReadOnly(mesesCalculo.get(mes).egresosField), "growx");
		}
		panelValores.add(GuiUtils.setReadOnly(totalAnual.egresosField), "growx, wrap");

		panelEtiquetas.add(GuiUtils.createBoldLabel("ISH Pagado"));
		panelEtiquetas.add(createReadOnlyField("="));
		for(Month mes : Month.values()) {
			panelValores.add(GuiUtils.setReadOnly(mesesCalculo.get(mes).ishPagadoField), "growx");
		}
		panelValores.add(GuiUtils.setReadOnly(totalAnual.ishPagadoField), "growx, wrap");

		panelEtiquetas.add(GuiUtils.createSimpleLabel("Acreditar con ISH a Favor"));
		panelEtiquetas.add(createReadOnlyField("="));
		for(Month mes : Month.values()) {
			// Acreditar, compensar and impuesto pagado stay editable for each month, since the
			// user supplies them. Their total cells are read-only.
			panelValores.add(mesesCalculo.get(mes).acreditarIshField, "growx");
		}
		panelValores.add(GuiUtils.setReadOnly(totalAnual.acreditarIshField), "growx, wrap");

		panelEtiquetas.add(GuiUtils.createSimpleLabel("Otros Impuestos a Favor"));
		panelEtiquetas.add(createReadOnlyField("="));
		for(Month mes : Month.values()) {
			panelValores.add(mesesCalculo.get(mes).compensarField, "growx");
		}
		panelValores.add(GuiUtils.setReadOnly(totalAnual.compensarField), "growx, wrap");

		panelEtiquetas.add(GuiUtils.createBoldLabel("ISH a Favor"));
		panelEtiquetas.add(createReadOnlyField("="));
		for(Month mes : Month.values()) {
			panelValores.add(GuiUtils.setReadOnly(mesesCalculo.get(mes).ishAFavorField), "growx");
		}
		panelValores.add(GuiUtils.setReadOnly(totalAnual.ishAFavorField), "growx, wrap");

		panelEtiquetas.add(GuiUtils.createBoldLabel("ISH a Cargo"));
		panelEtiquetas.add(createReadOnlyField("="));
		for(Month mes : Month.values()) {
			panelValores.add(GuiUtils.setReadOnly(mesesCalculo.get(mes).ishACargoField), "growx");
		}
		panelValores.add(GuiUtils.setReadOnly(totalAnual.ishACargoField), "growx, wrap");


		panelEtiquetas.add(GuiUtils.createSimpleLabel("ISH Efectivamente Pagado"));
		// wrap 47 adds a 47-pixel gap after the last label row, making the label pane taller than
		// its content.
		panelEtiquetas.add(createReadOnlyField("="), "wrap 47");
		for(Month mes : Month.values()) {
			panelValores.add(mesesCalculo.get(mes).impuestoPagadoField, "growx");
		}
		panelValores.add(GuiUtils.setReadOnly(totalAnual.impuestoPagadoField), "growx, wrap");

		main.setBorder(BorderFactory.createEmptyBorder());
		panelValores.setBorder(BorderFactory.createEmptyBorder());
		scrollMeses = GuiUtils.createNoBorderScroll(main);
		// The header and label panes never show scrollbars. They are moved only by
		// syncHeaderHorizontal and syncLabelsVertical so that they follow scrollValores.
		scrollMeses.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollMeses.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);

		scrollEtiquetas = GuiUtils.createNoBorderScroll(panelEtiquetas);
		scrollEtiquetas.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollEtiquetas.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);

		scrollValores = GuiUtils.createNoBorderScroll(panelValores);
		// Scrolls 16 pixels per wheel notch or arrow click.
		scrollValores.getVerticalScrollBar().setUnitIncrement(16);

		// A fixed 160-pixel first column holds the title and the label pane; the second grows for
		// header and values. The first row is header height, the second takes the rest.
		JPanel isrPanel = new JPanel(new MigLayout("insets 0", "[160!][fill,grow]", "[][fill,grow]"));
		isrPanel.add(GuiUtils.createBoldSizedLabel("ISH", 24));
		// h 73! fixes the header pane height; since its scrollbars are off, the three header rows
		// must fit in it.
		isrPanel.add(scrollMeses, "h 73!, wrap");
		isrPanel.add(scrollEtiquetas, "top");
		isrPanel.add(scrollValores, "top, grow");

		// Keep the header and label panes in step with the scrolled values pane
		scrollValores.getHorizontalScrollBar().addAdjustmentListener(new ScrollRecalcListener(this));
		scrollValores.getVerticalScrollBar().addAdjustmentListener(new MonthScrollListener(this));

		// Totals are computed only after all twelve rows exist, so the sum covers the whole year.
		recalcTotals();

		return isrPanel;
	}



	/**
	 * Builds the narrow "=" cell placed after each label: one column wide, read-only and out of
	 * the focus order.
	 */
	private JComponent createReadOnlyField(String label) {
		JTextField year = GuiUtils.createTextField();
		year.setText(label);
		year.setColumns(1);
		GuiUtils.setNotFocusable(year);
		return GuiUtils.setReadOnly(year);
	}

	/**
	 * Only the x offset is copied and y is kept at 0, so the header slides sideways with the
	 * values but never scrolls down. A values position of (240, 90) moves the header to (240, 0).
	 */
	final void syncHeaderHorizontal() {
		Point originalViewPosition = scrollValores.getViewport().getViewPosition();
		Point copy = new Point(originalViewPosition.x,0);
		scrollMeses.getViewport().setViewPosition(copy);
	}

	/**
	 * The mirror case: only y is copied, so the labels follow vertical scrolling and stay at x 0.
	 */
	final void syncLabelsVertical() {
		Point originalViewPosition = scrollValores.getViewport().getViewPosition();
		Point copy = new Point(0,originalViewPosition.y);
		scrollEtiquetas.getViewport().setViewPosition(copy);
	}

	/**
	 * Annual totals are plain sums of the twelve monthly fields, including the balance rows. The
	 * yearly ISH a favor and ISH a cargo are therefore not re-netted against each other. Every
	 * month must already be in mesesCalculo.
	 */
	private void recalcTotals() {
		// Each sum starts at zero and adds one month at a time. If January ingresos is 1,000,
		// February 2,500 and the rest 0, the total cell shows 3,500. A favor of 200 in March and a
		// cargo of 150 in April give totals of 200 and 150, not a net 50.
		BigDecimal ingresoAcumulado = NumericUtils.ZERO;
		BigDecimal ishCobradoAcumulado = NumericUtils.ZERO;
		BigDecimal egresoAcumulado = NumericUtils.ZERO;
		BigDecimal ishPagadoAcumulado = NumericUtils.ZERO;
		BigDecimal acreditarAcumulado = NumericUtils.ZERO;
		BigDecimal compensarAcumulado = NumericUtils.ZERO;
		BigDecimal ishAFavorAcumulado = NumericUtils.ZERO;
		BigDecimal ishACargoAcumulado = NumericUtils.ZERO;
		BigDecimal impuestoPagadoAcumulado = NumericUtils.ZERO;

		for(Month mes : Month.values()) {
			MonthCalculoRow row = mesesCalculo.get(mes);
			ingresoAcumulado = CfdiReportUtils.sumAmounts(ingresoAcumulado, new BigDecimal[]{row.ingresosField.getValue()});
			ishCobradoAcumulado = CfdiReportUtils.sumAmounts(ishCobradoAcumulado, new BigDecimal[]{row.ishCobradoField.getValue()});
			egresoAcumulado = CfdiReportUtils.sumAmounts(egresoAcumulado, new BigDecimal[]{row.egresosField.getValue()});
			ishPagadoAcumulado = CfdiReportUtils.sumAmounts(ishPagadoAcumulado, new BigDecimal[]{row.ishPagadoField.getValue()});
			acreditarAcumulado = CfdiReportUtils.sumAmounts(acreditarAcumulado, new BigDecimal[]{row.acreditarIshField.getValue()});
			compensarAcumulado = CfdiReportUtils.sumAmounts(compensarAcumulado, new BigDecimal[]{row.compensarField.getValue()});
			ishAFavorAcumulado = CfdiReportUtils.sumAmounts(ishAFavorAcumulado, new BigDecimal[]{row.ishAFavorField.getValue()});
			ishACargoAcumulado = CfdiReportUtils.sumAmounts(ishACargoAcumulado, new BigDecimal[]{row.ishACargoField.getValue()});
			impuestoPagadoAcumulado = CfdiReportUtils.sumAmounts(impuestoPagadoAcumulado, new BigDecimal[]{row.impuestoPagadoField.getValue()});
		}

		// Results go to the total row only after the loop, so a failure midway leaves the previous
		// totals on screen.
		totalAnual.ingresosField.setValue(ingresoAcumulado);
		totalAnual.ishCobradoField.setValue(ishCobradoAcumulado);
		totalAnual.egresosField.setValue(egresoAcumulado);
		totalAnual.ishPagadoField.setValue(ishPagadoAcumulado);
		totalAnual.acreditarIshField.setValue(acreditarAcumulado);
		totalAnual.compensarField.setValue(compensarAcumulado);
		totalAnual.ishAFavorField.setValue(ishAFavorAcumulado);
		totalAnual.ishACargoField.setValue(ishACargoAcumulado);
		totalAnual.impuestoPagadoField.setValue(impuestoPagadoAcumulado);
	}

	/**
	 * The export writes what the fields currently show. It does not query or recalculate anything.
	 */
	final void exportExcel() {
		// Used only for the title text.
		final int anio = ((Number)anioCombo.getSelectedItem()).intValue();
		// Company record for the report header, looked up from the session's selected company.
		EmpresaDto empresa = getCompanyService().findEmpresa(getSessionContext().getEmpresaId());

		// The fonts and styles below are created in this workbook and can only be used with its
		// cells.
		Workbook workbook = ExcelHelper.createXlsxWorkbook();

		Font font10BlackBold = ExcelHelper.createFont(workbook, "Arial", 10, true, false);
		Font font10BlackNormal= ExcelHelper.createFont(workbook, "Arial", 10, false, false);
		// Each coloured variant is a separate Font, because a POI font's colour applies to every
		// style that uses that font.
		Font font10BlueBold = ExcelHelper.createFont(workbook, "Arial", 10, true, false);
		font10BlueBold.setColor(HSSFColor.HSSFColorPredefined.BLUE.getIndex());
		Font font10BlueNormal = ExcelHelper.createFont(workbook, "Arial", 10, false, false);
		font10BlueNormal.setColor(HSSFColor.HSSFColorPredefined.BLUE.getIndex());
		Font font10RedBold = ExcelHelper.createFont(workbook, "Arial", 10, true, false);
		font10RedBold.setColor(HSSFColor.HSSFColorPredefined.RED.getIndex());
		Font font10GreenBold = ExcelHelper.createFont(workbook, "Arial", 10, true, false);
		font10GreenBold.setColor(HSSFColor.HSSFColorPredefined.GREEN.getIndex());
		Font font10YellowBold = ExcelHelper.createFont(workbook, "Arial", 10, true, false);
		font10YellowBold.setColor(HSSFColor.HSSFColorPredefined.DARK_YELLOW.getIndex());



		// Left-aligned bold is used for labels of the tax rows; the centred styles serve the "="
		// cells and headers.
		CellStyle footerBold = workbook.createCellStyle();
		footerBold.setFont(font10BlackBold);
		footerBold.setAlignment(HorizontalAlignment.LEFT);

		CellStyle bold = workbook.createCellStyle();
		bold.setFont(font10BlackBold);
		bold.setAlignment(HorizontalAlignment.CENTER);

		CellStyle boldRed = workbook.createCellStyle();
		boldRed.setFont(font10RedBold);
		boldRed.setAlignment(HorizontalAlignment.CENTER);

		CellStyle boldGreen = workbook.createCellStyle();
		boldGreen.setFont(font10GreenBold);
		boldGreen.setAlignment(HorizontalAlignment.CENTER);

		CellStyle boldYellow = workbook.createCellStyle();
		boldYellow.setFont(font10YellowBold);
		boldYellow.setAlignment(HorizontalAlignment.CENTER);

		CellStyle normal = workbook.createCellStyle();
		normal.setFont(font10BlackNormal);

		CellStyle normalCenter = workbook.createCellStyle();
		normalCenter.setFont(font10BlackNormal);
		normalCenter.setAlignment(HorizontalAlignment.CENTER);

		// Value styles: black text for income, expense and user-entered rows, blue for the ISH
		// amounts.
		CellStyle autosExedentes = workbook.createCellStyle();
		autosExedentes.setDataFormat((short) 7);
		autosExedentes.setFont(font10BlackNormal);

		CellStyle exedente = workbook.createCellStyle();
		exedente.setDataFormat((short) 7);
		exedente.setFont(font10BlueNormal);

		Sheet spreadsheet = ExcelHelper.createSheet(workbook, "IEPS");

		int col = 0;
		// POI column widths are in 1/256ths of a character: 7680 is 30 characters for labels, 512
		// is 2 for "=", and 3072 is 12 for each month and the total.
		spreadsheet.setColumnWidth(col++, 7680);
		spreadsheet.setColumnWidth(col++, 512);
		// Thirteen value columns, one per month plus the annual total.
		for(int i = 0; i < 13; i++) {
			spreadsheet.setColumnWidth(col++, 3072);
		}

		ExcelHelper.writeReportHeader(workbook, spreadsheet, empresa, "Impuesto Sobre Hospedaje",
				"Cálculo del Impuesto para el año " + anio);

		// The table begins at zero-based row 6. The value columns start at column 2, past the
		// label column and the "=" column.
		int row = 6;
		col = 2;
		// Header row at index 6: January goes in column 2, December in 13 and the total in 14,
		// matching the thirteen widths set above.
		Row hdr3 = ExcelHelper.getOrCreateRow(spreadsheet, row++);
		for(Month mes : Month.values()) {
			// bloqueados must have an entry for each month, because the calculated case unboxes
			// its Boolean directly.
			MonthCalculoRow mcr = mesesCalculo.get(mes);
			// The header colour encodes the month state: red when not calculated, green when
			// calculated and the month is closed ("Cerrado"), and yellow when calculated but still
			// open.
			CellStyle style = mcr.calcStatus > 0
					? (mcr.bloqueados.get(mes)
					? boldGreen : boldYellow) : boldRed;
			// The title text is copied from the label the screen shows.
			ExcelHelper.setCellStringStyled(hdr3, col++, mcr.titleLabel.getText(), style);
		}
		// The total header has no state, so it always uses plain bold.
		ExcelHelper.setCellStringStyled(hdr3, col++, totalAnual.titleLabel.getText(), bold);

		// Each data row restarts at column 0 for its label and "=" cell. The Row variable names do
		// not give the sheet row: Ingresos lands on row 7 and ISH Efectivamente Pagado on row 15.
		col = 0;
		Row row4 = ExcelHelper.getOrCreateRow(spreadsheet, row++);
		ExcelHelper.setCellStringStyled(row4, col++, "Ingresos", normal);
		ExcelHelper.setCellStringStyled(row4, col++, "=", normalCenter);
		for(Month mes : Month.values()) {
			// Amounts are written as text from formatAmount, matching what the screen fields show,
			// not as numeric cells.
			ExcelHelper.setCellStringStyled(row4, col++, CfdiReportUtils.formatAmount(mesesCalculo.get(mes).ingresosField), autosExedentes);
		}
		ExcelHelper.setCellStringStyled(row4, col++, CfdiReportUtils.formatAmount(totalAnual.ingresosField), autosExedentes);

		col = 0;
		// Tax rows like this one pair a bold label with blue values; plain rows such as Ingresos
		// use normal labels and black values.
		Row row5 = ExcelHelper.getOrCreateRow(spreadsheet, row++);
		ExcelHelper.setCellStringStyled(row5, col++, "ISH Cobrado", footerBold);
		ExcelHelper.setCellStringStyled(row5, col++, "=", bold);
		for(Month mes : Month.values()) {
			ExcelHelper.setCellStringStyled(row5, col++, CfdiReportUtils.formatAmount(mesesCalculo.get(mes).ishCobradoField), exedente);
		}
		// The total cell keeps the style of its row, unlike the header where the total has its
		// own.
		ExcelHelper.setCellStringStyled(row5, col++, CfdiReportUtils.formatAmount(totalAnual.ishCobradoField), exedente);

		col = 0;
		Row row6 = ExcelHelper.getOrCreateRow(spreadsheet, row++);
		ExcelHelper.setCellStringStyled(row6, col++, "Egresos", normal);
		ExcelHelper.setCellStringStyled(row6, col++, "=", normalCenter);
		for(Month mes : Month.values()) {
			ExcelHelper.setCellStringStyled(row6, col++, CfdiReportUtils.formatAmount(mesesCalculo.get(mes).egresosField), autosExedentes);
		}
		ExcelHelper.setCellStringStyled(row6, col++, CfdiReportUtils.formatAmount(totalAnual.egresosField), autosExedentes);

		col = 0;
		Row row7 = ExcelHelper.getOrCreateRow(spreadsheet, row++);
		ExcelHelper.setCellStringStyled(row7, col++, "IEPS Pagado", footerBold);
		ExcelHelper.setCellStringStyled(row7, col++, "=", bold);
		for(Month mes : Month.values()) {
			ExcelHelper.setCellStringStyled(row7, col++, CfdiReportUtils.formatAmount(mesesCalculo.get(mes).ishPagadoField), exedente);
		}
		ExcelHelper.setCellStringStyled(row7, col++, CfdiReportUtils.formatAmount(totalAnual.ishPagadoField), exedente);

		col = 0;
		Row row8 = ExcelHelper.getOrCreateRow(spreadsheet, row++);
		ExcelHelper.setCellStringStyled(row8, col++, "Acreditar con ISH a Favor", normal);
		ExcelHelper.setCellStringStyled(row8, col++, "=", normalCenter);
		for(Month mes : Month.values()) {
			ExcelHelper.setCellStringStyled(row8, col++, CfdiReportUtils.formatAmount(mesesCalculo.get(mes).acreditarIshField), autosExedentes);
		}
		ExcelHelper.setCellStringStyled(row8, col++, CfdiReportUtils.formatAmount(totalAnual.acreditarIshField), autosExedentes);

		col = 0;
		Row row9 = ExcelHelper.getOrCreateRow(spreadsheet, row++);
		ExcelHelper.setCellStringStyled(row9, col++, "Otros Impuestos a Favor", normal);
		ExcelHelper.setCellStringStyled(row9, col++, "=", normalCenter);
		for(Month mes : Month.values()) {
			ExcelHelper.setCellStringStyled(row9, col++, CfdiReportUtils.formatAmount(mesesCalculo.get(mes).compensarField), autosExedentes);
		}
		ExcelHelper.setCellStringStyled(row9, col++, CfdiReportUtils.formatAmount(totalAnual.compensarField), autosExedentes);

		col = 0;
		Row row10 = ExcelHelper.getOrCreateRow(spreadsheet, row++);
		ExcelHelper.setCellStringStyled(row10, col++, "ISH a Favor", footerBold);
		ExcelHelper.setCellStringStyled(row10, col++, "=", bold);
		for(Month mes : Month.values()) {
			ExcelHelper.setCellStringStyled(row10, col++, CfdiReportUtils.formatAmount(mesesCalculo.get(mes).ishAFavorField), exedente);
		}
		ExcelHelper.setCellStringStyled(row10, col++, CfdiReportUtils.formatAmount(totalAnual.ishAFavorField), exedente);

		col = 0;
		Row row11 = ExcelHelper.getOrCreateRow(spreadsheet, row++);
		ExcelHelper.setCellStringStyled(row11, col++, "ISH a Cargo", footerBold);
		ExcelHelper.setCellStringStyled(row11, col++, "=", bold);
		for(Month mes : Month.values()) {
			ExcelHelper.setCellStringStyled(row11, col++, CfdiReportUtils.formatAmount(mesesCalculo.get(mes).ishACargoField), exedente);
		}
		ExcelHelper.setCellStringStyled(row11, col++, CfdiReportUtils.formatAmount(totalAnual.ishACargoField), exedente);

		col = 0;
		Row row12 = ExcelHelper.getOrCreateRow(spreadsheet, row++);
		ExcelHelper.setCellStringStyled(row12, col++, "ISH Efectivamente Pagado", normal);
		ExcelHelper.setCellStringStyled(row12, col++, "=", normalCenter);
		for(Month mes : Month.values()) {
			ExcelHelper.setCellStringStyled(row12, col++, CfdiReportUtils.formatAmount(mesesCalculo.get(mes).impuestoPagadoField), autosExedentes);
		}
		// This is the last table row, at index 15; nothing more is written before saving.
		ExcelHelper.setCellStringStyled(row12, col++, CfdiReportUtils.formatAmount(totalAnual.impuestoPagadoField), autosExedentes);

		GuiUtils.openFile(ExcelHelper.saveToTempFile(workbook, "calculoish"));
	}

	void calcularMes(MonthCalculoRow row) {
		// Year of the month being calculated, taken from the combo at click time.
		final int anio = ((Number)anioCombo.getSelectedItem()).intValue();
		// A closed month is refused before any dialog or calculation, so stored figures for closed
		// periods never change from here.
		if(getCatalogoDao().validarRangoPoliza(anio, row.month.getValue())) {
			throw new RuntimeException("El mes '" + CatalogConstants.monthNameByMonth(row.month) + "' ha sido cerrado");
		}

		// Stays true for January; for later months it records whether the previous month has a
		// stored calculation.
		boolean shouldSearch = true;
		// January has no earlier month to check. For the other months, a previous month whose
		// calcStatus is zero asks the user before going on, and Cancel aborts without calculating.
		if(row.month.getValue() > Month.JANUARY.getValue()) {
			// The guard above keeps this from wrapping: for March it fetches the February row, and
			// January never gets here.
			MonthCalculoRow anterior = mesesCalculo.get(row.month.minus(1));
			// Zero is the same no-record marker that decides between create and update further
			// down.
			shouldSearch = anterior.calcStatus != 0;
			if(!shouldSearch) {
				if(JOptionPane.showConfirmDialog(getWindow(),
						"El cálculo del mes anterior no ha sido realizado, ¿Desea continuar?", "Confirmación",
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) return;
			}
		}

		// confirm before recalculando
		if(row.calcStatus > 0) {
			// Recalculating an already saved month overwrites its stored figures, so it asks
			// first.
			if(JOptionPane.showConfirmDialog(getWindow(), "¿Desea recalcular el mes seleccionado?", "Confirmación",
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) return;
		}

		// Fresh amounts for the month from the DAO. Up to this point no field or record has been
		// touched, so a failure here leaves the row as it was.
		CalculoDirectoIshDto calculo = getCatalogoDao().calcularIsh(YearMonth.of(anio, row.month), false);

		// The user-typed credits are read before any field is overwritten; calcularMes never
		// changes acreditar or compensar itself.
		BigDecimal acreditar = NumericUtils.safeBg(row.acreditarIshField.getValue());
		BigDecimal compensar = NumericUtils.safeBg(row.compensarField.getValue());

		BigDecimal ishAFavor = NumericUtils.ZERO;
		BigDecimal ishACargo = NumericUtils.ZERO;
		// Example: cobrado 1,000 and pagado 300 with acreditar 200 and compensar 100 give a cargo
		// of 400; with acreditar 800 the result of -200 is floored to 0.
		if(NumericUtils.gt(calculo.getIshCobrado(), calculo.getIshPagado())) {
			// The charge branch runs only when ISH cobrado is strictly greater than ISH pagado;
			// equal amounts, such as 500 and 500, fall to the else branch and give ISH a favor of
			// zero. Acreditar and compensar enter only the charge, never the favor.
			ishACargo = NumericUtils.bgDel(calculo.getIshCobrado(), calculo.getIshPagado(), acreditar, compensar);
			// A charge driven below zero by the credits is floored at zero. The excess is not
			// carried into ishAFavor, which stays zero on this branch.
			if(NumericUtils.ltZero(ishACargo))
				ishACargo = NumericUtils.ZERO;
		} else {
			// Favor branch: pagado 900 against cobrado 500 gives ISH a favor of 400 and leaves the
			// cargo at zero; the typed credits play no part here.
			ishAFavor = NumericUtils.bgDel(calculo.getIshPagado(), calculo.getIshCobrado());
		}

		// Only computed fields are overwritten; the typed credits and impuesto pagado keep what
		// the user entered.
		row.ingresosField.setValue(calculo.getIngresos());
		row.ishCobradoField.setValue(calculo.getIshCobrado());
		row.egresosField.setValue(calculo.getEgresos());
		row.ishPagadoField.setValue(calculo.getIshPagado());
		row.ishAFavorField.setValue(ishAFavor);
		row.ishACargoField.setValue(ishACargo);

		// The JSON is built only after the computed fields are set, so the stored calculation
		// holds the new amounts together with the values the user typed into acreditar, compensar
		// and impuesto pagado.
		JSONObject jsonCalculo = row.toJson();

		// calcStatus works as the id of the saved calculation, with zero meaning nothing is stored
		// yet. The first calculation creates the record and updateStatus keeps its id on the
		// row. Later runs update that record by id.
		if(row.calcStatus == 0) {
			// Guardar el calculo realizado
			row.updateStatus(getRecordService().saveEjercicioCodigo("F", "ISH", anio, CatalogConstants.monthNameByMonth(row.month), null,
					jsonCalculo.toString()));
		} else {
			// Updates the existing record under the id held in calcStatus with the new JSON.
			getRecordService().setEjercicioNota(row.calcStatus, jsonCalculo.toString());
		}

		// Totals are refreshed after saving so that the annual column includes this month's new
		// values.
		recalcTotals();
		// Shown only after both the save and the totals refresh have completed.
		JOptionPane.showMessageDialog(getWindow(), "El cálculo ha terminado", "Información", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Opens the monthly tax report for one calculated month of the selected year.
	 */
	void abrirListadoCfdi(MonthCalculoRow row) {
		// The CFDI listing is for a calculated period, so a month with calcStatus zero is
		// rejected.
		if(row.calcStatus == 0) throw new RuntimeException("No se ha realizado el cálculo del periodo");

		// Year for the report, read at click time; with the row's month it forms the YearMonth
		// passed below.
		final int anio = ((Number)anioCombo.getSelectedItem()).intValue();
		// The report receives the tax code and the row's YearMonth under the keys aplicaPara and
		// mes.
		Map<String, Object> params = new HashMap<>();
		params.put("aplicaPara", "ISH");
		params.put("mes", YearMonth.of(anio, row.month));

		// Looked up on each call, not kept in a field.
		JasperReportService service = getBean(JasperReportService.class);
		service.showAwt(MonthlyTaxReport.class, params);
	}

	/**
	 * Stores the row's current values without recalculating; this is how typed amounts such as
	 * impuesto pagado reach the stored record.
	 */
	void guardarMes(MonthCalculoRow row) {
		// Saving updates an existing record by id, so a calculation must have been stored first.
		if(row.calcStatus == 0) throw new RuntimeException("El cálculo no ha sido realizado, no puede " +
				"guardar el impuesto efectivamente pagado");

		// toJson takes the computed amounts as last set together with the typed ones, so the
		// computed figures are saved unchanged.
		JSONObject jsonCalculo = row.toJson();
		getRecordService().setEjercicioNota(row.calcStatus, jsonCalculo.toString());
		// Totals are refreshed so the annual column reflects the typed values just saved.
		recalcTotals();
		JOptionPane.showMessageDialog(getWindow(), "El cálculo ha sido guardado", "Información", JOptionPane.INFORMATION_MESSAGE);
	}
}
