/*
 * Paged, filterable report of the line items of received CFDIs, one PartidaEgresoDto per row. Year
 * and period combos add a date filter on top of the search-panel filters and trigger reset when
 * changed; countPojos and loadPojos both work from that combined filter list. The table's columns,
 * including one per tax key from the catalog, start with the visibility saved under
 * RECEIVED_ITEMS_KEY, and columnsChanged writes it back under the same key. loadPojos turns each
 * item's JSON tax text into the map the tax columns read.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.partidas.table.ColumnBuilder;
import com.belnovio.cofac.partidas.table.PojoMapColumn;
import com.belnovio.cofac.dto.empresa.PartidaEgresoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiPartidaDto;
import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.ResetAction;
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
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

public class ReceivedItemsReport extends PojoPagedPanel<PartidaEgresoDto> implements ColumnsChangedListener {

    public ReceivedItemsReport() {
        super(true, true);
    }

    @Override
    public String getTitle() {
        return "Comprobantes » Partidas Recibidas (Consulta)";
    }

    @Override
    public String getDescription() {
        return "Muestra todas las partidas de CFDIs recibidos para consulta";
    }

    @Override
    protected JPanel createButtonPanel(final JPanel searchPanel) {
	/* 1. Creación */
	yearCombo = GuiUtils.createAutocompletionComboBox();
	periodCombo = GuiUtils.createAutocompletionComboBox();
	FormUtils.fillYears(yearCombo, true);
	FormUtils.fillMonthPeriods(periodCombo, true);
	// Year and period sit in their own grid: the two labels on the first row, the combos under
	// them.
	JPanel buttonPanel = new JPanel(new MigLayout("insets 0"));
	JPanel yearPeriodPanel = new JPanel(new MigLayout("insets 0"));
	yearPeriodPanel.add(GuiUtils.createBoldLabel("Año"));
	yearPeriodPanel.add(GuiUtils.createBoldLabel("Periodo"), "wrap");
	yearPeriodPanel.add(yearCombo, "growx");
	yearPeriodPanel.add(periodCombo, "growx");
	/* 2. Construcción */
	buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(this))));
	buttonPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
	buttonPanel.add(yearPeriodPanel);
	// The navigator toggle gets the split pane, table panel and search panel to work on; "push,
	// align r" keeps it at the right edge.
	buttonPanel.add(GuiUtils.reporteForm(new JToggleButton(new NavigatorFilterAction(this,
		(JSplitPane) getContentComponent(),
		getTablePanel(), getSearchPanel()))),
		"push, align r");
	/* 3. Conexión */
	yearCombo.addItemListener(e -> reset());
	// Listeners are attached only after the combos are filled, so filling does not call reset();
	// later changes of year or period call reset() so the date filter from getFilters is applied.
	// An item listener can fire for both the deselected and the selected item, so one choice may
	// reset twice.
	periodCombo.addItemListener(e -> reset());
	return buttonPanel;
    }

    @Override
    protected PojoTable createTable() {
	// Each name here becomes one tax column in the loop below.
	List<String> taxNames = getCatalogoDao().listClavesEgreso();
	// Visibility keys are property names, or for tax columns impuestosMap followed by the tax
	// name, the same keys columnsChanged saves.
	Map<String, Boolean> columnVisibility = getCatalogoDao().mapaBooleanosPorClave(RECEIVED_ITEMS_KEY);
	List<PojoColumn> columns = new ArrayList<>();
	// Export fields name the query column behind each property; the filter properties in
	// createFilters use matching names.
	columns.add(new ColumnBuilder(isEnabledFor(columnVisibility, "status"), "status",
		"Status", "Status del CFDI")
		.setExportFields("egr.status"));
	columns.add(new ColumnBuilder(isEnabledFor(columnVisibility, "personaNombre"), "personaNombre",
		"Proveedor", "Nombre del Proveedor")
		.setExportFields("p.nombre"));
	columns.add(new ColumnBuilder(isEnabledFor(columnVisibility, "personaRfc"), "personaRfc",
		"RFC", "RFC del Proveedor")
		.setExportFields("p.rfc"));
	columns.add(new ColumnBuilder(isEnabledFor(columnVisibility, "fechaExpedicion"), "fechaExpedicion",
		"Expedición", "Fecha de Expedición",
		CellRendererFactory.of(FormatUtils.FullDateTimeSecsFormat))
		.setExportFields("egr.fechaexpedicion"));
	columns.add(new ColumnBuilder(isEnabledFor(columnVisibility, "tipoComprobante"), "tipoComprobante",
		"Tipo", "Tipo de comprobante")
		.setExportFields("egr.tipocomprobante"));
	columns.add(new ColumnBuilder(isEnabledFor(columnVisibility, "formaPago"), "formaPago",
		"Forma", "Forma de pago")
		.setExportFields("egr.formapago"));
	columns.add(new ColumnBuilder(isEnabledFor(columnVisibility, "metodoPago"), "metodoPago",
		"Método", "Método de pago").setExportFields("egr.metodopago"));
	columns.add(new ColumnBuilder(isEnabledFor(columnVisibility, "serie"), "serie",
		"Serie", "Serie del comprobante")
		.setExportFields("egr.serie"));
	columns.add(new ColumnBuilder(isEnabledFor(columnVisibility, "folio"), "folio",
		"Folio", "Folio del comprobante")
		.setExportFields("egr.folio"));
	columns.add(new ColumnBuilder(isEnabledFor(columnVisibility, "uuid"), "uuid",
		"UUID", "Folio Fiscal del UUID")
		.setExportFields("egr.uuid"));
	columns.add(new DefaultPojoColumn(isEnabledFor(columnVisibility, "codigoSat"), "codigoSat",
		"Código SAT", "Clave del catálogo del SAT para productos y servicios"));
	columns.add(new DefaultPojoColumn(isEnabledFor(columnVisibility, "unidadSat"), "unidadSat",
		"Unidad SAT", "Clave del catálogo del SAT para unidades de medida"));
	columns.add(new DefaultPojoColumn(isEnabledFor(columnVisibility, "codigo"), "codigo",
		"Código", "No. de identificación interno para el producto o servicio"));
	columns.add(new DefaultPojoColumn(isEnabledFor(columnVisibility, "unidad"), "unidad",
		"Unidad", "Unidad de medida de uso interno"));
	columns.add(new DefaultPojoColumn(isEnabledFor(columnVisibility, "descripcion"), "descripcion",
		"Descripción", "Descripción"));
	columns.add(new DefaultPojoColumn(isEnabledFor(columnVisibility, "cantidad"), "cantidad",
		"Cantidad", "Cantidad",
		CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
	columns.add(new DefaultPojoColumn(isEnabledFor(columnVisibility, "costoUnitario"), "costoUnitario",
		"Precio", "Precio Unitario", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
	columns.add(new DefaultPojoColumn(isEnabledFor(columnVisibility, "descuento"), "descuento",
		"Descuento", "Descuento", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
	columns.add(new DefaultPojoColumn(isEnabledFor(columnVisibility, "importe"), "importe",
		"Importe", "Importe total", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
	columns.add(new DefaultPojoColumn(isEnabledFor(columnVisibility, "descuento"), "descuento",
		"Descuento", "Descuento", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
	for (String taxName : taxNames) {
	    // Each tax column reads entry taxName of the impuestosMap property filled in loadPojos;
	    // its export expression uses PostgreSQL JSON operators to take member v of that tax's
	    // object in e.impuestos as a decimal, the same member loadPojos reads.
	    columns.add(new PojoMapColumn(isEnabledFor(columnVisibility, "impuestosMap" + taxName),
		    "impuestosMap", BigDecimal.class, taxName,
		    taxName, CellRendererFactory.of(FormatUtils.MillionFormat),
		    taxName).setExportFields(String.format("#(e.impuestos->'%s'->>'v')::decimal",
		    taxName)));
	}
	columns.add(new DefaultPojoColumn(isEnabledFor(columnVisibility, "objetoImpuesto"), "objetoImpuesto",
		"Obj. Imp.", "Objeto impuesto"));
	// The column array keeps list order, which the sort index loop below relies on.
	PojoTable result = new PojoTable(PartidaEgresoDto.class, columns.toArray(new PojoColumn[columns.size()]),
		true, true);
	result.addColumnsChangedListener(this);
	// Sort indexes count only the enabled columns
	int fecha = -1;
	int descripcion = -1;
	int index = -1;
	// Example: with status hidden and the next three columns shown, fechaExpedicion gets index 2
	// rather than its list position 3.
	for (int i = 0; i < columns.size(); i++) {
	    PojoColumn column = columns.get(i);
	    if (column.isEnabled()) {
		index++;
		if ("fechaExpedicion".equals(column.getProperty())) {
		    fecha = index;
		} else if ("descripcion".equals(column.getProperty())) {
		    descripcion = index;
		}
	    }
	}
	// An index left at -1 means that column is hidden, so no sort is added for it; the descending
	// date sort is added before the ascending description sort.
	if (fecha >= 0) {
	    result.getPojoModel().addSort(fecha, PojoTableModel.SORT_DIR.DESC);
	}
	if (descripcion >= 0) {
	    result.getPojoModel().addSort(descripcion, PojoTableModel.SORT_DIR.ASC);
	}
	final Color FALLO = new Color(0xFFFF99);
	final Color CABECERA = new Color(0x9999FF);
	final Color ACEPTADO = new Color(0xFF9999);
	final Color ERROR = new Color(0x99D6FF);
	final Color IMPRESO = new Color(0xCCFFCC);
	final Color CANCELADO = new Color(0x66FF66);
	result.setCellColorer(new PartidaEgresoColorer(this, result, FALLO, ACEPTADO,
		CABECERA, ERROR, IMPRESO, CANCELADO));
	return result;
    }

    @Override
    protected void reloadData() {
	// The combos follow current permissions on every reload, before super.reloadData runs.
	yearCombo.setEnabled(getPermissions().isAllowed());
	periodCombo.setEnabled(getPermissions().isAllowed());
	super.reloadData();
    }

    @Override
    protected List<FilterPropertyWrapper> createFilters() {
	List<FilterPropertyWrapper> result = new ArrayList<>();
	// Filter property strings match the export fields of the columns; combo filters offer a fixed
	// list of values.
	result.add(new FilterPropertyWrapper("Status", new ComboFilterProperty("egr.status", this,
		"Pendiente", "Vigente", "En Proceso", "Cancelado")));
	result.add(new FilterPropertyWrapper("Proveedor", new TextFilterProperty("p.nombre", this)));
	result.add(new FilterPropertyWrapper("RFC", new TextFilterProperty("p.rfc", this)));
	result.add(new FilterPropertyWrapper("Serie", new TextFilterProperty("egr.serie", this)));
	result.add(new FilterPropertyWrapper("Folio", new TextFilterProperty("egr.folio", this)));
	result.add(new FilterPropertyWrapper("UUID", new TextFilterProperty("egr.uuid", this)));
	result.add(new FilterPropertyWrapper("Tipo de Comprobante", new ComboFilterProperty(
		"egr.tipocomprobante", this, "ingreso", "egreso", "traslado", "nomina", "pago")));
	result.add(new FilterPropertyWrapper("Forma de Pago", new TextFilterProperty("egr.formapago", this)));
	result.add(new FilterPropertyWrapper("Método de Pago", new TextFilterProperty("egr.metodopago", this)));
	result.add(new FilterPropertyWrapper("Código SAT", new TextFilterProperty("e.codigosat", this)));
	result.add(new FilterPropertyWrapper("Código", new TextFilterProperty("e.codigo", this)));
	result.add(new FilterPropertyWrapper("Descripción", new TextFilterProperty("e.descripcion", this)));
	return result;
    }

    @Override
    protected List<Filter> getFilters() {
	// The superclass can return null; a fresh list still lets the year/period filter be added.
	// Example: no search filters and a chosen year give a one-element list; when buildFilter
	// returns null nothing is added.
	List<Filter> result = super.getFilters();
	if (result == null) {
	    result = new ArrayList<>();
	}
	CfdiReportUtils.addIfNotNull(result, FormUtils.buildFilter(yearCombo, periodCombo,
		"egr.fechaexpedicion"));
	return result;
    }

    @Override
    protected int countPojos(final List<Filter> filters) {
	// Counts the item rows that match the filters, for paging alongside loadPojos.
	return getCatalogoDao().countPartidasEgreso(filters);
    }

    @Override
    protected List<PartidaEgresoDto> loadPojos(final List<Filter> filters, final List<Order> orders,
	    final int firstRow, final int pageSize) {
	// The DAO call takes page size before first row.
	List<PartidaEgresoDto> pojos = getCatalogoDao().findPartidasEgresoPaginadas(filters, orders, pageSize, firstRow);
	for (CfdiPartidaDto partida : pojos) {
	    // Items with null impuestos get no new map. For each key of the JSON object, member v
	    // becomes a BigDecimal, or NumericUtils.ZERO when missing or not numeric; a value that is
	    // not a JSON object, or text that is not valid JSON, throws JSONException out of this
	    // method.
	    if (partida.getImpuestos() != null) {
		partida.setImpuestosMap(new HashMap<>());
		JSONObject impuestos = new JSONObject(partida.getImpuestos());
		for (String taxName : impuestos.keySet()) {
		    partida.getImpuestosMap().put(taxName, impuestos.getJSONObject(taxName).optBigDecimal("v",
			    NumericUtils.ZERO));
		}
	    }
	}
	return (List) pojos;
    }

    @Override
    public void columnsChanged(List<PojoColumn> columns) {
	// Rebuilds the whole visibility map from every column, using the key scheme createTable reads,
	// such as impuestosMap plus the tax name for tax columns; columns sharing a property collapse
	// into one entry holding the later column's state. Saving under RECEIVED_ITEMS_KEY makes the
	// next createTable restore it.
	Map<String, Boolean> visibility = new HashMap<>();
	for (PojoColumn column : columns) {
	    if (column instanceof PojoMapColumn) {
		PojoMapColumn mapColumn = (PojoMapColumn) column;
		visibility.put(mapColumn.getProperty() + mapColumn.getKey(), mapColumn.isEnabled());
	    } else {
		visibility.put(column.getProperty(), column.isEnabled());
	    }
	}
	getRecordService().setConfiguracionMapa(RECEIVED_ITEMS_KEY, visibility);
    }
    /**
     * Shared key for reading and saving column visibility.
     */
    static final String RECEIVED_ITEMS_KEY = "RecibidosPartidas";
    /**
     * Null until createButtonPanel runs; reloadData and getFilters dereference both combos.
     */
    private JComboBox yearCombo;
    private JComboBox periodCombo;
}
