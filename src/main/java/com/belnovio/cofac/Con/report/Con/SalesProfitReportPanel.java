/*
 * Builds the sales-profit report form with a store, a detail grouping, a year and a month.
 * reloadData enables the controls by edit permission and, when editing is allowed, refills the
 * store list from the data service. generateReport passes the choices to JasperReportService with
 * InventoryReportData. Only for the per-product grouping does the panel register itself as
 * hyperlink listener, and gotoHyperlink then opens a per-product detail report for the store and
 * period read from the combos at click time.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.dto.empresa.inventarios.AlmacenProductoDto;
import com.belnovio.cofac.facade.reports.InventoryReportData;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.event.ActionEvent;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;
import net.sf.jasperreports.engine.JRPrintHyperlink;
import net.sf.jasperreports.engine.JRPrintHyperlinkParameter;
import net.sf.jasperreports.view.JRHyperlinkListener;

/**
 * An {@link AbstractFormPanel form} to show a profit sales report.
 */
public class SalesProfitReportPanel extends AbstractFormPanel implements JRHyperlinkListener {

	JComboBox storeCombo;
	JComboBox groupByCombo;
	JComboBox yearCombo;
	JComboBox monthCombo;

	@Override
	public String getTitle() {
		return "Reportes » Utilidades por Ventas";
	}

	@Override
	public String getDescription() {
		return "Genera una impresión de las utilidades obtenidas por ventas";
	}

	@Override
	protected JComponent createFormContent() {
		this.storeCombo = GuiUtils.createAutocompletionComboBox();
		this.groupByCombo = GuiUtils.createAutocompletionComboBox();
		this.yearCombo = GuiUtils.createAutocompletionComboBox();
		this.monthCombo = GuiUtils.createAutocompletionComboBox();

		// Fill the date combos
		FormUtils.fillYears(this.yearCombo, false);
		FormUtils.fillMonthPeriods(this.monthCombo, true);
		this.monthCombo.setSelectedIndex(PayrollReport.currentMonth + 1);

		this.groupByCombo.addItem(new NamedObject(0, "Sin Detalle (solo la utilidad)"));
		this.groupByCombo.addItem(new NamedObject(1, "Detalle por Producto"));
		this.groupByCombo.addItem(new NamedObject(2, "Detalle por Categoria"));
		this.groupByCombo.addItem(new NamedObject(3, "Detalle por Sección"));
		this.groupByCombo.addItem(new NamedObject(4, "Detalle por Familia"));
		// Per-product detail (id 1) is the default, and it is the only grouping whose report gets
		// this panel as its link listener.
		this.groupByCombo.setSelectedIndex(1);

		// Build the form
		JPanel panel = new JPanel(new MigLayout("insets 10", "[][200!][fill,grow]"));
		panel.add(DefaultComponentFactory.getInstance().createSeparator("Indique las opciones para la generación del reporte"), "span, growx, wrap");
		panel.add(GuiUtils.createSimpleLabel("Almacén"), "r");
		panel.add(this.storeCombo, "growx, wrap");
		panel.add(GuiUtils.createSimpleLabel("Agrupar Detalle Por"), "r");
		panel.add(this.groupByCombo, "growx, wrap");
		panel.add(GuiUtils.createSimpleLabel("Periodo"), "r");
		panel.add(this.yearCombo, "w 100!, wrap");
		panel.add(this.monthCombo, "skip 1, growx, wrap 15");
		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new GenerateAction(this))), "skip 1, al r");

		return panel;
	}

	@Override
	protected void reloadData() {
		this.storeCombo.setEnabled(getPermissions().isEditable());
		this.groupByCombo.setEnabled(getPermissions().isEditable());
		this.yearCombo.setEnabled(getPermissions().isEditable());
		this.monthCombo.setEnabled(getPermissions().isEditable());
		// The store list is rebuilt on each reload: id 0 stands for all stores, followed by each
		// store sorted by code and labelled code - description. Without edit permission the list
		// stays empty.
		this.storeCombo.removeAllItems();
		if (getPermissions().isEditable()) {
			Order order = Order.asc("e.clave");
			List<AlmacenProductoDto> stores = getDataService().findAlmacenesProducto(null, CollectionUtils.toList(order), -1, -1);
			this.storeCombo.addItem(new NamedObject(0, "Todos los almacenes"));
			for (AlmacenProductoDto detail : stores) {
				this.storeCombo.addItem(new NamedObject(detail.getId(), detail.getClave() + " - " + detail.getDescripcion()));
			}
			this.storeCombo.setSelectedIndex(0);
		}
	}

	void generateReport(ActionEvent actionEvent) {
		NamedObject selectedStore = (NamedObject) this.storeCombo.getSelectedItem();
		NamedObject groupBy = (NamedObject) this.groupByCombo.getSelectedItem();
		// selectedDates returns the start date at index 0 and the end date at index 1; they go to
		// the report as desde and hasta.
		Date[] dates = FormUtils.selectedDates(this.yearCombo, this.monthCombo);

		Map params = new HashMap();
		// Other groupings pass no listener, so clicks in their reports never reach gotoHyperlink.
		if (groupBy.getId() == 1){
			params.put("linkListener", this);
		}
		params.put("reporte", "Utilidades");
		params.put("almacenId", selectedStore.getId());
		params.put("agrupador", groupBy.getId());
		params.put("desde", dates[0]);
		params.put("hasta", dates[1]);
		getBean(JasperReportService.class).showAwt(InventoryReportData.class, params);
	}

	@Override
	public void gotoHyperlink(JRPrintHyperlink jrPrintHyperlink) {
		// The first link parameter is taken as the product id; the detail report gets it together
		// with the current store id and dates.
		Object value = jrPrintHyperlink.getHyperlinkParameters().getParameters().get(0).getValue();
		Integer productoId = (Integer) value;
		// Store and period are read from the combos at click time, not as they were when the
		// summary was generated, so changing them in between changes the detail.
		NamedObject selectedStore = (NamedObject) this.storeCombo.getSelectedItem();
		Date[] dates = FormUtils.selectedDates(this.yearCombo, this.monthCombo);

		Map params = new HashMap();
		params.put("reporte", "UtilidadesDetalle");
		params.put("almacenId", selectedStore.getId());
		params.put("productoId", productoId);
		params.put("desde", dates[0]);
		params.put("hasta", dates[1]);
		getBean(JasperReportService.class).showAwt(InventoryReportData.class, params);
	}
}
