/*
 * Catalog panel for vacation-table ranges: per named table, a seniority range, vacation days and a
 * premium percentage, filtered by name. Add and edit open VacationRangeDialog with the service. On
 * success they fetch the affected row by id and insert or replace it in the table model, so the
 * table shows what was stored. Delete removes every selected row after one confirmation. countRows
 * and loadRows hand the current filters and paging to the service.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.dto.global.fiscal.TablaVacacionesDto;
import com.belnovio.cofac.empresa.ui.AbstractCatalogPanel;
import com.belnovio.cofac.empresa.ui.ActionButtonAction;
import com.belnovio.cofac.empresa.ui.AddAction;
import com.belnovio.cofac.empresa.ui.DeleteAction;
import com.belnovio.cofac.empresa.ui.EditAction;
import com.belnovio.cofac.empresa.ui.SplitToggleAction;
import com.belnovio.cofac.settings.dialogs.VacationRangeDialog;
import com.belnovio.cofac.search.filter.FilterEntry;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * Catalog for "TablaVacacion".
 *
 */
public class VacationTablePanel extends AbstractCatalogPanel<TablaVacacionesDto> {
    public VacationTablePanel() {
        super(true);
    }

    @Override
    public String getTitle() {
        return "Global » Tablas de Vacaciones";
    }

    @Override
    public String getDescription() {
        return "Administra las tablas de vacaciones para asignar a los empleados";
    }

    @Override
    protected String getAddLabel() {
        return "Agregar nuevo rango a la tabla de vacaciones";
    }

    @Override
    protected String getEditLabel() {
        return "Modificar el rango seleccionado";
    }

    @Override
    protected String getDeleteLabel() {
        return "Eliminar el rango seleccionado";
    }

    @Override
    protected JPanel buildToolbar(JPanel toolbar) {
        final JPanel mainPanel = new JPanel(new MigLayout("insets 0"));
        mainPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ActionButtonAction(this))));
        mainPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        mainPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditAction(this))));
        mainPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddAction(this))));
        mainPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteAction(this))));
        mainPanel.add(GuiUtils
                .reporteForm(
                        new JToggleButton(new SplitToggleAction(this, (JSplitPane) getSplitPane(), getTablePanel(),
                                getFilterPanel()))),
                "push, align r");

        return mainPanel;
    }

    @Override
    protected PojoTable createTable() {
        // The prima column uses MillionFormat, unlike the other columns, which use default
        // rendering.
        return new PojoTable(TablaVacacionesDto.class,
                new PojoColumn[] {
                        new DefaultPojoColumn("nombre", "Nombre", "Nombre de la Tabla al que pertenecen el rango"),
                        new DefaultPojoColumn("antiguedadInicial", "Antigüedad Inicial"),
                        new DefaultPojoColumn("antiguedadFinal", "Antigüedad Final"),
                        new DefaultPojoColumn("diasVacaciones", "Días de Vacaciones"),
                        new DefaultPojoColumn("prima", "% de Prima", FormatUtils.MillionFormat) },
                false, true);
    }

    @Override
    protected List<FilterEntry> createFilters() {
        List<FilterEntry> filters = new ArrayList<FilterEntry>();
        // Text filter applied to the e.nombre property.
        filters.add(new FilterEntry("Nombre",
                new TextFilterProperty("e.nombre", this)));
        return filters;
    }

    @Override
    protected void addRow() {
        VacationRangeDialog d = new VacationRangeDialog(this.getOwnerWindow(), getService());
        d.setHeading("Agregar Rango de Vacaciones");
        // load(null) is the add case; only a true result leads to fetching the new row by the id
        // the dialog reports.
        if (d.load(null)) {
            int id = d.getId();
            // The row is re-read from the service instead of being built from dialog fields, so
            // the table shows the stored values.
            TablaVacacionesDto dto = getService().findTablaVacaciones(FilterBuilder.filterById(id));
            this.getPojoTable().getPojoModel().insertPojo(dto);
        }
    }

    @Override
    protected void editRow() {
        TablaVacacionesDto dto = getSelectedPojo();
        VacationRangeDialog d = new VacationRangeDialog(this.getOwnerWindow(), getService());
        d.setHeading("Modificar Rango de Vacaciones");
        // Passing the selected row puts the dialog in edit mode; a false result leaves the table
        // untouched.
        if (d.load(dto)) {
            // Re-fetches by the selected row's id and passes the fresh object to updatePojo in
            // place of the old one.
            dto = getService().findTablaVacaciones(FilterBuilder.filterById(dto.getId()));
            this.getPojoTable().getPojoModel().updatePojo(dto);
        }
    }

    @Override
    protected void deleteRows() {
        // One confirmation covers all selected rows.
        int opc = JOptionPane.showConfirmDialog(this.getOwnerWindow(), "¿Desea eliminar las entradas Vacaciones seleccionadas?",
                "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);

        if (opc != JOptionPane.YES_OPTION) {
            return;
        }
        // Each row is deleted in its own service call and removed from the model right after. If a
        // call throws, earlier rows stay deleted and the rest remain.
        for (TablaVacacionesDto dto : getSelectedPojos()) {
            getService().deleteTablaVacaciones(dto.getId());
            this.getPojoTable().getPojoModel().deletePojo(dto);
        }
    }

    @Override
    protected int countRows(List<Filter> filters) {
        return getService().countTablasVacaciones(filters);
    }

    @Override
    protected List<TablaVacacionesDto> loadRows(List<Filter> filters, List<Order> orders, int startIndex, int endIndex) {
        // The service receives endIndex before startIndex, matching the argument order used by
        // RatesPanel.loadRows.
        return getService().findTablasVacaciones(filters, orders, endIndex, startIndex);
    }
}
