/*
 * Paged, filterable table of sold product lines. Each change to the day or period controls ends in
 * reset(), which reloads through countPojos and loadPojos. Both use getFilters, which adds a date
 * filter to the superclass filters. A day range is used when the day radio is selected; otherwise
 * a year/month filter is built from the two combos. The table's selection drives two helpers.
 * TotalsSelectionListener updates the header totals, and CreateMovementsAction calls
 * createMovements. That method reopens each selected line by id, oldest sale first, and refreshes
 * that row from the query service.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.dto.empresa.ventas.support.ProductoVentaConsultaDto;
import com.belnovio.common.dto.AbstractDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.swing.filter.ComboFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.partidas.table.ColumnBuilder;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LabelWithValueHeaderLabel;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXDatePicker;

/**
 * Paged lookup of sold product lines, filtered either by one day or by a year/month period. With
 * "Mostrar ID's" on, users also get an Id column, a PadreId column and the action that creates exit
 * movements.
 */
public class SoldProductsConsultaPanel extends PojoPagedPanel implements ActionListener, ItemListener,
        PropertyChangeListener {
    /**
     * The two radios share this group, so only one filter mode is active at a time.
     */
    ButtonGroup filterGroup;
    JRadioButton dayRadio;
    JXDatePicker dayDatePicker;
    JRadioButton periodRadio;
    /**
     * Filled with years; an entry at index 0 resets and disables the end combo.
     */
    JComboBox periodStartCombo;
    /**
     * Filled with month periods and read together with the start combo by FormUtils.buildFilter.
     */
    JComboBox periodEndCombo;

    public SoldProductsConsultaPanel() {
        super(false, true);
    }

    @Override
    public String getTitle() {
        return "Punto de Venta » Productos Vendidos (Consulta)";
    }

    @Override
    public String getDescription() {
        return "Muestra todos los registros de productos vendidos para consulta";
    }

    /**
     * Hook that returns null here; newDto() returns whatever it yields.
     */
    protected ProductoVentaConsultaDto newConsultaDto() {
        return null;
    }

    /**
     * Identity hook; the AbstractDto overload below casts and delegates here.
     */
    protected ProductoVentaConsultaDto prepareDto(ProductoVentaConsultaDto searchDto) {
        return searchDto;
    }

    @Override
    protected JPanel createButtonPanel(JPanel searchPanel) {
        filterGroup = new ButtonGroup();
        dayRadio = GuiUtils.createRadioButton("Filtrar por Día");
        dayDatePicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, new Date());
        periodRadio = GuiUtils.createRadioButton("Filtrar por Periodo");
        periodStartCombo = GuiUtils.createComboBox();
        periodEndCombo = GuiUtils.createComboBox();
        // The combos are filled before their item listeners are attached, so filling them does not
        // trigger a reload.
        FormUtils.fillYears(periodStartCombo, true);
        FormUtils.fillMonthPeriods(periodEndCombo, true);

        // Column constraints: a default-width first column, then a 60px fixed column and a 150px
        // fixed column with 5px and 2px gaps. The radios sit on the first row and the three inputs
        // on the second.
        JPanel buttonPanel = new JPanel(new MigLayout("insets 0", "[]5[60!]2[150!]"));
        buttonPanel.add(dayRadio);
        buttonPanel.add(periodRadio, "span 2, wrap");
        buttonPanel.add(dayDatePicker, "growx");
        buttonPanel.add(periodStartCombo, "growx");
        buttonPanel.add(periodEndCombo, "growx");
        JPanel sousPanel = new JPanel(new MigLayout("insets 0"));
        sousPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(this))));
        sousPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        sousPanel.add(buttonPanel);
        // The Crear Salidas button exists only in the "Mostrar ID's" mode.
        if (isShowIds()) {
            sousPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
            sousPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CreateMovementsAction(this))), "growx");
        }
        // "push, r" pushes the navigator filter toggle to the right edge of the row.
        sousPanel.add(GuiUtils.reporteForm(new JToggleButton(new NavigatorFilterAction(this, (JSplitPane) getContentComponent(), getTablePanel(), getSearchPanel()))), "push" +
                ", r");
        filterGroup.add(dayRadio);
        filterGroup.add(periodRadio);
        // Period mode is the default; updateFilterControls then disables the date picker to match.
        periodRadio.setSelected(true);
        updateFilterControls();
        // All listeners are registered only after the initial selection and enablement, so setup
        // itself fires no reload.
        dayDatePicker.addPropertyChangeListener("date", this);
        dayRadio.addActionListener(this);
        periodRadio.addActionListener(this);
        periodStartCombo.addItemListener(this);
        periodEndCombo.addItemListener(this);
        return sousPanel;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        onFilterChanged();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        updateFilterControls();
        onFilterChanged();
    }

    private void updateFilterControls() {
        // Exactly one mode's inputs are enabled at a time: the picker in day mode, both combos in
        // period mode.
        if (dayRadio.isSelected()) {
            dayDatePicker.setEnabled(true);
            periodStartCombo.setEnabled(false);
            periodEndCombo.setEnabled(false);
        } else {
            dayDatePicker.setEnabled(false);
            periodStartCombo.setEnabled(true);
            periodEndCombo.setEnabled(true);
        }
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // A combo change fires both a DESELECTED and a SELECTED event; acting only on SELECTED
        // gives one reload per change.
        if (e.getStateChange() == ItemEvent.SELECTED) {
            if (e.getSource() == periodStartCombo) {
                // The first entry of the start combo resets and locks the end combo
                if (periodStartCombo.getSelectedIndex() == 0) {
                    // The listener is removed while the end combo is reset, so that reset does not
                    // trigger a second reload before the one below.
                    periodEndCombo.removeItemListener(this);
                    periodEndCombo.setSelectedIndex(0);
                    periodEndCombo.setEnabled(false);
                    periodEndCombo.addItemListener(this);
                } else if (!periodEndCombo.isEnabled()) {
                    periodEndCombo.setEnabled(true);
                }
            }
            onFilterChanged();
        }
    }

    /**
     * Failures from the reload are printed and shown in an error dialog instead of escaping to the
     * event-dispatch thread.
     */
    private void onFilterChanged() {
        try {
            // reset() reloads the data, which calls getFilters, countPojos and loadPojos.
            reset();
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(getWindow(), CatalogConstants.errorMessage(e), "Error",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    protected PojoTable createTable() {
        List<PojoColumn> columns = new ArrayList<>();
        if (isShowIds()) {
            // The optional Id column shifts every later column index by one, which the sort
            // indices below account for.
            columns.add(new ColumnBuilder("id", "Id").setExportFields("e.id"));
        }
        columns.add(new ColumnBuilder("ventaFolio", "Venta", "Número de ticket de la venta").setExportFields(
                "v.folio"));
        columns.add(new ColumnBuilder("ventaFecha", "Fecha", "Fecha de la venta",
                CellRendererFactory.of(FormatUtils.FullDateTimeFormat)).setExportFields("v.fecha"));
        columns.add(new ColumnBuilder("ventaRemision", "Remisión", "Indica si la venta es de remisión").setExportFields("v.remision"));
        columns.add(new ColumnBuilder("ventaStatus", "Status", "Status de la venta").setExportFields("status"));
        columns.add(new ColumnBuilder("productoCodigo", "Código", "Código de identificación o código de barras").setExportFields("p.codigo"));
        columns.add(new ColumnBuilder("productoCodigoInterno", "Interno", "Código interno de identificación").setExportFields("p.codigointerno"));
        columns.add(new ColumnBuilder("productoUnidad", "Unidad", "Unidad de medida").setExportFields("p.unidad"));
        columns.add(new ColumnBuilder("descripcion", "Descripción").setExportFields("p.descripcion"));
        columns.add(new ColumnBuilder("entidadDescripcion", "Atributos").setExportFields("ent.descripcion"));
        // These numeric columns are DefaultPojoColumns with no export field set here, unlike the
        // ColumnBuilder columns.
        columns.add(new DefaultPojoColumn("cantidad", "Cantidad", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columns.add(new DefaultPojoColumn("precio", "Precio", "Precio unitario",
                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columns.add(new DefaultPojoColumn("importe", "Importe",
                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columns.add(new DefaultPojoColumn("descuento", "Descuento",
                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columns.add(new DefaultPojoColumn("impuestos", "Impuestos", "Suma de todos los impuestos trasladados en el producto",
                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columns.add(new DefaultPojoColumn("total", "Total", "Total cobrado en el producto",
                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columns.add(new ColumnBuilder("movimientoCantidad", "Mov. Inventario", "Cantidad movida en inventario",
                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)).setExportFields(
                "pm.cantidad"));
        columns.add(new ColumnBuilder("virtualCantidad", "Mov. Pendiente", "Cantidad vendida pendiente de ser entregada",
                CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)).setExportFields(
                "vm.cantidad"));
        if (isShowIds()) {
            // PadreId is appended last, so it never shifts the sort indices.
            columns.add(new ColumnBuilder("padreId", "PadreId").setExportFields("e.padre_id"));
        }
        PojoTable table = new PojoTable(ProductoVentaConsultaDto.class, columns.stream().toArray(PojoColumn[]::new),
                false, true);
        // Sort indices depend on the optional Id column. With "Mostrar ID's" on Fecha is column 2 and
        // Venta column 1; without it they are 1 and 0. Either way rows sort by sale date
        // descending, then by ticket number ascending.
        table.getPojoModel().addSort(isShowIds() ? 2 : 1, PojoTableModel.SORT_DIR.DESC);
        table.getPojoModel().addSort(isShowIds() ? 1 : 0, PojoTableModel.SORT_DIR.ASC);
        Color pendingColor = new Color(0xFFFF99);
        Color cancelledColor = new Color(0xFF9999);
        Color evenRowColor = new Color(0xCCFFCC);
        Color oddRowcolor = new Color(0x66FF66);
        table.setCellColorer(new SoldProductCellColorer(this, pendingColor, cancelledColor, evenRowColor,
                oddRowcolor));
        // The header label starts at zeros and is rewritten by TotalsSelectionListener on each
        // settled selection.
        LabelWithValueHeaderLabel totalsLabel = new LabelWithValueHeaderLabel("Totales:",
                "Importe=0, Descuento=0, Impuestos=0, Total=0");
        table.addHeaderLabel(totalsLabel);
        table.getSelectionModel().addListSelectionListener(new TotalsSelectionListener(this, totalsLabel));
        return table;
    }

    @Override
    protected List<FilterPropertyWrapper> createFilters() {
        List<FilterPropertyWrapper> filters = new ArrayList<>();
        filters.add(new FilterPropertyWrapper("Venta", new TextFilterProperty("v.folio", this)));
        filters.add(new FilterPropertyWrapper("Código", new TextFilterProperty("p.codigo", this)));
        filters.add(new FilterPropertyWrapper("Descripción", new TextFilterProperty("p.descripcion", this)));
        // The Status filter starts at "Vigente"; Pendiente and Cancelada rows, which the colorer
        // highlights, appear once the user picks those values.
        ComboFilterProperty cfp = new ComboFilterProperty("v.status", this, new Object[]{"Vigente", "Pendiente",
                "Cancelada"});
        cfp.setValue("Vigente");
        filters.add(new FilterPropertyWrapper("Status", cfp));
        return filters;
    }

    @Override
    public List<Filter> getFilters() {
        // A null list from the superclass is replaced, so the date filter can always be added.
        List<Filter> filters = super.getFilters();
        if (filters == null) {
            filters = new ArrayList<>();
        }
        if (dayRadio.isSelected()) {
            Date date = dayDatePicker.getDate();
            if (date == null) {
                // Fall back to today without triggering another reload
                date = new Date();
                // The listener is detached while setting today's date; otherwise the "date" change
                // would call onFilterChanged, which reloads and calls this method again.
                dayDatePicker.removePropertyChangeListener("date", this);
                dayDatePicker.setDate(date);
                dayDatePicker.addPropertyChangeListener("date", this);
            }
            // The range runs from DateUtils.trimDate to DateUtils.dateEndDay of the same date, so
            // a date picked at any hour selects that whole day.
            filters.add(FilterFactory.bw("v.fecha", DateUtils.trimDate(date), DateUtils.dateEndDay(date)));
        } else {
            // In period mode a filter is added only when buildFilter returns one; otherwise the
            // query has no date restriction.
            CfdiReportUtils.addIfNotNull(filters, FormUtils.buildFilter(periodStartCombo, periodEndCombo, "v.fecha"));
        }
        return filters;
    }

    @Override
    protected int countPojos(List filters) {
        // Counts with the same filter list that loadPojos receives, so the page count matches the
        // loaded rows.
        return getQueryService().countProductosVentaConsulta(filters);
    }

    @Override
    protected List loadPojos(List filters, List orders, int end, int page) {
        return getQueryService().findProductosVentaConsulta(filters, orders, page, end);
    }

    final void createMovements() {
        // Any answer other than OK, including closing the dialog, aborts without touching the
        // data.
        if (JOptionPane.showConfirmDialog(getWindow(), "¿Desea continuar con la creación de movimientos?",
                "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        List<ProductoVentaConsultaDto> dtos = getSelectedDtos();
        // Lines are processed oldest sale first: selected rows dated the 3rd and the 1st run the
        // 1st first. Every selected line must have a non-null ventaFecha for this comparison.
        List<ProductoVentaConsultaDto> dtos2 = dtos.stream().sorted((o1, o2) -> o1.getVentaFecha().compareTo(o2.getVentaFecha())).collect(Collectors.toList());
        for (ProductoVentaConsultaDto dto : dtos2) {
            // Each line is processed and refreshed before the next, so a failure part way through
            // leaves earlier rows already updated.
            getRecordService().reopenOrdenServicio(dto.getId());
            List<ProductoVentaConsultaDto> report =
                    getQueryService().findProductosVentaConsulta(FilterBuilders.byId(dto.getId()), null, -1, -1);
            ProductoVentaConsultaDto report1 = report.get(0);
            // Replaces the row in the model, so the Mov. Inventario and Mov. Pendiente columns
            // show the new state.
            getTable().getPojoModel().updatePojo(report1);
        }
    }

    @Override
    protected AbstractDto prepareDto(AbstractDto dto) {
        // Any dto passed here must be a ProductoVentaConsultaDto, or the cast throws
        // ClassCastException.
        return prepareDto((ProductoVentaConsultaDto) dto);
    }

    /**
     * newConsultaDto() returns null, so this yields null.
     */
    @Override
    protected AbstractDto newDto() {
        return newConsultaDto();
    }
}
