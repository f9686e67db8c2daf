/*
 * Shows a paged, filterable table of audit records (AuditoriaDto) drawn from the company service.
 * The panel defines the columns, the filter fields and the toolbar, and supplies the count and
 * page-fetch calls that receive the active filters. Filter fields name query paths with the
 * prefixes emp. and e., and the two company columns export through the same emp.alias and emp.rfc
 * paths, so both lists must match the service's query. The table opens sorted on its third column,
 * descending.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.cofac.Con.actions.ExportAction;
import com.belnovio.cofac.Con.actions.FilterToggleAction;
import com.belnovio.cofac.Con.actions.PageableTablePanel;
import com.belnovio.cofac.dto.global.AuditoriaDto;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.partidas.table.ColumnBuilder;
import com.belnovio.common.swing.filter.RangeDateFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

public class AuditLogPanel extends PageableTablePanel<AuditoriaDto> {

    public AuditLogPanel() {
        super(true);
    }

    @Override
    public String getTitle() {
        return "Global » Registros de Auditoría";
    }

    @Override
    public String getDescription() {
        return "Muestra todos los registros que afectan los cálculos de impuestos";
    }

    @Override
    protected JPanel createToolbar(JPanel panel) {
        // When the caller passes no panel, builds one with MigLayout and no insets; a panel that
        // is passed in is filled and returned as is.
        if (panel == null) {
            panel = new JPanel(new MigLayout("insets 0"));
        }
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportAction(this))));
        // An empty label at full width takes up the spare space, which pushes the filter toggle to
        // the right end of the row.
        panel.add(new JLabel(), "width 100%");
        // The main component must be a JSplitPane or the cast throws ClassCastException; the
        // toggle receives the split pane, the table panel and the options panel.
        panel.add(GuiUtils.reporteForm(new JToggleButton(new FilterToggleAction(this, (JSplitPane) getMainComponent(), getTablePanel(), getOptionsPanel()))));
        return panel;
    }

    @Override
    protected PojoTable createTable() {
        // Only the Empresa and RFC columns carry export fields, and they name the same emp. paths
        // as the company filters; creacion renders with the full date-time format and fecha with
        // the simple date format.
        PojoTable table = new PojoTable(AuditoriaDto.class, new PojoColumn[]{
            new ColumnBuilder("empresaAlias", "Empresa", "Alias de la empresa").setExportFields("emp.alias"),
            new ColumnBuilder("empresaRfc", "RFC", "RFC de la empresa").setExportFields("emp.rfc"),
            new DefaultPojoColumn("creacion", "Creación", "Fecha y hora de creación", CellRendererFactory.of(FormatUtils.FullDateTimeFormat)),
            new DefaultPojoColumn("usuario", "Usuario", "Persona que realizó el movimiento"),
            new DefaultPojoColumn("modulo", "Módulo", "Módulo donde se realizó el movimiento"),
            new DefaultPojoColumn("accion", "Acción", "Tipo de movimiento"),
            new DefaultPojoColumn("documento", "Documento", "Tipo de documento"),
            new DefaultPojoColumn("fecha", "Fecha", "Fecha del documento afectado", CellRendererFactory.of(FormatUtils.SimpleDateFormat)),
            new DefaultPojoColumn("texto", "Mensaje", "Mensaje del registro")}, false, true);
        // Counted from zero, index 2 is the creacion column, so the newest records come first;
        // adding or moving columns ahead of it changes which column this sort applies to.
        table.getPojoModel().addSort(2, PojoTableModel.SORT_DIR.DESC);
        return table;
    }

    @Override
    protected List<FilterPropertyWrapper> createSearchOptions() {
        // A raw list, so it can be returned as List<FilterPropertyWrapper> without typing each
        // element.
        List list = new ArrayList();
        list.add(new FilterPropertyWrapper("Empresa", new TextFilterProperty("emp.alias", this)));
        list.add(new FilterPropertyWrapper("Empresa RFC", new TextFilterProperty("emp.rfc", this)));
        // Fecha filters a date range over e.fecha, the date of the affected document, not over
        // creacion.
        list.add(new FilterPropertyWrapper("Fecha", new RangeDateFilterProperty("e.fecha", this, 1)));
        list.add(new FilterPropertyWrapper("Usuario", new TextFilterProperty("e.usuario", this)));
        list.add(new FilterPropertyWrapper("Módulo", new TextFilterProperty("e.modulo", this)));
        list.add(new FilterPropertyWrapper("Acción", new TextFilterProperty("e.accion", this)));
        list.add(new FilterPropertyWrapper("Documento", new TextFilterProperty("e.documento", this)));
        list.add(new FilterPropertyWrapper("Texto", new TextFilterProperty("e.texto", this)));
        return list;
    }

    @Override
    protected int countPojos(List filters) {
        // Uses the same filter list that fetchPojos receives, so the total counts the same
        // filtered rows that paging returns.
        return this.getCompanyService().countAuditorias(filters);
    }

    @Override
    protected List fetchPojos(List filters, List sorts, int offset, int limit) {
        // Passes limit ahead of offset, the reverse of this method's own parameter order.
        return this.getCompanyService().findAuditorias(filters, sorts, limit, offset);
    }
}
