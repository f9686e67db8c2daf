/*
 * Paged table screen for vacation ranges, where each row holds a table name, a seniority span, the
 * vacation days and a premium percentage. Rows are searched with a text filter on the name, and
 * they are counted and fetched through the company service. Add and edit go through
 * VacationRangeDialog, after which the stored row is read back by id and put into the table model.
 * Deleting asks for confirmation and then removes each selected row from the service and from the
 * model.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.cofac.dto.global.fiscal.TablaVacacionesDto;
import com.belnovio.cofac.Con.actions.ExportAction;
import com.belnovio.cofac.Con.actions.FilterToggleAction;
import com.belnovio.cofac.Con.actions.MultiRowAction;
import com.belnovio.cofac.Con.actions.PageableTablePanel;
import com.belnovio.cofac.Con.actions.RegistrationAction;
import com.belnovio.cofac.Con.actions.SingleRowAction;
import com.belnovio.cofac.Con.addenda.attribute.VacationRangeDialog;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

public class VacationTablePanel extends PageableTablePanel<TablaVacacionesDto> {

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
    protected String getAddTooltip() {
        return "Agregar nuevo rango a la tabla de vacaciones";
    }

    @Override
    protected String getEditTooltip() {
        return "Modificar el rango seleccionado";
    }

    @Override
    protected String getDeleteTooltip() {
        return "Eliminar el rango seleccionado";
    }

    @Override
    protected JPanel createToolbar(JPanel toolbar) {
        final JPanel panel = new JPanel(new MigLayout("insets 0"));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportAction(this))));
        panel.add(new JSeparator(JSeparator.VERTICAL), "growy");
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RegistrationAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SingleRowAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new MultiRowAction(this))));
        // Casts the main component to JSplitPane, so this relies on the superclass having built a
        // split pane; push with align r keeps the toggle at the right edge.
        panel.add(GuiUtils.reporteForm(new JToggleButton(new FilterToggleAction(this, (JSplitPane) getMainComponent(), getTablePanel(), getOptionsPanel()))), "push, align r");
        return panel;
    }

    @Override
    protected PojoTable<TablaVacacionesDto> createTable() {
        // No sort is added to the model here, so the initial row order comes from the fetched
        // data.
        return new PojoTable<>(TablaVacacionesDto.class,
                new PojoColumn[]{
                        new DefaultPojoColumn("nombre", "Nombre", "Nombre de la Tabla al que pertenecen el rango"),
                        new DefaultPojoColumn("antiguedadInicial", "Antigüedad Inicial"),
                        new DefaultPojoColumn("antiguedadFinal", "Antigüedad Final"),
                        new DefaultPojoColumn("diasVacaciones", "Días de Vacaciones"),
                        new DefaultPojoColumn("prima", "% de Prima", CellRendererFactory.of(FormatUtils.MillionFormat))
                }, false, true
        );
    }

    @Override
    protected List<FilterPropertyWrapper> createSearchOptions() {
        // The only search option is a text filter bound to the e.nombre property, with this panel
        // passed to it.
        List<FilterPropertyWrapper> list = new ArrayList<>();
        list.add(new FilterPropertyWrapper("Nombre", new TextFilterProperty("e.nombre", this)));
        return list;
    }

    @Override
    protected void onAdd() {
        VacationRangeDialog dialog = new VacationRangeDialog(getWindow(), getCompanyService());
        dialog.setFormTitle("Agregar Rango de Vacaciones");
        // fillForm(null) is used for a new range; only a true result leads to reading the saved
        // row back by the dialog's id and inserting it.
        if (dialog.fillForm(null)) {
            int id = dialog.getId();
            TablaVacacionesDto dto = getCompanyService().findTablaVacaciones(FilterBuilders.byId(id));
            getTable().getPojoModel().insertPojo(dto);
        }
    }

    @Override
    protected void onEdit() {
        TablaVacacionesDto dto = getSelectedPojo();
        VacationRangeDialog d = new VacationRangeDialog(getWindow(), getCompanyService());
        d.setFormTitle("Modificar Rango de Vacaciones");
        if (d.fillForm(dto)) {
            // Replaces the local reference with the stored copy fetched by the original id, so the
            // model receives the saved values.
            dto = getCompanyService().findTablaVacaciones(FilterBuilders.byId(dto.getId()));
            getTable().getPojoModel().updatePojo(dto);
        }
    }

    @Override
    protected void deleteSelected() {
        int ok = JOptionPane.showConfirmDialog(getWindow(), "¿Desea eliminar las entradas Vacaciones seleccionadas?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        // Cancelling or closing the dialog leaves the data untouched.
        if (ok != JOptionPane.OK_OPTION) return;

        // Each selected row is deleted in the service and then in the model; a failing service
        // call stops the loop, with the earlier rows already removed.
        for (TablaVacacionesDto dto : getSelectedPojos()) {
            getCompanyService().deleteTablaVacaciones(dto.getId());
            getTable().getPojoModel().deletePojo(dto);
        }
    }

    @Override
    protected int countPojos(List<Filter> filters) {
        return getCompanyService().countTablasVacaciones(filters);
    }

    @Override
    protected List<TablaVacacionesDto> fetchPojos(List<Filter> filters, List<Order> orders, int first, int max) {
        // The service expects max before first, hence the swapped argument order.
        return getCompanyService().findTablasVacaciones(filters, orders, max, first);
    }
}
