/*
 * Paged table of employment subsidy rate entries, narrowed by a year and a periodicity chosen in
 * toolbar combos. buildFilters adds the combo choices to the base filters, and that list drives
 * countPojos and fetchPojos against the company service; any combo change calls reset. Add, edit
 * and delete go through the service and then patch the table model one row at a time instead of
 * reloading it. downloadSubsidyTable asks for a year and runs the download on a background thread
 * while a progress dialog shows.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.cofac.dto.global.fiscal.SubsidioEmpleoDto;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.Con.actions.RegistrationAction;
import com.belnovio.cofac.Con.actions.SingleRowAction;
import com.belnovio.cofac.Con.actions.ExportAction;
import com.belnovio.cofac.Con.actions.MultiRowAction;
import com.belnovio.cofac.Con.actions.PageableTablePanel;
import com.belnovio.cofac.Con.addenda.attribute.SubsidioEmpleoDialog;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.Con.dialogs.YearSelectorDialog;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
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

public class SubsidyTablePage extends PageableTablePanel<SubsidioEmpleoDto> {

    /**
     * Built in createToolbar; buildFilters expects its items to be NamedObject years.
     */
    JComboBox yearCombo;
    /**
     * Index 0 is the "Todas" entry, meaning no periodicity filter.
     */
    JComboBox periodicityCombo;

    public SubsidyTablePage() {
        super(true);
    }

    @Override
    public String getTitle() {
        return "Global » Tablas de Subsidio al Empleo";
    }

    @Override
    public String getDescription() {
        return "Maneja las tarifas de Subsidio al Empleo aplicables a retenciones";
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
    protected JPanel createToolbar(JPanel toolbar) {
        yearCombo = GuiUtils.createAutocompletionComboBox();
        periodicityCombo = GuiUtils.createAutocompletionComboBox();
        periodicityCombo.addItem("Todas");
        periodicityCombo.addItem("Diaria");
        periodicityCombo.addItem("Semanal");
        periodicityCombo.addItem("Decenal");
        periodicityCombo.addItem("Quincenal");
        periodicityCombo.addItem("Mensual");
        FormUtils.fillYears(yearCombo, 2014, true, true);
        yearCombo.setSelectedIndex(0);
        periodicityCombo.setSelectedIndex(0);

        JPanel filters = new JPanel(new MigLayout("insets 0"));
        filters.add(GuiUtils.createBoldLabel("Año"));
        filters.add(GuiUtils.createBoldLabel("Periodicidad"), "wrap");
        filters.add(yearCombo);
        filters.add(periodicityCombo);

        toolbar = new JPanel(new MigLayout("insets 0"));
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportAction(this))));
        toolbar.add(new JSeparator(JSeparator.VERTICAL), "growy");
        toolbar.add(filters);
        toolbar.add(new JSeparator(JSeparator.VERTICAL), "growy");
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new RegistrationAction(this))));
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new SingleRowAction(this))));
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new MultiRowAction(this))));
        toolbar.add(new JSeparator(JSeparator.VERTICAL), "growy");
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new SubsidyTablesDownloadMenuAction(this))));

        // Listeners are attached only after the combos are filled and preselected, so building the
        // toolbar does not trigger reset.
        yearCombo.addActionListener(e -> reset());
        periodicityCombo.addActionListener(e -> reset());
        return toolbar;
    }

    @Override
    protected PojoTable createTable() {
        // Money limits and subsidy use the million format renderer.
        PojoTable table = new PojoTable(SubsidioEmpleoDto.class, new PojoColumn[]{
                new DefaultPojoColumn("periodicidad", "Periodicidad"), new DefaultPojoColumn("anio", "Año"),
                new DefaultPojoColumn("limiteInferior", "Límite Inferior", CellRendererFactory.of(FormatUtils.MillionFormat)),
                new DefaultPojoColumn("limiteSuperior", "Límite Superior", CellRendererFactory.of(FormatUtils.MillionFormat)),
                new DefaultPojoColumn("subsidio", "Subsidio", CellRendererFactory.of(FormatUtils.MillionFormat))}, false, true);
        // Rows sort by year (column 1) descending first, then by periodicity, so the newest year's
        // entries come first.
        table.getPojoModel().addSort(1, PojoTableModel.SORT_DIR.DESC);
        table.getPojoModel().addSort(0);
        return table;
    }

    @Override
    protected List<Filter> buildFilters() {
        // The base filters may be null, so an empty list is made to hold the combo filters.
        List<Filter> filters = super.buildFilters();
        if (filters == null) {
            filters = new ArrayList<>();
        }
        NamedObject e = (NamedObject) yearCombo.getSelectedItem();
        // Only a positive year id adds a year filter; any entry with id zero or less shows all
        // years.
        if (e.getId() > 0) {
            filters.add(FilterFactory.eq("e.anio", e.getId()));
        }
        if (periodicityCombo.getSelectedIndex() > 0) {
            // The filter compares the stored periodicity to the combo text, for example "Semanal"
            // at index 2.
            filters.add(FilterFactory.eq("e.periodicidad", periodicityCombo.getSelectedItem()));
        }
        return filters;
    }

    @Override
    protected void onAdd() {
        SubsidioEmpleoDialog dialog = new SubsidioEmpleoDialog(getWindow(), getCompanyService());
        dialog.setFormTitle("Agregar Subsidio");
        // A false result leaves the table unchanged, as when the dialog is closed without saving.
        if (!dialog.loadSubsidio(null)) {
            return;
        }
        int id = dialog.getId();
        // The saved row is fetched again by its new id so the table shows the values the service
        // stored, then inserted without reloading the page.
        SubsidioEmpleoDto pojo = getCompanyService().findSubsidioEmpleo(FilterBuilders.byId(id));
        getTable().getPojoModel().insertPojo(pojo);
    }

    @Override
    protected void onEdit() {
        // Uses the single selected row; the dialog edits it and the refreshed copy replaces it in
        // the model.
        SubsidioEmpleoDto pojo = getSelectedPojo();
        SubsidioEmpleoDialog dialog = new SubsidioEmpleoDialog(getWindow(), getCompanyService());
        dialog.setFormTitle("Modificar Subsidio");
        if (!dialog.loadSubsidio(pojo)) {
            return;
        }
        pojo = getCompanyService().findSubsidioEmpleo(FilterBuilders.byId(pojo.getId()));
        getTable().getPojoModel().updatePojo(pojo);
    }

    @Override
    protected void deleteSelected() {
        if (JOptionPane.showConfirmDialog(getWindow(), "¿Desea eliminar las entradas de Subsidio seleccionadas?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        // Each entry is deleted on the service before leaving the model; if a service call throws,
        // entries already processed stay deleted.
        for (SubsidioEmpleoDto pojo : getSelectedPojos()) {
            getCompanyService().deleteSubsidioEmpleo(pojo.getId());
            getTable().getPojoModel().deletePojo(pojo);
        }
    }

    @Override
    protected int countPojos(List<Filter> filters) {
        return getCompanyService().countSubsidiosEmpleo(filters);
    }

    @Override
    protected List<SubsidioEmpleoDto> fetchPojos(List<Filter> filters, List<Order> orders, int page, int page_size) {
        // The service takes page size before page number, the reverse of this method's parameters.
        return getCompanyService().findSubsidiosEmpleo(filters, orders, page_size, page);
    }

    final void downloadSubsidyTable() {
        YearSelectorDialog yearSelector = new YearSelectorDialog(getWindow());
        // Nothing happens if no year is confirmed.
        if (!yearSelector.showYearSelector()) {
            return;
        }
        int year = yearSelector.getSelectedYear();
        ProgressDialog progressDialog = new ProgressDialog(getWindow(), false);
        // The download runs on its own named thread, keeping the Swing event thread free while the
        // task reports through the progress dialog.
        Thread downloadThread = new Thread(new UninstallUrlTask(this, year, progressDialog));
        downloadThread.setName("DownloadTablaSubsidioThread");
        downloadThread.start();
        // The title and message are set after the thread starts, so they name the chosen year
        // while the task is already running.
        progressDialog.updateTitleAndMessages("Actualizando Tabla de Subsidio", "Actualizando Tabla del subsidio al empleo para el año " + year);
    }
}
