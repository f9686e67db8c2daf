/*
 * Read-only paged table of automatic import log records, with export and a toggle that shows or
 * hides the filter options. Each search option binds a text or date-range filter to a query path,
 * using the alias emp for the record's company and e for the record itself. The resulting filter
 * list is what countPojos and fetchPojos pass to the company service to size and load each page.
 * The toolbar wires the export and filter-toggle actions to this page and its panels.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.cofac.dto.global.RegistroImportacionDto;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.partidas.table.ColumnBuilder;
import com.belnovio.cofac.Con.actions.ExportAction;
import com.belnovio.cofac.Con.actions.FilterToggleAction;
import com.belnovio.cofac.Con.actions.PageableTablePanel;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.RangeDateFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

public class ImportRecordPage extends PageableTablePanel<RegistroImportacionDto> {

    public ImportRecordPage() {
        super(true);
    }

    @Override
    public String getTitle() {
        return "Global » Registro de Importación";
    }

    @Override
    public String getDescription() {
        return "Registro de importación automáticas";
    }

    @Override
    protected JPanel createToolbar(JPanel toolbar) {
        // A new zero-inset panel is built only when the caller supplies none; a given panel is
        // filled as is.
        if (toolbar == null) {
            toolbar = new JPanel(new MigLayout("insets 0"));
        }
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportAction(this))));
        // The empty label takes all spare width, which pushes the filter toggle to the right edge.
        toolbar.add(new JLabel(), "width 100%");
        // The main component is cast to a split pane, so this toolbar only works when the base
        // class builds one; the toggle gets that pane plus the table and options panels it
        // switches between.
        toolbar.add(GuiUtils.reporteForm(new JToggleButton(new FilterToggleAction(this, (JSplitPane) getMainComponent(), getTablePanel(), getOptionsPanel()))));
        return toolbar;
    }

    @Override
    protected PojoTable createTable() {
        // The two company columns use ColumnBuilder so export can map them to the joined company
        // paths emp.nombre and emp.rfc; the other columns read record properties directly, and the
        // date column renders with the full date-time format.
        return new PojoTable(RegistroImportacionDto.class, new PojoColumn[]{
                new ColumnBuilder("empresaNombre", "Empresa", "Razón social de la empresa").setExportFields("emp.nombre"),
                new ColumnBuilder("empresaRfc", "Empresa RFC", "RFC de la empresa").setExportFields("emp.rfc"),
                new DefaultPojoColumn("origen", "Origen", "Origen de la importación"),
                new DefaultPojoColumn("nivel", "Nivel", "Indica el nivel del registro creado"),
                new DefaultPojoColumn("fecha", "Fecha", "Fecha de creación del registro", CellRendererFactory.of(FormatUtils.FullDateTimeFormat)),
                new DefaultPojoColumn("proveedorNombre", "Proveedor", "Razón Social del Proveedor (solo si la indica en el comprobante fiscal)"),
                new DefaultPojoColumn("proveedorRfc", "Proveedor RFC", "RFC del Proveedor"),
                new DefaultPojoColumn("mensaje", "Mensaje", "Mensaje del registro")}, false, true);
    }

    @Override
    protected List<FilterPropertyWrapper> createSearchOptions() {
        List<FilterPropertyWrapper> wrappers = new ArrayList<FilterPropertyWrapper>();
        // Filter paths must match the aliases the service query uses: emp for company fields, e
        // for record fields.
        wrappers.add(new FilterPropertyWrapper("Empresa", new TextFilterProperty("emp.nombre", this)));
        wrappers.add(new FilterPropertyWrapper("Empresa RFC", new TextFilterProperty("emp.rfc", this)));
        wrappers.add(new FilterPropertyWrapper("Origen", new TextFilterProperty("e.origen", this)));
        wrappers.add(new FilterPropertyWrapper("Nivel", new TextFilterProperty("e.nivel", this)));
        wrappers.add(new FilterPropertyWrapper("Fecha", new RangeDateFilterProperty("e.fecha", this, 1)));
        wrappers.add(new FilterPropertyWrapper("Proveedor", new TextFilterProperty("e.proveedorNombre", this)));
        wrappers.add(new FilterPropertyWrapper("Proveedor RFC", new TextFilterProperty("e.proveedorRfc", this)));
        wrappers.add(new FilterPropertyWrapper("Mensaje", new TextFilterProperty("e.mensaje", this)));
        return wrappers;
    }

    @Override
    protected int countPojos(List<Filter> filters) {
        // The count of matching records under the same filters lets the base class work out how
        // many pages exist.
        return getCompanyService().countRegistrosImportacion(filters);
    }

    @Override
    protected List fetchPojos(List<Filter> filters, List<Order> orders, int page, int page_size) {
        // The service takes page size before page number, the reverse of this method's parameters,
        // so the order here matters.
        return getCompanyService().findRegistrosImportacion(filters, orders, page_size, page);
    }
}
