/*
 * Builds the inventory cost options form, reloads the warehouse list from the catalog on each
 * reloadData, and sends the chosen warehouse, grouping, sort order, stock filter and optional
 * cutoff date to JasperReportService as the CostoActual report. CostReportAction calls
 * generateReport and enables the button only while the session is active, which is also when the
 * warehouse combo has entries. The two cost-mode radios decide whether a cutoff date is sent. The
 * panel itself is passed as the report's hyperlink listener.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.dto.empresa.inventarios.AlmacenProductoDto;
import com.belnovio.cofac.facade.reports.InventoryReportData;
import com.belnovio.cofac.jobs.JasperReportService;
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

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;
import net.sf.jasperreports.engine.JRPrintHyperlink;
import net.sf.jasperreports.view.JRHyperlinkListener;

import org.jdesktop.swingx.JXDatePicker;

/**
 * Generates the inventory cost report, current or up to a date.
 */
public class InventoryCostReport extends AbstractFormPanel implements JRHyperlinkListener {

    JComboBox warehouseCombo;
    JComboBox groupingCombo;
    JCheckBox sortByCodeCheck;
    JCheckBox onlyWithStockCheck;

    ButtonGroup costModeGroup;
    JRadioButton currentCostRadio;
    JRadioButton costAtDateRadio;

    JXDatePicker cutoffDatePicker;

    @Override
    public String getTitle() {
        return "Reportes " + '\u00bb' + " Costo Actual";
    }

    @Override
    public String getDescription() {
        return "Genera una impresión del costo actual de inventario por diferentes criterios de agrupación";
    }

    @Override
    protected JComponent createFormContent() {

        warehouseCombo = GuiUtils.createAutocompletionComboBox();
        groupingCombo = GuiUtils.createAutocompletionComboBox();
        sortByCodeCheck = GuiUtils.createCheckBox("Ordenar por código en lugar de descripción");
        onlyWithStockCheck = GuiUtils.createCheckBox("Mostrar resultados solo con existencia");

        costModeGroup = new ButtonGroup();
        currentCostRadio = GuiUtils.createRadioButton("Costo Actual");
        costAtDateRadio = GuiUtils.createRadioButton("Costo Hasta una Fecha");

        cutoffDatePicker = GuiUtils.createDatePicker();

        costModeGroup.add(currentCostRadio);
        costModeGroup.add(costAtDateRadio);

        // Item ids 0 to 4 are what generateReport sends as agrupador. The product-detail entry, id
        // 1, is preselected.
        groupingCombo.addItem(new NamedObject(0, "Sin Detalle (solo el costo)"));
        groupingCombo.addItem(new NamedObject(1, "Detalle por Producto"));
        groupingCombo.addItem(new NamedObject(2, "Detalle por Categoria"));
        groupingCombo.addItem(new NamedObject(3, "Detalle por Sección"));
        groupingCombo.addItem(new NamedObject(4, "Detalle por Familia"));
        groupingCombo.setSelectedIndex(1);

        // Sort-by-code starts checked, and it stays enabled only for the product grouping.
        sortByCodeCheck.setSelected(true);

        JPanel panel = new JPanel(new MigLayout("insets 10", "[][200!][fill,grow]"));

        panel.add(DefaultComponentFactory.getInstance().createSeparator("Indique las opciones para la generaci\u00f3n del reporte"),
                "span, growx, wrap");

        panel.add(GuiUtils.createSimpleLabel("Almacén"), "r");
        panel.add(warehouseCombo, "growx, wrap");

        panel.add(GuiUtils.createSimpleLabel("Agrupar Detalle Por"), "r");
        panel.add(groupingCombo, "growx, wrap");

        panel.add(sortByCodeCheck, "skip 1, growx, wrap");
        panel.add(onlyWithStockCheck, "skip 1, growx, wrap");

        panel.add(currentCostRadio, "al r, wrap");

        panel.add(costAtDateRadio, "al r");
        panel.add(cutoffDatePicker, "w 100!, wrap 15");

        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CostReportAction(this))), "skip 1, al r");

        groupingCombo.addActionListener(event -> updateSortByCodeEnabled());

        // Applies the sort rule to the default grouping once, because the listener only reacts to
        // later changes.
        updateSortByCodeEnabled();

        GraficaCfdiListener refreshListener = new GraficaCfdiListener(this);
        currentCostRadio.addActionListener(refreshListener);
        costAtDateRadio.addActionListener(refreshListener);

        // Current cost is the default mode, so the date picker starts out disabled.
        currentCostRadio.setSelected(true);
        updateDatePickerEnabled();

        return panel;
    }

    /**
     * Sort-by-code is enabled only for the grouping at index 1, which is product detail. For any
     * other grouping the checkbox keeps its last value, and generateReport still sends it.
     */
    private void updateSortByCodeEnabled() {
        sortByCodeCheck.setEnabled(groupingCombo.getSelectedIndex() == 1);
    }

    /**
     * Enables the date picker only when the session is active and current-cost mode is not
     * selected. This is the single rule for the picker and is used both at startup and on reload.
     */
    final void updateDatePickerEnabled() {
        cutoffDatePicker.setEnabled(getSession().isActive() && !currentCostRadio.isSelected());
    }

    @Override
    protected void reloadData() {

        // Controls follow the session. The date picker goes through updateDatePickerEnabled so
        // that the cost mode is respected as well.
        warehouseCombo.setEnabled(getSession().isActive());
        groupingCombo.setEnabled(getSession().isActive());
        currentCostRadio.setEnabled(getSession().isActive());
        costAtDateRadio.setEnabled(getSession().isActive());
        updateDatePickerEnabled();

        // The combo is cleared on every reload, so after a session ends it stays empty until the
        // next active reload.
        warehouseCombo.removeAllItems();

        if (getSession().isActive()) {
            List<AlmacenProductoDto> list = getCatalogoDao().findAlmacenesProducto(null, CollectionUtils.toList(Order.asc("e.clave")), -1, -1);
            // Id 0 is added first as the all-warehouses entry and is preselected. The real
            // warehouses follow, ordered by clave and shown as clave and description.
            warehouseCombo.addItem(new NamedObject(0, "Todos los almacenes"));
            for (AlmacenProductoDto item : list) {
                warehouseCombo.addItem(new NamedObject(item.getId(), item.getClave() + " - " + item.getDescripcion()));
            }
            warehouseCombo.setSelectedIndex(0);
        }
    }

    void generateReport(ActionEvent event) {

        NamedObject almacen = (NamedObject) warehouseCombo.getSelectedItem();
        NamedObject grupo = (NamedObject) groupingCombo.getSelectedItem();

        Date hasta = null;

        // The cutoff date is read only in to-a-date mode, where a missing date aborts with a
        // RuntimeException. In current-cost mode hasta stays null and is sent as null.
        if (costAtDateRadio.isSelected()) {

            hasta = cutoffDatePicker.getDate();

            if (hasta == null) {
                throw new RuntimeException("La fecha hasta es requerida");
            }
        }

        Map<String, Object> params = new HashMap<>();
        params.put("linkListener", this);
        params.put("reporte", "CostoActual");
        // Sends the ids of the selected entries, so the all-warehouses choice goes out as 0.
        params.put("almacenId", almacen.getId());
        params.put("agrupador", grupo.getId());
        params.put("hasta", hasta);
        params.put("soloConExistencia", onlyWithStockCheck.isSelected());
        params.put("ordenarPorCodigo", sortByCodeCheck.isSelected());

        getBean(JasperReportService.class).showAwt(InventoryReportData.class, params);
    }

    @Override
    public void gotoHyperlink(JRPrintHyperlink jrPrintHyperlink) {

    }
}
