/*
 * Builds a Swing form that turns a chosen date range into two 3D bar charts, one per entity and
 * one per product, on separate tabs. createFormContent creates and lays out the controls; the
 * update*Enabled methods derive each input's enabled state from controller editability and the
 * selected period mode; generateCharts reads and validates the range, asks the subclass's two
 * builders for summaries and rebuilds both chart panels. reloadData resets enablement and empties
 * the charts.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.dto.empresa.support.ResumenParaGraficaDto;
import com.belnovio.cofac.dto.empresa.support.ValorParaGraficaDto;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.common.swing.components.ActionEventDisableableComboBox;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.ResourceUtils;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Font;
import java.util.Date;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXDatePicker;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.data.category.DefaultCategoryDataset;
import org.springframework.util.Assert;

public abstract class ReportChartTab extends AbstractFormPanel {
	/**
	 * Period mode by index: 0 uses the year in comboAnio, 1 uses year and month, 2 uses the two
	 * date pickers; updateRangoEnabled and generateCharts both rely on this order.
	 */
	private JComboBox comboPeriodo;
	private JComboBox comboAnio;
	private JComboBox comboMes;
	private JXDatePicker datePickerDesde;
	private JXDatePicker datePickerHasta;	
	/**
	 * Holds the numbers 10, 15 and 20; generateCharts reads the selection as a Number and also
	 * uses it to size the chart width.
	 */
	private JComboBox comboTopN;
	private JComboBox comboTipoFecha;
	private JComboBox comboOrden;
	/**
	 * When selected, generateCharts also computes and validates a second range from the comparison
	 * controls.
	 */
	private JCheckBox checkComparar;
	private JComboBox comboPeriodoComparacion;
	private ActionEventDisableableComboBox comboAnioComparacion;
	private JComboBox comboMesComparacion;
	private JXDatePicker datePickerDesdeComparacion;
	private JXDatePicker datePickerHastaComparacion;	
	
	/**
	 * Tab 0 holds panelPorCliente and tab 1 panelPorProducto; reloadData and generateCharts call
	 * updateUI only on the panel of the selected tab.
	 */
	private JTabbedPane tabs;
	private JPanel panelPorCliente;
	private JPanel panelPorProducto;
	
	/**
	 * getEtiquetaCfdi goes into both chart titles; getEtiquetaEntidad also names the first tab and
	 * the entity chart's category axis; getNombreSerie becomes the single series key and the
	 * value-axis label.
	 */
	abstract	String								getEtiquetaCfdi();
	abstract	String								getEtiquetaEntidad();
	abstract	String								getNombreSerie();
	/**
	 * Subclasses return the per-entity summary; generateCharts reads only getValoresUno, turning
	 * each entry into one bar of getSuma named getNombre. The second date pair may be null.
	 */
	abstract	ResumenParaGraficaDto 				buildResumenPorEntidad(
				boolean pagados, boolean mayores, int topN,
				Date dateIssuedFrom, Date dateIssuedTo, 
				Date dateIssuedFrom2, Date dateIssuedTo2);
	abstract	ResumenParaGraficaDto 				buildResumenPorProducto(
				boolean pagados, boolean mayores, int topN,
				Date dateIssuedFrom, Date dateIssuedTo, 
				Date dateIssuedFrom2, Date dateIssuedTo2);	
	
	/**
	 * Creates every control, fills the choice lists, lays out three MigLayout rows and attaches
	 * listeners; it must run before reloadData or generateCharts, which dereference these fields.
	 */
	@Override
	protected JComponent createFormContent() {		
		comboPeriodo = GuiUtils.createComboBox();
		comboAnio = GuiUtils.createComboBox();
		comboMes = GuiUtils.createComboBox();
		
		datePickerDesde = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, null);
		datePickerHasta = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, null);
		
		comboTopN = GuiUtils.createComboBox();
		comboTipoFecha = GuiUtils.createComboBox();
		comboOrden = GuiUtils.createComboBox();
		
		checkComparar = GuiUtils.createCheckBox("Comprar");
		comboPeriodoComparacion = GuiUtils.createComboBox();
		comboAnioComparacion = new ActionEventDisableableComboBox(false);
		comboMesComparacion = GuiUtils.createComboBox();		
		datePickerDesdeComparacion = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, null);
		datePickerHastaComparacion = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, null);		
		
		tabs = new JTabbedPane();
		panelPorCliente = new JPanel();
		panelPorProducto = new JPanel();
		// The tab title calls getEtiquetaEntidad while the form is being built, so subclasses must
		// answer it at that point.
		tabs.addTab("Por " + getEtiquetaEntidad(), ResourceUtils.getImage("com/famfamfam/silk/user_gray.png"), SwingHelper.createScrollPaneDefault(panelPorCliente), "Muestra una gráfica por cliente");
		tabs.addTab("Por Producto", ResourceUtils.getImage("com/famfamfam/silk/table.png"), SwingHelper.createScrollPaneDefault(panelPorProducto), "Muestra una gráfica por producto");
		
		// Item order matters: generateCharts and the enablement methods read the selected index,
		// not the text.
		comboPeriodo.addItem("Del Ejercicio");
		comboPeriodo.addItem("Del Ejercicio y Mes");
		comboPeriodo.addItem("Entre Rango de Fechas");
		comboPeriodo.setSelectedIndex(0);
		
		FormUtils.fillYears(comboAnio, false);	
		FormUtils.fillMonths(comboMes);		
		
		FormUtils.fillYears(comboAnioComparacion, false);	
		FormUtils.fillMonths(comboMesComparacion);
		
		comboTopN.addItem(10);
		comboTopN.addItem(15);
		comboTopN.addItem(20);
		
		comboTipoFecha.addItem("Expedidos en la fecha");
		comboTipoFecha.addItem("Efectivamente pagados");
		
		comboOrden.addItem("Mayores");
		comboOrden.addItem("Menores");		
		
		comboPeriodoComparacion.addItem("Del Ejercicio");
		comboPeriodoComparacion.addItem("Del Ejercicio y Mes");
		comboPeriodoComparacion.addItem("Entre Rango de Fechas");
		comboPeriodoComparacion.setSelectedIndex(0);		
				
		// Nine columns: year and month are fixed at 91px, gaps of 15px and 10px separate the
		// groups, and the last column grows; the third row takes the remaining height for the
		// tabs.
		final JPanel content = new JPanel(new MigLayout("insets 0", "[][91!][91!]15px[][]15px[][]10px[][fill,grow]"
				, "[][][fill,grow]"));	
		//Row 0
		content.add(comboPeriodo          			);
		content.add(comboAnio	, "growx"		);
		content.add(comboMes		, "growx"		);
		content.add(GuiUtils.createSimpleLabel("Generar los")								);
		content.add(comboTipoFecha													);
		content.add(GuiUtils.createSimpleLabel("Resultados")								);
		content.add(comboTopN														);
		content.add(GuiUtils.reporteForm(
				GuiUtils.createButton(
				new ChartGenerateAction(this))), "span 1 2, align left, wrap"				);
		//Row 1
		content.add(datePickerDesde, "skip 1"				);
		content.add(datePickerHasta									);
		content.add(GuiUtils.createSimpleLabel("Mostrar los")						);
		content.add(comboOrden, "wrap"												);
		
		//Row 2
		content.add(tabs, "span, grow");
		// Enablement is computed from the current selections before the checkbox and comparison
		// listeners are added, so the starting state does not wait for a user event.
		comboPeriodo.addActionListener(new ExecuteListener(this));
		updateRangoEnabled();
		updateComparacionEnabled();
		checkComparar.addActionListener(new ChartRefreshListener(this));		
		comboPeriodoComparacion.addActionListener(new ComparisonRangeListener(this));
		return content;
	}

	@Override
	protected void reloadData() {
		// Each control follows controller editability; the range helpers then narrow enablement
		// further by period mode.
		comboPeriodo.setEnabled(getController().isEditable());
		updateRangoEnabled();		
		comboTopN.setEnabled(getController().isEditable());
		comboTipoFecha.setEnabled(getController().isEditable());
		comboOrden.setEnabled(getController().isEditable());		
		checkComparar.setEnabled(getController().isEditable());
		updateComparacionEnabled();		
		
		// Both chart panels are emptied every time, so a reload always drops previously generated
		// charts.
		panelPorCliente.removeAll();
		panelPorProducto.removeAll();
		if (tabs.getSelectedIndex() == 0) {
			panelPorCliente.updateUI();
		} else {
			panelPorProducto.updateUI();
		}
	}
	
	/**
	 * Example: editable with index 1 enables year and month and disables both pickers; index 2
	 * enables only the pickers; when not editable all four are disabled.
	 */
	final void updateRangoEnabled() {
		final int selIndex = comboPeriodo.getSelectedIndex();
		comboAnio.setEnabled(getController().isEditable() && (selIndex == 0 || selIndex == 1));
		comboMes.setEnabled(getController().isEditable() && selIndex == 1);
		datePickerDesde.setEnabled(getController().isEditable() && selIndex == 2);
		datePickerHasta.setEnabled(getController().isEditable() && selIndex == 2);
	}
	
	/**
	 * The comparison period combo needs both editability and the checkbox; the comparison inputs
	 * then follow the same index mapping as updateRangoEnabled, based on comboPeriodoComparacion.
	 */
	final void updateComparacionEnabled() {
		comboPeriodoComparacion.setEnabled(getController().isEditable() && checkComparar.isSelected());	
		updateComparacionRangoEnabled();		
	}
	
	final void updateComparacionRangoEnabled() {
		final int selIndex = comboPeriodoComparacion.getSelectedIndex();
		comboAnioComparacion.setEnabled(getController().isEditable() && (selIndex == 0 || selIndex == 1));
		comboMesComparacion.setEnabled(getController().isEditable() && selIndex == 1);
		datePickerDesdeComparacion.setEnabled(getController().isEditable() && selIndex == 2);
		datePickerHastaComparacion.setEnabled(getController().isEditable() && selIndex == 2);
	}	
	
	/**
	 * Reads the form, builds both datasets from the subclass summaries and replaces the content of
	 * both chart panels. A failed range check throws IllegalArgumentException from Spring's Assert
	 * before any builder is called.
	 */
	final void generateCharts() {
		final Date dateIssuedFrom;
		final Date dateIssuedTo;
		Date dateIssuedFrom2;
		Date dateIssuedTo2;		
		// Mode 0 passes the selected year's NamedObject id and -1 to FormUtils.periodDates; mode 1
		// delegates to FormUtils.selectedDates; mode 2 uses the pickers.
		if (comboPeriodo.getSelectedIndex() == 0) {
			final Date[] dates = FormUtils.periodDates(
					((NamedObject) comboAnio.getSelectedItem()).getId(), -1);
			dateIssuedFrom = dates[0];
			dateIssuedTo = dates[1];
			dateIssuedFrom2 = null;
			dateIssuedTo2 = null;
		} else if (comboPeriodo.getSelectedIndex() == 1) {
			final Date[] dates = FormUtils.selectedDates(comboAnio, 
					comboMes);
			dateIssuedFrom = dates[0];
			dateIssuedTo = dates[1];
			dateIssuedFrom2 = null;
			dateIssuedTo2 = null;			
		} else {
			dateIssuedFrom = DateUtils.trimDate(
					datePickerDesde.getDate());
			dateIssuedTo = DateUtils.dateEndDay(datePickerHasta.getDate());
			dateIssuedFrom2 = null;
			dateIssuedTo2 = null;		
		}
		// Requires both ends non-null and DateUtils.lt(from, to); otherwise the message is raised
		// as IllegalArgumentException and no chart is built.
		Assert.isTrue(dateIssuedFrom != null && dateIssuedTo != null 
				&& DateUtils.lt(dateIssuedFrom, dateIssuedTo),
				"La fecha desde debe ser menor a la fecha hasta");
		// Only with the box selected is a second range computed by the same three modes and
		// validated separately.
		if (checkComparar.isSelected()) {
			if (comboPeriodoComparacion.getSelectedIndex() == 0) {
				final Date[] dates = FormUtils.periodDates(
						((NamedObject) comboAnioComparacion.
								getSelectedItem()).getId(), -1	);
				dateIssuedFrom2 = dates[0];
				dateIssuedTo2 = dates[1];
			} else if (comboPeriodoComparacion.getSelectedIndex() == 1) {
				final Date[] dates = FormUtils.selectedDates(
						comboAnioComparacion, comboMesComparacion);
				dateIssuedFrom2 = dates[0];
				dateIssuedTo2 = dates[1];
			} else {
				dateIssuedFrom2 = DateUtils.trimDate(
						datePickerDesdeComparacion.getDate());
				dateIssuedTo2 = DateUtils.dateEndDay(
						datePickerHastaComparacion.getDate());
			}
			Assert.isTrue(dateIssuedFrom2 != null && dateIssuedTo2 != null 
					&& DateUtils.lt(dateIssuedFrom2, dateIssuedTo2),
					"La fecha desde debe ser menor a la fecha hasta en la comparación");			
		}
		// pagados is true only for comboTipoFecha index 1; mayores is true only for comboOrden
		// index 0.
		final boolean pagados = comboTipoFecha.getSelectedIndex() == 1 ? true : false;
		final boolean mayores = comboOrden.getSelectedIndex() == 0 ? true : false;
		final int topN = ((Number) comboTopN.getSelectedItem()).intValue();
		final ResumenParaGraficaDto resumenEntidad = buildResumenPorEntidad(pagados, mayores, topN, 
				dateIssuedFrom, dateIssuedTo, null, null);
		final ResumenParaGraficaDto resumenProducto = buildResumenPorProducto(pagados, mayores, topN, 
				dateIssuedFrom, dateIssuedTo, null, null);
		
		final String nombreSerie = getNombreSerie();
		
		final DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		// Each entry becomes one bar under the single series nombreSerie, keyed by name;
		// DefaultCategoryDataset replaces a value whose keys already exist, so entries sharing a
		// name leave one bar.
		for (final ValorParaGraficaDto v : resumenEntidad.getValoresUno()) {
			
			dataset.addValue(v.getSuma(), nombreSerie, v.getNombre());
		}		
		
		final DefaultCategoryDataset dataset2 = new DefaultCategoryDataset();
		for (final ValorParaGraficaDto v : resumenProducto.getValoresUno()) {			
			dataset2.addValue(v.getSuma(), nombreSerie, v.getNombre());
		}		
		final int minWidth = 900;
		final int padding = 40;
		// Width grows 40px per result above 10: topN 10 gives 900, 15 gives 1100, 20 gives 1300;
		// height stays 500.
		final int width = minWidth + (topN - 10) * padding;
		final int height = 500;
		final JFreeChart chart = ChartFactory.createBarChart3D("CFDI's " + getEtiquetaCfdi() + " (Por " + getEtiquetaEntidad()
				+ ")", getEtiquetaEntidad(), nombreSerie, dataset,
				PlotOrientation.VERTICAL, false, true, false);
		final JFreeChart chart2 = ChartFactory.createBarChart3D("CFDI's " + getEtiquetaCfdi() + " (Por Productos)", "Productos", nombreSerie, dataset2,
				PlotOrientation.VERTICAL, false, true, false);
		
		final ChartPanel chartPanel = createChartPanel(chart);
		final ChartPanel chartPanel2 = createChartPanel(chart2);
		setWhiteWall(chart);
		setWhiteWall(chart2);
		
		panelPorCliente.removeAll();
		// Three columns with the chart in the fixed middle one and growing sides, which centers it
		// horizontally; the single row is height pixels tall.
		panelPorCliente.setLayout(new FormLayout("p:grow, " + width + "px, p:grow", height + "px"));
		final CellConstraints cc = new CellConstraints();
		panelPorCliente.add(chartPanel, cc.xy(2, 1, "f, f"));

		panelPorProducto.removeAll();
		panelPorProducto.setLayout(new FormLayout("p:grow, " + width + "px, p:grow", height + "px"));
		panelPorProducto.add(chartPanel2, cc.xy(2, 1, "f, f"));		
		
		if (tabs.getSelectedIndex() == 0) {
			panelPorCliente.updateUI();
		} else {
			panelPorProducto.updateUI();
		}
	}
	
	/**
	 * Expects a CategoryPlot with a BarRenderer, as createBarChart3D produces; it hides outlines,
	 * gridlines, axis lines and ticks and shows each bar's value.
	 */
	private ChartPanel createChartPanel(final JFreeChart chart) {
		chart.setBackgroundPaint(Color.white);
		final CategoryPlot plot = (CategoryPlot) chart.getPlot();
		plot.setForegroundAlpha(1.0f);
		plot.setBackgroundPaint(Color.white);
		
		plot.getDomainAxis().setMaximumCategoryLabelLines(10);
		
		plot.setOutlineVisible(false);
		plot.setRangeGridlinesVisible(false);
		
		plot.getRangeAxis().setAxisLineVisible(false);
		plot.getRangeAxis().setTickMarksVisible(false);
		plot.getRangeAxis().setTickMarkInsideLength(0f);
		plot.getRangeAxis().setTickMarkOutsideLength(0f);
		plot.getRangeAxis().setTickLabelPaint(Color.black);
		plot.getRangeAxis().setTickLabelFont(new Font("SansSerif", Font.BOLD, 10));
		
		plot.getDomainAxis().setAxisLineVisible(false);
		plot.getDomainAxis().setTickMarksVisible(false);
		plot.getDomainAxis().setTickMarkInsideLength(0f);
		plot.getDomainAxis().setTickMarkOutsideLength(0f);
		plot.getDomainAxis().setTickLabelPaint(Color.black);
		plot.getDomainAxis().setTickLabelFont(new Font("SansSerif", Font.BOLD, 10));
		
		final BarRenderer renderer = ((BarRenderer) plot.getRenderer());
		renderer.setBaseItemLabelFont(new Font("SansSerif", Font.PLAIN, 8));
		renderer.setBaseItemLabelsVisible(true);
		// {2} is the item's value, formatted with FormatUtils.MillionFormat.
		renderer.setBaseItemLabelGenerator(new  StandardCategoryItemLabelGenerator("{2}", FormatUtils.MillionFormat));
		return new ChartPanel(chart);
	}
	
	/**
	 * Casts the renderer to BarRenderer3D, so it suits only 3D bar charts; another renderer type
	 * throws ClassCastException.
	 */
	private void setWhiteWall(final JFreeChart chart) {
		final CategoryPlot plot = (CategoryPlot) chart.getPlot();
		final BarRenderer3D renderer3d = (BarRenderer3D) plot.getRenderer();
		renderer3d.setWallPaint(Color.white);
	}
	
}
