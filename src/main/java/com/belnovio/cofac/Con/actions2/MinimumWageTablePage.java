/*
 * Shows a paged table of minimum-wage entries by zone and year, with export, add, edit, delete and
 * a year-based download task. createToolbar creates the year and zone combos and wires each one to
 * reset(). buildFilters turns their selections into equality filters added to the base filters,
 * and countPojos and fetchPojos pass those filters to the company service. Add and edit open a
 * SalarioMinimoDialog that is given the company service, then re-read the saved entry by id and
 * put that copy into the table model. downloadMinimumWages asks for a year and runs an
 * InstallUrlTask on a separate thread.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.cofac.dto.global.fiscal.SalarioMinimoDto;
import com.belnovio.cofac.Con.actions.RegistrationAction;
import com.belnovio.cofac.Con.actions.SingleRowAction;
import com.belnovio.cofac.Con.actions.ExportAction;
import com.belnovio.cofac.Con.actions.MultiRowAction;
import com.belnovio.cofac.Con.actions.PageableTablePanel;
import com.belnovio.cofac.Con.addenda.attribute.SalarioMinimoDialog;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.Con.dialogs.YearSelectorDialog;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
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

public class MinimumWageTablePage extends PageableTablePanel<SalarioMinimoDto> {

    /**
     * Both combos are created in createToolbar and read by buildFilters, so the toolbar must exist
     * before any fetch.
     */
    JComboBox yearCombo;
    JComboBox zoneCombo;

    public MinimumWageTablePage() {
        super(true);
    }

    @Override
    public String getTitle() {
        return "Global » Salarios Mínimos";
    }

    @Override
    public String getDescription() {
        return "Administra los salarios mínimos de las zonas económicas";
    }

    @Override
    protected String getAddTooltip() {
        return "Agregar nueva entrada de salario mínimo";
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
    protected JPanel createToolbar(JPanel toolbar) {
        // Each call replaces both combo fields with new boxes, so buildFilters always reads the
        // ones in the latest toolbar.
        yearCombo = GuiUtils.createAutocompletionComboBox();
        zoneCombo = GuiUtils.createAutocompletionComboBox();
        // "Todas" must stay at index 0. buildFilters treats index 0 as no zone filter and sends
        // any other label as the zona value, so labels must match stored zones.
        zoneCombo.addItem("Todas");
        zoneCombo.addItem("A");
        zoneCombo.addItem("B");
        zoneCombo.addItem("F");
        // buildFilters casts the selected year item to NamedObject, so fillYears has to fill this
        // combo with NamedObject items. Index 0 is then selected as the starting year choice.
        FormUtils.fillYears(yearCombo, 2014, true, true);
        yearCombo.setSelectedIndex(0);
        zoneCombo.setSelectedIndex(0);

        JPanel filters = new JPanel(new MigLayout("insets 0"));
        filters.add(GuiUtils.createBoldLabel("Año"));
        filters.add(GuiUtils.createBoldLabel("Zona"), "wrap");
        filters.add(yearCombo);
        filters.add(zoneCombo);

        // The toolbar argument is discarded, and a new panel is always built here and returned.
        toolbar = new JPanel(new MigLayout("insets 0"));
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportAction(this))));
        toolbar.add(new JSeparator(JSeparator.VERTICAL), "growy");
        toolbar.add(filters);
        toolbar.add(new JSeparator(JSeparator.VERTICAL), "growy");
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new RegistrationAction(this))));
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new SingleRowAction(this))));
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new MultiRowAction(this))));
        toolbar.add(new JSeparator(JSeparator.VERTICAL), "growy");
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new SubsidyTablesDownloadAction(this))));

        // Listeners are attached after the initial setSelectedIndex calls, so setting the defaults
        // does not trigger reset() during construction.
        yearCombo.addActionListener(e -> reset());
        zoneCombo.addActionListener(e -> reset());
        return toolbar;
    }

    @Override
    protected PojoTable createTable() {
        PojoTable table = new PojoTable(SalarioMinimoDto.class, new PojoColumn[]{
                new DefaultPojoColumn("zona", "Zona"), new DefaultPojoColumn("anio", "Año"),
                new DefaultPojoColumn("desde", "Desde", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)),
                new DefaultPojoColumn("hasta", "Hasta", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)),
                new DefaultPojoColumn("salario", "Salario Diario", CellRendererFactory.of(FormatUtils.MillionFormat))}, false, true);
        // Sorts by year (column 1) descending first, then by zone (column 0) to break ties.
        table.getPojoModel().addSort(1, PojoTableModel.SORT_DIR.DESC);
        table.getPojoModel().addSort(0);
        return table;
    }

    @Override
    protected List<Filter> buildFilters() {
        // The base class's filters come first. A null result becomes an empty list so the year and
        // zone filters can still be added.
        List<Filter> filters = super.buildFilters();
        if (filters == null) {
            filters = new ArrayList<>();
        }
        // The year combo must always have a selection holding a NamedObject. An id of zero or less
        // applies no year filter.
        NamedObject e = (NamedObject) yearCombo.getSelectedItem();
        if (e.getId() > 0) {
            filters.add(FilterFactory.eq("e.anio", e.getId()));
        }
        // For example, a year item with id 2020 and zone "B" at index 2 give two filters, e.anio =
        // 2020 and e.zona = "B". A year id of 0 with "Todas" adds none, leaving only the base
        // filters.
        if (zoneCombo.getSelectedIndex() > 0) {
            filters.add(FilterFactory.eq("e.zona", zoneCombo.getSelectedItem()));
        }
        return filters;
    }

    @Override
    protected void onAdd() {
        SalarioMinimoDialog dialog = new SalarioMinimoDialog(getWindow(), getCompanyService());
        dialog.setFormTitle("Agregar Salario Mínimo");
        // If load returns false, the method returns before any service call or table change.
        if (!dialog.load(new SalarioMinimoDto())) {
            return;
        }
        // The row is read back by the id the dialog reports, so the model gets the stored entry
        // rather than the blank object passed to load.
        int id = dialog.getId();
        SalarioMinimoDto pojo = getCompanyService().findSalarioMinimo(CollectionUtils.toList(FilterFactory.eq("e.id", id)));
        getTable().getPojoModel().insertPojo(pojo);
    }

    @Override
    protected void onEdit() {
        SalarioMinimoDialog dialog = new SalarioMinimoDialog(getWindow(), getCompanyService());
        // A selected row is required, because its id is used after the dialog to re-read the saved
        // entry.
        SalarioMinimoDto pojo = getSelectedPojo();
        dialog.setFormTitle("Modificar Salario Mínimo");
        if (!dialog.load(pojo)) {
            return;
        }
        // Re-read after saving, so the row reflects what the service stored and not the edited
        // object.
        pojo = getCompanyService().findSalarioMinimo(CollectionUtils.toList(FilterFactory.eq("e.id", pojo.getId())));
        getTable().getPojoModel().updatePojo(pojo);
    }

    @Override
    protected void deleteSelected() {
        // Only the one row from getSelectedPojo is removed. The service delete runs before the
        // model delete, so if it throws, the row stays in the table.
        SalarioMinimoDto pojo = getSelectedPojo();
        if (JOptionPane.showConfirmDialog(getWindow(), "¿Desea eliminar el salario mínimo seleccionado?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        getCompanyService().deleteSalarioMinimo(pojo.getId());
        getTable().getPojoModel().deletePojo(pojo);
    }

    @Override
    protected int countPojos(List<Filter> filters) {
        return getCompanyService().countSalariosMinimos(filters);
    }

    @Override
    protected List<SalarioMinimoDto> fetchPojos(List<Filter> filters, List<Order> orders, int page, int page_size) {
        // The arguments are reordered here, because the service expects page_size ahead of page.
        return getCompanyService().findSalariosMinimos(filters, orders, page_size, page);
    }

    /**
     * Cancelling the year dialog does nothing. Otherwise the task runs on its own named thread so
     * the caller is not blocked, and it reports through the progress dialog it is given.
     */
    final void downloadMinimumWages() {
        YearSelectorDialog yearSelector = new YearSelectorDialog(getWindow());
        if (!yearSelector.showYearSelector()) {
            return;
        }
        int year = yearSelector.getSelectedYear();
        ProgressDialog progressDialog = new ProgressDialog(getWindow(), false);
        Thread downloadThread = new Thread(new InstallUrlTask(this, year, progressDialog));
        // A named thread is easy to pick out in thread dumps and logs.
        downloadThread.setName("DownloadSalarioMinimoThread");
        downloadThread.start();
        // The title and message are set only after start(), so the task may already be running and
        // reporting before this text appears. The chosen year shows in the message, so year 2024
        // gives "...del año 2024".
        progressDialog.updateTitleAndMessages("Actualizando Salarios Minimos", "Actualizando salarios mínimos del año " + year);
    }
}
