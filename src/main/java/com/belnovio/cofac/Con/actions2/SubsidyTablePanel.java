/*
 * Paged table screen for employment-subsidy entries. It offers a year filter, export, row actions,
 * and a button that downloads the subsidy table for a chosen year. The year combo built in
 * createToolbar feeds buildFilters, whose filters reach the company service's count and find calls
 * through countPojos and fetchPojos; changing the year calls reset. Add and edit open
 * SubsidioEmpleoDialog2 and then read the saved row back from the service before placing it in the
 * table model. downloadSubsidyTable hands one year's work to a DownloadUmaTask on its own thread,
 * together with a progress dialog.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.cofac.dto.global.fiscal.SubsidioEmpleo2024Dto;
import com.belnovio.cofac.Con.dialogs.YearSelectorDialog;
import com.belnovio.cofac.Con.actions.ExportAction;
import com.belnovio.cofac.Con.actions.MultiRowAction;
import com.belnovio.cofac.Con.actions.PageableTablePanel;
import com.belnovio.cofac.Con.actions.RegistrationAction;
import com.belnovio.cofac.Con.actions.SingleRowAction;
import com.belnovio.cofac.Con.addenda.attribute.SubsidioEmpleoDialog2;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import net.miginfocom.swing.MigLayout;

public class SubsidyTablePanel extends PageableTablePanel<SubsidioEmpleo2024Dto> {

    /**
     * Year filter. It is only created in createToolbar, so buildFilters depends on createToolbar
     * having run first.
     */
    JComboBox yearCombo;

    public SubsidyTablePanel() {
        super(true);
    }

    @Override
    public String getTitle() {
        return "Global » Subsidio al Empleo (Decreto 2024)";
    }

    @Override
    public String getDescription() {
        return "Muestra el listado de subsidio al empleo correspondiente al decreto de mayo del 2024";
    }

    @Override
    protected String getAddTooltip() {
        return "Agregar nueva entrada en la tabla de Subsidio al Empleo";
    }

    @Override
    protected String getEditTooltip() {
        return "Modificar la entrada seleccionada";
    }

    @Override
    protected String getDeleteTooltip() {
        return "Eliminar la entrada seleccionada";
    }

    @Override
    protected JPanel createToolbar(JPanel toolbar0) {
        yearCombo = GuiUtils.createAutocompletionComboBox();
        // Fills the combo with years starting at 2024. buildFilters expects every item to be a
        // NamedObject whose id is used as the year value, or zero or less for no year filter.
        FormUtils.fillYears(yearCombo, 2024, true, true);
        // buildFilters reads the selected item and calls getId on it, so some item must always be
        // selected.
        yearCombo.setSelectedIndex(0);

        final JPanel filterPanel = new JPanel(new MigLayout("insets 0"));
        filterPanel.add(GuiUtils.createBoldLabel("Año"), "wrap");
        filterPanel.add(yearCombo);

        final JPanel toolbar = new JPanel(new MigLayout("insets 0"));
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportAction(this))));
        toolbar.add(new JSeparator(JSeparator.VERTICAL), "growy");
        toolbar.add(filterPanel);
        toolbar.add(new JSeparator(JSeparator.VERTICAL), "growy");
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new RegistrationAction(this))));
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new SingleRowAction(this))));
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new MultiRowAction(this))));
        toolbar.add(new JSeparator(JSeparator.VERTICAL), "growy");
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new DownloadSubsidyTablesAction(this))));

        // Registered after setSelectedIndex, so the initial selection does not trigger a reset;
        // later year changes reload the table through reset.
        yearCombo.addActionListener(ae -> reset());

        return toolbar;
    }

    @Override
    protected PojoTable<SubsidioEmpleo2024Dto> createTable() {
        final PojoTable<SubsidioEmpleo2024Dto> table = new PojoTable<>(SubsidioEmpleo2024Dto.class,
                new PojoColumn[]{
                        new DefaultPojoColumn("anio","Año"),
                        new DefaultPojoColumn("desde","Desde", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)),
                        new DefaultPojoColumn("hasta","Hasta",CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)),
                        new DefaultPojoColumn("topeMensual","Tope Mensual", CellRendererFactory.of(FormatUtils.MillionFormat)),
                        new DefaultPojoColumn("porcientoUma","Porciento UMA", CellRendererFactory.of(FormatUtils.MillionFormat)),
                }, false, true
        );
        // Adds a descending sort on column 1 (Desde), then a sort on column 0 (Año) with the
        // default direction.
        table.getPojoModel().addSort(1, PojoTableModel.SORT_DIR.DESC);
        table.getPojoModel().addSort(0);
        return table;
    }

    @Override
    protected List<Filter> buildFilters() {
        List<Filter> filters = super.buildFilters();
        // The superclass may return null, so a fresh list is created before the year filter is
        // added.
        if (filters == null) {
            filters = new ArrayList<>();
        }
        NamedObject namedObject = (NamedObject) yearCombo.getSelectedItem();
        // Example: an item with id 2025 adds the filter e.anio = 2025, while an item with id 0 or
        // less adds nothing, so every year is listed.
        if (namedObject.getId() > 0) {
            filters.add(FilterFactory.eq("e.anio", namedObject.getId()));
        }
        return filters;
    }

    @Override
    protected void onAdd() {
        SubsidioEmpleoDialog2 dialog = new SubsidioEmpleoDialog2(getWindow(), getCompanyService());
        dialog.setFormTitle("Agregar Subsidio");
        // null is passed because there is no existing entry; the table changes only when loadDto
        // returns true, and the dialog's id then identifies the stored row.
        if (dialog.loadDto(null)) {
            int id = dialog.getId();
            // Reads the row back from the service instead of building it from the form, so the
            // table shows the values as stored.
            SubsidioEmpleo2024Dto dto = getCompanyService().findSubsidioEmpleo2024(FilterBuilders.byId(id));
            getTable().getPojoModel().insertPojo(dto);
        }
    }

    @Override
    protected void onEdit() {
        // The selected row seeds the dialog, and its id is then used to fetch the updated copy
        // that replaces it in the model.
        SubsidioEmpleo2024Dto dto = getSelectedPojo();
        SubsidioEmpleoDialog2 dialog = new SubsidioEmpleoDialog2(getWindow(), getCompanyService());
        dialog.setFormTitle("Modificar Subsidio");
        if (dialog.loadDto(dto)) {
            SubsidioEmpleo2024Dto tmp = getCompanyService().findSubsidioEmpleo2024(FilterBuilders.byId(dto.getId()));
            getTable().getPojoModel().updatePojo(tmp);
        }
    }

    @Override
    protected void deleteSelected() {
        int ok = JOptionPane.showConfirmDialog(getWindow(), "¿Desea eliminar las entradas de Subsidio seleccionadas?","Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        // Any answer other than OK, including closing the dialog, cancels without deleting
        // anything.
        if (ok != JOptionPane.OK_OPTION) return;

        // Deletes one row at a time, in the service first and then in the model; if a service call
        // throws, the rows already processed stay deleted and the rest remain.
        for (SubsidioEmpleo2024Dto dto : getSelectedPojos()) {
            getCompanyService().deleteSubsidioEmpleo2024(dto.getId());
            getTable().getPojoModel().deletePojo(dto);
        }
    }

    @Override
    protected int countPojos(List<Filter> filters) {
        return getCompanyService().countSubsidiosEmpleo2024(filters);
    }

    @Override
    protected List<SubsidioEmpleo2024Dto> fetchPojos(List<Filter> filters, List<Order> orders, int first, int max) {
        // The service takes max before first, so the two paging arguments are passed in swapped
        // order.
        return getCompanyService().findSubsidiosEmpleo2024(filters, orders, max, first);
    }

    final void downloadSubsidyTable(){
        final YearSelectorDialog dialog = new YearSelectorDialog(getWindow());
        // Returns without starting anything if the year selector is not confirmed.
        if(!dialog.showYearSelector()) return;
        final int year = dialog.getSelectedYear();

        final ProgressDialog updateUmaDialog = new ProgressDialog(getWindow(), false);
        // The work runs on a separate, named thread, leaving the event dispatch thread free for
        // the progress dialog, which is handed to the task.
        final Thread t = new Thread(new DownloadUmaTask(this, year, updateUmaDialog));
        t.setName("DownloadTablaSubsidioThread");
        t.start();
        // The titles are set after start, so the task may already be running when these messages
        // appear.
        updateUmaDialog.updateTitleAndMessages(
                "Actualizando Tabla de Subsidio",
                "Actualizando Tabla del subsidio al empleo para el año "+year);
    }
}
