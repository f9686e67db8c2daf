/*
 * Swing panel that pages through the line items of issued CFDIs and builds a table column for each
 * tax name on record. reloadData fills consulta while the session is active, and createTable reads
 * from it the saved column visibility and the list of tax names. Each load sends the side panel
 * filters plus the year and period filter from getFilters to both countPojos and loadPojos.
 * loadPojos turns each row's impuestos JSON into impuestosMap, which the tax columns read.
 * columnsChanged saves visibility under the same keys that createTable looks up, so a column
 * hidden by the user stays hidden on the next build.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiPartidaDto;
import com.belnovio.cofac.dto.xdata.ConsultaPartidasEmitidasComprobanteXdata;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.partidas.table.ColumnBuilder;
import com.belnovio.cofac.partidas.table.PojoMapColumn;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.ComboFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.event.ColumnsChangedListener;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.awt.Color;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

/**
 * Paged query of line items from issued CFDIs, narrowed by the year and period combos plus the
 * filter side panel. Column visibility changes are saved under CACHE_KEY.
 */
public class PartidasEmitidasPanel extends PojoPagedPanel<PartidaIngresoDto> implements ColumnsChangedListener {

    /**
     * Holds the saved column visibility map and the tax names for the current session. It is null
     * while no session is active and is rebuilt on every reloadData.
     */
    ConsultaPartidasEmitidasComprobanteXdata consulta;
    /**
     * Created in createButtonPanel and dereferenced in reloadData and getFilters, so the button
     * panel must exist before either of them runs.
     */
    private JComboBox anioCombo;
    private JComboBox periodoCombo;

    /**
     * Key under which columnsChanged saves the column visibility map.
     */
    static final String CACHE_KEY = "EmitidosPartidas";

    public PartidasEmitidasPanel() {
        super(true, true);
    }

    @Override
    public String getTitle() {
        return "Comprobantes » Partidas Emitidas (Consulta)";
    }

    @Override
    public String getDescription() {
        return "Muestra todas las partidas de CFDIs emitidos para consulta";
    }

    @Override
    protected JPanel createButtonPanel(JPanel top) {
        anioCombo = GuiUtils.createAutocompletionComboBox();
        periodoCombo = GuiUtils.createAutocompletionComboBox();
        // The combos are filled before the item listeners are attached at the end of this method,
        // so filling them does not trigger a reset.
        FormUtils.fillYears(anioCombo, true);
        FormUtils.fillMonthPeriods(periodoCombo, true);
        JPanel panel = new JPanel(new MigLayout("insets 0"));
        JPanel periodoPanel = new JPanel(new MigLayout("insets 0"));
        periodoPanel.add(GuiUtils.createBoldLabel("Año"));
        periodoPanel.add(GuiUtils.createBoldLabel("Periodo"), "wrap");
        periodoPanel.add(anioCombo, "growx");
        periodoPanel.add(periodoCombo, "growx");
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(this))));
        panel.add(new JSeparator(JSeparator.VERTICAL), "growy");
        panel.add(periodoPanel);
        // The content component is cast to JSplitPane, so the panel layout must provide a split
        // pane there or a ClassCastException follows. "push, align r" keeps this toggle at the
        // right edge.
        panel.add(GuiUtils.reporteForm(new JToggleButton(new NavigatorFilterAction(this, (JSplitPane) getContentComponent(), getTablePanel(), getSearchPanel()))), "push, align r");
        // Any year or period change calls reset(), so the next load picks up the new period filter
        // from getFilters.
        anioCombo.addItemListener(event -> reset());
        periodoCombo.addItemListener(event -> reset());
        return panel;
    }

    @Override
    protected PojoTable createTable() {
        // Needs consulta to be loaded, because reloadData leaves it null when the session is not
        // active.
        Map<String, Boolean> columnasMap = consulta.getColumnasMap();
        // List order sets the table's column order, and it also drives the visible-index count
        // used for the default sorts below.
        List<PojoColumn> columnas = new ArrayList<>();
        // The export fields give the query expression each column exports from. Columns built with
        // DefaultPojoColumn set none.
        columnas.add(new ColumnBuilder(isColumnEnabled(columnasMap, "status"), "status", "Status", "Status del CFDI").setExportFields("ing.status"));
        columnas.add(new ColumnBuilder(isColumnEnabled(columnasMap, "personaNombre"), "personaNombre", "Cliente", "Nombre del Cliente").setExportFields("p.nombre"));
        columnas.add(new ColumnBuilder(isColumnEnabled(columnasMap, "personaRfc"), "personaRfc", "RFC", "RFC del Cliente").setExportFields("p.rfc"));
        columnas.add(new ColumnBuilder(isColumnEnabled(columnasMap, "fechaExpedicion"), "fechaExpedicion", "Expedición", "Fecha de Expedición", CellRendererFactory.of(FormatUtils.FullDateTimeSecsFormat)).setExportFields("ing.fechaexpedicion"));
        columnas.add(new ColumnBuilder(isColumnEnabled(columnasMap, "tipoComprobante"), "tipoComprobante", "Tipo", "Tipo de comprobante").setExportFields("ing.tipocomprobante"));
        columnas.add(new ColumnBuilder(isColumnEnabled(columnasMap, "formaPago"), "formaPago", "Forma", "Forma de pago").setExportFields("ing.formapago"));
        columnas.add(new ColumnBuilder(isColumnEnabled(columnasMap, "metodoPago"), "metodoPago", "Método", "Método de pago").setExportFields("ing.metodopago"));
        columnas.add(new ColumnBuilder(isColumnEnabled(columnasMap, "serie"), "serie", "Serie", "Serie del comprobante").setExportFields("ing.serie"));
        columnas.add(new ColumnBuilder(isColumnEnabled(columnasMap, "folio"), "folio", "Folio", "Folio del comprobante").setExportFields("ing.folio"));
        columnas.add(new ColumnBuilder(isColumnEnabled(columnasMap, "uuid"), "uuid", "UUID", "Folio Fiscal del UUID").setExportFields("ing.uuid"));
        columnas.add(new DefaultPojoColumn(isColumnEnabled(columnasMap, "codigoSat"), "codigoSat", "Código SAT", "Clave del catálogo del SAT para productos y servicios"));
        columnas.add(new DefaultPojoColumn(isColumnEnabled(columnasMap, "unidadSat"), "unidadSat", "Unidad SAT", "Clave del catálogo del SAT para unidades de medida"));
        columnas.add(new DefaultPojoColumn(isColumnEnabled(columnasMap, "codigo"), "codigo", "Código", "No. de identificación interno para el producto o servicio"));
        columnas.add(new DefaultPojoColumn(isColumnEnabled(columnasMap, "unidad"), "unidad", "Unidad", "Unidad de medida de uso interno"));
        columnas.add(new DefaultPojoColumn(isColumnEnabled(columnasMap, "descripcion"), "descripcion", "Descripción", "Descripción"));
        columnas.add(new DefaultPojoColumn(isColumnEnabled(columnasMap, "cantidad"), "cantidad", "Cantidad", "Cantidad", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columnas.add(new DefaultPojoColumn(isColumnEnabled(columnasMap, "costoUnitario"), "costoUnitario", "Precio", "Precio Unitario", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columnas.add(new DefaultPojoColumn(isColumnEnabled(columnasMap, "descuento"), "descuento", "Descuento", "Descuento", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columnas.add(new DefaultPojoColumn(isColumnEnabled(columnasMap, "importe"), "importe", "Importe", "Importe total", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columnas.add(new DefaultPojoColumn(isColumnEnabled(columnasMap, "descuento"), "descuento", "Descuento", "Descuento", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        //Impuestos
        for (String impuesto : consulta.getHistorialImpuestos()) {
            // Adds one column per tax name, reading that key from impuestosMap. Its visibility key
            // joins the property and the tax name, so for "IVA" it is "impuestosMapIVA", the same
            // key columnsChanged writes. On export, the value comes from the "v" entry under that
            // tax in e.impuestos, cast to decimal.
            columnas.add(new PojoMapColumn(isColumnEnabled(columnasMap, "impuestosMap" + impuesto), "impuestosMap", BigDecimal.class, impuesto, impuesto, CellRendererFactory.of(FormatUtils.MillionFormat), impuesto).setExportFields(String.format("#(e.impuestos->'%s'->>'v')::decimal", impuesto)));
        }

        columnas.add(new DefaultPojoColumn(isColumnEnabled(columnasMap, "objetoImpuesto"), "objetoImpuesto", "Obj. Imp.", "Objeto impuesto"));
        columnas.add(new DefaultPojoColumn(isColumnEnabled(columnasMap, "terceroNombre"), "terceroNombre", "Tercero", "Nombre del tercero"));
        PojoTable table = new PojoTable(PartidaIngresoDto.class, columnas.toArray(new PojoColumn[columnas.size()]), true, true);
        // Registers this panel so each change to column visibility reaches columnsChanged and is
        // saved.
        table.addColumnsChangedListener(this);
        // Index among the enabled (visible) columns
        int col = -1;
        // Both indexes stay -1 when their column is hidden. With status, personaNombre, personaRfc
        // and fechaExpedicion all visible, fecha is 3. If status is hidden, fecha drops to 2,
        // because hidden columns are skipped in the count.
        int fecha = -1;
        int desc = -1;
        for (int i = 0; i < columnas.size(); i++) {
            PojoColumn item = columnas.get(i);
            if (item.isEnabled()) {
                col++;
                if ("fechaExpedicion".equals(item.getProperty())) {
                    fecha = col;
                } else if ("descripcion".equals(item.getProperty())) {
                    desc = col;
                }
            }
        }
        // Each sort is added only if its column is visible. They are added in this order: newest
        // expedition date first, then description A–Z.
        if (fecha >= 0) {
            table.getPojoModel().addSort(fecha, PojoTableModel.SORT_DIR.DESC);
        }
        if (desc >= 0) {
            table.getPojoModel().addSort(desc, PojoTableModel.SORT_DIR.ASC);
        }
        Color pColor = new Color(0xFFFF99);
        Color iColor = new Color(0x9999FF);
        Color cColor = new Color(0xFF9999);
        Color eColor = new Color(0x99D6FF);
        Color evenColor = new Color(0xCCFFCC);
        Color oddColor = new Color(0x66FF66);
        // Six colors are passed to the colorer as RGB hex values, together with this panel and the
        // table.
        table.setCellColorer(new PartidaIngresoColorer(this, table, pColor, cColor, iColor, eColor, evenColor, oddColor));
        return table;
    }

    @Override
    protected void reloadData() {
        // The combos are usable only with an active session. consulta is cleared first so a
        // previous session's column and tax data is never reused.
        anioCombo.setEnabled(getSession().isActive());
        periodoCombo.setEnabled(getSession().isActive());
        consulta = null;
        if (getSession().isActive()) {
            // The factory is only asked for the consulta data while the session is active.
            // Otherwise consulta stays null.
            consulta = getXdataFactory().buildConsultaPartidas();
        }
        // Runs after consulta is set, so anything the base reload builds from consulta sees the
        // current session's data.
        super.reloadData();
    }


    @Override
    protected List<FilterPropertyWrapper> createFilters() {
        List<FilterPropertyWrapper> filters = new ArrayList<>();
        // The status filter on ing.status offers only these four values.
        filters.add(new FilterPropertyWrapper("Status", new ComboFilterProperty("ing.status", this, "Pendiente", "Vigente", "En Proceso", "Cancelado")));
        filters.add(new FilterPropertyWrapper("Cliente", new TextFilterProperty("p.nombre", this)));
        filters.add(new FilterPropertyWrapper("RFC", new TextFilterProperty("p.rfc", this)));
        filters.add(new FilterPropertyWrapper("Serie", new TextFilterProperty("ing.serie", this)));
        filters.add(new FilterPropertyWrapper("Folio", new TextFilterProperty("ing.folio", this)));
        filters.add(new FilterPropertyWrapper("UUID", new TextFilterProperty("ing.uuid", this)));
        filters.add(new FilterPropertyWrapper("Tipo de Comprobante", new ComboFilterProperty("ing.tipocomprobante", this, "ingreso", "egreso", "traslado", "nomina", "pago")));
        filters.add(new FilterPropertyWrapper("Forma de Pago", new TextFilterProperty("ing.formapago", this)));
        filters.add(new FilterPropertyWrapper("Método de Pago", new TextFilterProperty("ing.metodopago", this)));
        // The e. fields filter on the line item itself, while ing. and p. filter on the CFDI and
        // the client. These are the same aliases the export fields use.
        filters.add(new FilterPropertyWrapper("Código SAT", new TextFilterProperty("e.codigosat", this)));
        filters.add(new FilterPropertyWrapper("Código", new TextFilterProperty("e.codigo", this)));
        filters.add(new FilterPropertyWrapper("Descripción", new TextFilterProperty("e.descripcion", this)));
        return filters;
    }

    @Override
    protected List<Filter> getFilters() {
        // super may return null, so start an empty list to which the period filter can be
        // appended.
        List<Filter> filters = super.getFilters();
        if (filters == null) {
            filters = new ArrayList<>();
        }
        // Appended only when buildFilter returns a filter for the chosen year and period.
        CfdiReportUtils.addIfNotNull(filters, FormUtils.buildFilter(anioCombo, periodoCombo, "ing.fechaexpedicion"));
        return filters;
    }

    @Override
    protected int countPojos(List<Filter> filters) {
        // The count gets the same filter list that loadPojos receives, so the page count matches
        // the rows that can be loaded.
        return getQueryService().countPartidasIngreso(filters);
    }

    @Override
    protected List<PartidaIngresoDto> loadPojos(List<Filter> filters, List<Order> orders, int offset, int maxRows) {
        // The service takes maxRows before offset, the reverse of this method's parameters.
        List<PartidaIngresoDto> data = getQueryService().findPartidasIngresoPaginadas(filters, orders, maxRows, offset);
        // Each row is handled as a CfdiPartidaDto, the type that holds the impuestos string and
        // the map.
        for (CfdiPartidaDto recibido : data) {
            // impuestos is a JSON string keyed by tax name. Each key's "v" goes into impuestosMap,
            // and a missing "v" becomes zero. {"IVA":{"v":16.00}} gives IVA → 16.00. A key whose
            // value is not an object throws JSONException and fails the whole page. Rows with null
            // impuestos get no map.
            if (recibido.getImpuestos() != null) {
                recibido.setImpuestosMap(new HashMap<>());
                JSONObject impuestos = new JSONObject(recibido.getImpuestos());
                for (String key : impuestos.keySet()) {
                    recibido.getImpuestosMap().put(key, impuestos.getJSONObject(key).optBigDecimal("v", NumericUtils.ZERO));
                }
            }
        }
        return data;
    }

    @Override
    public void columnsChanged(List<PojoColumn> columns) {
        // The map is rebuilt from every column on each change, not only the one that was toggled.
        // Tax columns are keyed by property plus tax name, and all other columns by their property
        // alone, matching the keys createTable reads.
        Map<String, Boolean> columnMap = new HashMap<>();
        for (PojoColumn column : columns) {
            if (column instanceof PojoMapColumn) {
                PojoMapColumn mapColumn = (PojoMapColumn) column;
                columnMap.put(mapColumn.getProperty() + mapColumn.getKey(), mapColumn.isEnabled());
            } else {
                columnMap.put(column.getProperty(), column.isEnabled());
            }
        }
        // Saves the whole visibility map under CACHE_KEY, so the next createTable restores it
        // through consulta.getColumnasMap.
        getRecordService().setConfiguracionMapa(CACHE_KEY, columnMap);
    }
}
