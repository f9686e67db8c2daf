/*
 * Shows global holidays in a paged table and lets the user add, edit, delete, export and download
 * them. The overrides supply this panel's toolbar, table columns, search options, filters and
 * service calls to PageableTablePanel. buildFilters joins the base search filters with a null
 * company id rule and the year combo's filter, and countPojos and fetchPojos hand filter lists to
 * the company service. The yearCombo field is shared state: createToolbar creates it and
 * buildFilters reads it. Add, edit and delete change the table model in place, and the download
 * runs on its own thread behind a progress dialog.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.cofac.dto.global.fiscal.DiaFestivoDto;
import com.belnovio.cofac.Con.actions.ExportAction;
import com.belnovio.cofac.Con.actions.FilterToggleAction;
import com.belnovio.cofac.Con.actions.MultiRowAction;
import com.belnovio.cofac.Con.actions.PageableTablePanel;
import com.belnovio.cofac.Con.actions.RegistrationAction;
import com.belnovio.cofac.Con.actions.SingleRowAction;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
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
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

/**
 * Lists holidays that have no company id, paged and filtered by the selected year and optional
 * reason text.
 */
public class HolidayPanel extends PageableTablePanel<DiaFestivoDto> {
    public HolidayPanel() {
        super(true);
    }

    @Override
    public String getTitle() {
        return "Global » Dias Festivos";
    }

    @Override
    public String getDescription() {
        return "Listado de dias festivos que aplican de manera global (a todas las empresas)";
    }

    @Override
    protected String getAddTooltip() {
        return "Agregar nuevo dia festivo";
    }

    @Override
    protected String getEditTooltip() {
        return "Modificar el dia festivo seleccionado";
    }

    @Override
    protected String getDeleteTooltip() {
        return "Eliminar el dia festivo seleccionado";
    }

    /**
     * Stays null until createToolbar runs, so buildFilters throws a NullPointerException if it is
     * called before the toolbar is built.
     */
    JComboBox yearCombo;

    @Override
    protected JPanel createToolbar(JPanel leftToolbar) {
        yearCombo = GuiUtils.createAutocompletionComboBox();
        // Fills the combo with year entries starting at 2014. fillYears decides what its two flags
        // add to the list.
        com.belnovio.cofac.util.FormUtils.fillYears(yearCombo, 2014, true, true);
        // The first year entry is the initial filter.
        yearCombo.setSelectedIndex(0);

        JPanel yearPanel = new JPanel(new MigLayout("insets 0"));
        yearPanel.add(GuiUtils.createBoldLabel("Año"), "wrap");
        yearPanel.add(yearCombo);

        JPanel toolbar = new JPanel(new MigLayout("insets 0"));
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportAction(this))));
        toolbar.add(new JSeparator(JSeparator.VERTICAL), "growy");
        toolbar.add(yearPanel);
        toolbar.add(new JSeparator(JSeparator.VERTICAL), "growy");
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new RegistrationAction(this))));
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new SingleRowAction(this))));
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new MultiRowAction(this))));
        toolbar.add(new JSeparator(JSeparator.VERTICAL), "growy");
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new DownloadHolidaysAction(this))));
        // The cast requires getMainComponent to return a JSplitPane, or a ClassCastException is
        // thrown here. The "push, align r" constraint moves the filter toggle to the far right of
        // the toolbar.
        toolbar.add(GuiUtils.reporteForm(new JToggleButton(new FilterToggleAction(this, (JSplitPane) getMainComponent(), getTablePanel(), getOptionsPanel()))), "push, align r");

        // Attached after the initial selection so building the toolbar does not trigger a reset.
        // Each later year change reloads the table.
        yearCombo.addActionListener(event -> reset());

        return toolbar;
    }

    @Override
    protected PojoTable createTable() {
        // The date column comes first, so it is column index 0, which is the index the default
        // sort uses.
        PojoTable table = new PojoTable(DiaFestivoDto.class, new PojoColumn[]{
                new DefaultPojoColumn("fecha", "Fecha", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)),
                new DefaultPojoColumn("motivo", "Motivo")
        }, false, true);
        // Newest dates come first by default.
        table.getPojoModel().addSort(0, PojoTableModel.SORT_DIR.DESC);
        return table;
    }

    @Override
    protected List<com.belnovio.cofac.filter.swing.FilterPropertyWrapper> createSearchOptions() {
        List<com.belnovio.cofac.filter.swing.FilterPropertyWrapper> list = new ArrayList<>();
        // The "e.motivo" path uses the same "e." prefix as the filters that buildFilters adds.
        list.add(new com.belnovio.cofac.filter.swing.FilterPropertyWrapper("Motivo", new TextFilterProperty("e.motivo", this)));
        return list;
    }

    @Override
    protected List<Filter> buildFilters() {
        List<Filter> pageFilters = super.buildFilters();
        // The superclass may return null when no search filters are set.
        if (pageFilters == null) {
            pageFilters = new ArrayList<>();
        }
        // Restricts the list to global holidays, meaning rows with a null company id.
        pageFilters.add(FilterFactory.isNull("e.empresaid"));
        // The year filter is added only when buildFilter returns one for the selected entry.
        com.belnovio.cofac.util2.CfdiReportUtils.addIfNotNull(pageFilters, com.belnovio.cofac.util.FormUtils.buildFilter((NamedObject) yearCombo.getSelectedItem(), null, "e.fecha"));
        return pageFilters;
    }

    @Override
    protected void onAdd() {
        com.belnovio.cofac.Con.addenda.attribute.HolidayDialog dialog = new com.belnovio.cofac.Con.addenda.attribute.HolidayDialog(getWindow(), getCompanyService(), 0);
        dialog.setFormTitle("Agregar Dia Festivo");
        // Nothing is built or inserted unless fillForm returns true, so a cancelled dialog leaves
        // the table unchanged.
        if (dialog.fillForm(null)) {
            DiaFestivoDto dia = new DiaFestivoDto();
            // The new row takes its id from the dialog, so it can later be edited or deleted by
            // that id.
            dia.setId(dialog.getId());
            dia.setFecha(dialog.getDate());
            dia.setMotivo(dialog.getReason());
            dia.setEmpresaId(0);
            // Inserted into the current page directly, without fetching again.
            getTable().getPojoModel().insertPojo(dia);
        }
    }

    @Override
    protected void onEdit() {
        // The selected object is changed in place and then passed to updatePojo to refresh its
        // row. No new object is created.
        DiaFestivoDto selected = getSelectedPojo();
        com.belnovio.cofac.Con.addenda.attribute.HolidayDialog dialog = new com.belnovio.cofac.Con.addenda.attribute.HolidayDialog(getWindow(), getCompanyService(), 0);
        dialog.setFormTitle("Modificar Dia Festivo");
        if (dialog.fillForm(selected)) {
            // Only the date and reason are copied back. The id and company id keep their old
            // values.
            selected.setFecha(dialog.getDate());
            selected.setMotivo(dialog.getReason());
            getTable().getPojoModel().updatePojo(selected);
        }
    }

    @Override
    protected void deleteSelected() {
        DiaFestivoDto selected = getSelectedPojo();
        // Any answer other than OK_OPTION returns before the service call, and that includes
        // closing the dialog (CLOSED_OPTION).
        if (JOptionPane.showConfirmDialog(getWindow(), "¿Desea eliminar el dia festivo seleccionado?", "Confirmación",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        // The service delete runs before the row is removed, so a failure leaves the row in place.
        getCompanyService().deleteDiaFestivo(selected.getId());
        getTable().getPojoModel().deletePojo(selected);
    }

    @Override
    protected int countPojos(List<Filter> pageFilters) {
        // Receives the same kind of filter list as fetchPojos, so the row count matches the rows
        // that can be paged through.
        return getCompanyService().countDiasFestivos(pageFilters);
    }

    @Override
    protected List<DiaFestivoDto> fetchPojos(List<Filter> pageFilters, List<Order> orders, int start, int pageSize) {
        // The service takes the page size before the start offset, the reverse of this method's
        // parameters.
        return getCompanyService().findDiasFestivos(pageFilters, orders, pageSize, start);
    }

    /**
     * Runs the download on its own thread so the window stays responsive. The thread only starts
     * after a year is confirmed.
     */
    final void downloadHolidays() {
        com.belnovio.cofac.Con.dialogs.YearSelectorDialog dialog = new com.belnovio.cofac.Con.dialogs.YearSelectorDialog(getWindow());
        // A false result means no year was confirmed, so no dialog or thread is created.
        if (!dialog.showYearSelector()) {
            return;
        }

        int year = dialog.getSelectedYear();

        com.belnovio.cofac.Con.dialogs2.ProgressDialog progressDialog = new com.belnovio.cofac.Con.dialogs2.ProgressDialog(getWindow(), false);
        // The task gets this panel, the chosen year and the progress dialog, which is the only
        // link between the worker and the window.
        Thread thread = new Thread(new ImportDownloadTask(this, year, progressDialog));
        // The fixed name makes the worker easy to find in thread dumps.
        thread.setName("DownloadDiaFestivoThread");
        thread.start();

        // The title and message are set after start(), so the worker can already be running when
        // they are shown.
        progressDialog.updateTitleAndMessages("Actualizando Dias Festivos", "Actualizando dias festivos del año " + year);
    }

}
