/*
 * A paged report panel listing the occasions on which employees were subcontracted. It supplies
 * the columns, the filter fields, and the add, edit and delete behaviour for these records.
 * Counting and page loading go through the service; deletes go through the data service. After
 * each add or edit, the affected record is fetched again by id and only that row is inserted or
 * replaced in the table model, so the table is not reloaded. The toolbar wires the generic add and
 * edit actions plus DeleteSubcontractingAction to these overrides.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accountpicker.filter.FilterEntry;
import com.belnovio.cofac.con.table.KeyedPojoColumn;
import com.belnovio.cofac.dto.empresa.nominas.SubcontratacionNominaDto;
import com.belnovio.cofac.empresa.ui.AddAction2;
import com.belnovio.cofac.empresa.ui.AgregarAction;
import com.belnovio.cofac.empresa.ui.BaseReportPanel;
import com.belnovio.cofac.empresa.ui.EditAction2;
import com.belnovio.cofac.empresa.ui.SplitPaneToggleAction;
import com.belnovio.cofac.nomina.isr.ajuste.SubcontratacionDialog;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.IntegerFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class SubcontractingPanel extends BaseReportPanel<SubcontratacionNominaDto> {

    public SubcontractingPanel() {
        super(false, true);
    }

    @Override
    public String getTitle() {
        return "Nóminas » Subcontratación";
    }

    @Override
    public String getDescription() {
        return "Indicar las ocasiones en que el empleado ha sido subcontratado";
    }

    @Override
    protected JPanel createToolbar(JPanel toolbar) {
        // If the caller passes no toolbar, one is created with zero insets; otherwise the buttons
        // are appended to the given one.
        if (toolbar == null) {
            toolbar = new JPanel(new MigLayout("insets 0"));
        }
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new AgregarAction(this))));
        toolbar.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddAction2(this))));
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditAction2(this))));
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteSubcontractingAction(this))));
        // This empty label takes the remaining width, which pushes the split-pane toggle to the
        // far right.
        toolbar.add(new JLabel(), "width 100%");
        // The cast assumes getSplitPane returns a JSplitPane. The toggle receives the split pane
        // and both side panels.
        toolbar.add(GuiUtils.reporteForm(new JToggleButton(new SplitPaneToggleAction(this, (JSplitPane) this.getSplitPane(), this.getLeftPanel(), this.getRightPanel()))));
        return toolbar;
    }

    @Override
    protected PojoTable createTable() {
        // Only the first three columns carry query keys, and these use the same empl. and p. paths
        // as the filter properties. The other columns are plain properties, with both dates shown
        // in FullDateTimeFormat.
        return new PojoTable(SubcontratacionNominaDto.class,
                new PojoColumn[]{
                        new KeyedPojoColumn("empleadoNumero", "No.", "Número de empleado")
                                .setKeys("empl.numero"),
                        new KeyedPojoColumn("personaNombre", "Empleado", "Nombre del empleado")
                                .setKeys("p.nombre"),
                        new KeyedPojoColumn("empleadoPeriodicidad", "Periodicidad", "Indica la periodicidad del empleado")
                                .setKeys("empl.periodicidad"),
                        new DefaultPojoColumn("empresa", "Empresa", "Nombre de la empresa donde fué subcontratado"),
                        new DefaultPojoColumn("rfc", "RFC", "de la empresa donde fué subcontratado"),
                        new DefaultPojoColumn("desde", "Desde", "Fecha inicial de la subcontratación", FormatUtils.FullDateTimeFormat),
                        new DefaultPojoColumn("hasta", "Hasta", "Fecha de término de la subcontratación", FormatUtils.FullDateTimeFormat),
                        new DefaultPojoColumn("actividad", "Actividad", "La actividad que el empleado realizó durante la subcontratación")
                }, false, true);
    }

    @Override
    protected List<FilterEntry> createFilterProperties() {
        // The filter labels match the column headers, but Periodicidad, Desde and Hasta have no
        // filter. The paths reuse the column keys' empl. and p. prefixes, and the record fields
        // use e.
        final List<FilterEntry> entries = new ArrayList<>();
        entries.add(new FilterEntry("No.", new IntegerFilterProperty("empl.numero", this)));
        entries.add(new FilterEntry("Empleado", new TextFilterProperty("p.nombre", this)));
        entries.add(new FilterEntry("Empresa", new TextFilterProperty("e.empresa", this)));
        entries.add(new FilterEntry("RFC", new TextFilterProperty("e.rfc", this)));
        entries.add(new FilterEntry("Actividad", new TextFilterProperty("e.actividad", this)));
        return entries;
    }

    @Override
    protected void addRecord() {
        // The dialog's employee list holds only records whose status equals "Alta", sorted
        // ascending by number. The list is fetched with -1 for both paging arguments.
        final List employees = this.getService().findAll(
                FilterFactory.toList(FilterFactory.eq("e.status", "Alta")),
                Order.toList(Order.asc("e.numero")), -1, -1
        );
        final Map lookups = this.getService().getLookups();
        final SubcontratacionDialog pt = new SubcontratacionDialog(this.getOwner(), this.getDataService(), employees, lookups);
        pt.setDialogTitle("Agregar Subcontratación");
        // Passing null opens an empty dialog. On a true result, the new record is fetched by the
        // dialog's id so the row includes its joined columns, then it is inserted into the model.
        if (pt.showDialog(null)) {
            final int id = pt.getId();
            final SubcontratacionNominaDto bean = this.getService().findOne(FilterFactory.toList(FilterFactory.eq("e.id", Integer.valueOf(id))));
            this.getTable().getPojoModel().insertPojo(bean);
        }
    }

    @Override
    protected void editRecord() {
        final List employees = this.getService().findAll(
                FilterFactory.toList(FilterFactory.eq("e.status", "Alta")),
                Order.toList(Order.asc("e.numero")), -1, -1
        );
        final Map lookups = this.getService().getLookups();
        final SubcontratacionDialog pt = new SubcontratacionDialog(this.getOwner(), this.getDataService(), employees, lookups);
        pt.setDialogTitle("Modificar Subcontratación");
        // The selected record fills the dialog. On a true result, it is fetched again by the same
        // id and replaces its row through updatePojo.
        SubcontratacionNominaDto bean = this.getSelectedRecord();
        if (pt.showDialog(bean)) {
            bean = this.getService().findOne(FilterFactory.toList(FilterFactory.eq("e.id", Integer.valueOf(bean.getId()))));
            this.getTable().getPojoModel().updatePojo(bean);
        }
    }

    @Override
    protected void deleteRecords() {
        // Nothing is deleted unless the user presses OK.
        if (JOptionPane.showConfirmDialog(this.getOwner(), "¿Desea eliminar las subcontrataciones seleccionadas?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION) {
            final List<SubcontratacionNominaDto> beans = this.getSelectedRecords();
            // Each record is deleted by id and then removed from the model, one at a time. If a
            // delete throws partway through, the earlier records are already gone from both the
            // store and the table, and the later ones remain.
            for (final SubcontratacionNominaDto dto : beans) {
                this.getDataService().delete(dto.getId());
                this.getTable().getPojoModel().deletePojo(dto);
            }
        }
    }

    @Override
    protected int countRecords(List<Filter> filters) {
        // Feeds the base panel's paging with the total for the current filters.
        return this.getService().count(filters);
    }

    @Override
    protected List<SubcontratacionNominaDto> loadRecords(List<Filter> filters, List<Order> orders, int offset, int limit) {
        // The service takes limit before offset, so the order is swapped here. For example, offset
        // 50 with limit 25 becomes findPage(filters, orders, 25, 50).
        return this.getService().findPage(filters, orders, limit, offset);
    }
}
