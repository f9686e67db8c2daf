/*
 * Paged table of currency exchange rates against the Mexican peso, with add, edit and delete
 * dialogs and a download from Banxico. Each query combines the superclass filters with the year
 * chosen in the toolbar combo, and the currency text filter is offered as a search option. Add and
 * edit re-read the saved row from the company service by id before placing it in the table. Delete
 * removes the row only after the service call returns. The download either imports everything on a
 * background thread when the catalog is empty, or asks for a single month.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.cofac.Con.actions.ExportAction;
import com.belnovio.cofac.Con.actions.FilterToggleAction;
import com.belnovio.cofac.Con.actions.MultiRowAction;
import com.belnovio.cofac.Con.actions.PageableTablePanel;
import com.belnovio.cofac.Con.actions.RegistrationAction;
import com.belnovio.cofac.Con.actions.SingleRowAction;
import com.belnovio.cofac.Con.addenda.attribute.BanxicoTokenDialog;
import com.belnovio.cofac.Con.addenda.attribute.ExchangeRateDialog;
import com.belnovio.cofac.Con.dialogs.MonthYearDialog;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.dto.global.fiscal.TipoCambioDto;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.tuple.Pair;

public class ExchangeRatePanel extends PageableTablePanel<TipoCambioDto> {

    /**
     * Currencies offered in the add and edit dialogs. getCurrencies loads them on first use and
     * keeps them for the panel's lifetime, so currencies added to the catalog later won't appear
     * until a new panel is built.
     */
    List<MonedaDto> currencies;
    /**
     * Its selected NamedObject becomes the e.fecha filter in buildFilters.
     */
    JComboBox yearCombo;
    /**
     * Shown read-only, so the user can change it only through the token dialog.
     */
    JTextField tokenField;

    public ExchangeRatePanel() {
        super(true);
    }

    @Override
    public String getTitle() {
        return "Global » Tipos de Cambio";
    }

    @Override
    public String getDescription() {
        return "Listado de los tipos de cambio de divisas con el peso mexicano";
    }

    @Override
    protected String getAddTooltip() {
        return "Agregar nuevo Tipo de Cambio";
    }

    @Override
    protected String getEditTooltip() {
        return "Modificar el Tipo de Cambio seleccionado";
    }

    @Override
    protected String getDeleteTooltip() {
        return "Eliminar el Tipo de Cambio seleccionado";
    }

    @Override
    protected JPanel createToolbar(JPanel parent) {
        // Read once when the toolbar is built and shown read-only. After that only editBanxicoToken
        // changes the field's text.
        String token = getCompanyService().findNameToken("__321__");

        yearCombo = GuiUtils.createAutocompletionComboBox();
        tokenField = GuiUtils.createTextField();
        // The years start at 2014; index 0 is whatever item fillYears puts first.
        FormUtils.fillYears(yearCombo, 2014, true, true);
        yearCombo.setSelectedIndex(0);

        JPanel selectorPanel = new JPanel(new MigLayout("insets 0"));
        selectorPanel.add(GuiUtils.createBoldLabel("Año"), "wrap");
        selectorPanel.add(yearCombo);

        tokenField.setText(token);

        JPanel tokenPanel = new JPanel(new MigLayout("insets 0"));
        tokenPanel.add(GuiUtils.createSimpleLabel("Token Banxico (requerido para la descarga)"), "wrap");
        tokenPanel.add(GuiUtils.setReadOnly(tokenField));

        JPanel toolbar = new JPanel(new MigLayout("insets 0"));
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportAction(this))));
        toolbar.add(new JSeparator(JSeparator.VERTICAL), "growy");
        toolbar.add(selectorPanel);
        toolbar.add(new JSeparator(JSeparator.VERTICAL), "growy");
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new RegistrationAction(this))));
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new SingleRowAction(this))));
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new MultiRowAction(this))));
        toolbar.add(new JSeparator(JSeparator.VERTICAL), "growy");
        toolbar.add(tokenPanel);
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new GenerateTokenAction(this))));
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new DownloadExchangeRatesAction(this))));
        // The main component is cast to JSplitPane, so this line throws ClassCastException if the
        // base panel's main component is ever a different type.
        toolbar.add(GuiUtils.reporteForm(new JToggleButton(new FilterToggleAction(this, (JSplitPane) getMainComponent(), getTablePanel(), getOptionsPanel()))), "push, align r");

        // The listener is attached last, so the setSelectedIndex(0) above does not call reset()
        // while the toolbar is still being built. From here on, every year change calls reset().
        yearCombo.addActionListener(evt -> reset());
        return toolbar;
    }

    @Override
    protected PojoTable createTable() {
        PojoTable table = new PojoTable(TipoCambioDto.class, new PojoColumn[]{
                new DefaultPojoColumn("divisa", "Divisa"),
                new DefaultPojoColumn("fecha", "Fecha", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)),
                new DefaultPojoColumn("factor", "Factor", "Tipo de cambio factor", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits))},
                false, true);
        // Column 1 is fecha, so rows are listed newest first.
        table.getPojoModel().addSort(1, PojoTableModel.SORT_DIR.DESC);
        return table;
    }

    @Override
    protected List<FilterPropertyWrapper> createSearchOptions() {
        List<FilterPropertyWrapper> td = new ArrayList<>();
        td.add(new FilterPropertyWrapper("Divisa", new TextFilterProperty("e.divisa", this)));
        return td;
    }

    @Override
    protected List<Filter> buildFilters() {
        // The superclass may return null, so a fresh list is created before the year filter is
        // added.
        List<Filter> filters = super.buildFilters();
        if (filters == null) {
            filters = new ArrayList<>();
        }

        // buildFilter receives the selected year, null and the property e.fecha. When buildFilter
        // returns null, addIfNotNull drops it and the query has no year condition.
        CfdiReportUtils.addIfNotNull(filters, FormUtils.buildFilter((NamedObject) yearCombo.getSelectedItem(), null, "e.fecha"));
        return filters;
    }

    /**
     * Caches the service's currency list with the codes MXN and XXX removed, so neither is ever
     * offered as a rate's currency.
     */
    private List<MonedaDto> getCurrencies() {
        if (this.currencies == null) {
            this.currencies = getCompanyService().listMonedas().stream()
                    .filter(dto -> !"MXN".equals(dto.getCodigo()))
                    .filter(dto -> !"XXX".equals(dto.getCodigo()))
                    .collect(Collectors.toList());
        }
        return this.currencies;
    }

    @Override
    protected void onAdd() {
        ExchangeRateDialog dialog = new ExchangeRateDialog(getWindow(), getCompanyService(), getCurrencies());
        dialog.setFormTitle("Agregar Tipo de Cambio");

        TipoCambioDto dto = new TipoCambioDto();
        // New rates open with USD preselected in the dialog.
        dto.setDivisa("USD");

        // When populate returns false, nothing is inserted. When it returns true, the row is
        // re-read by the id the dialog reports, so the table shows the stored record rather than
        // the form object.
        if (dialog.populate(dto)) {
            dto = getCompanyService().findTipoCambio(Filters.on().eq("e.id", dialog.getId()).get());
            getTable().getPojoModel().insertPojo(dto);
        }
    }

    @Override
    protected void onEdit() {
        TipoCambioDto dto = getSelectedPojo();
        ExchangeRateDialog dialog = new ExchangeRateDialog(getWindow(), getCompanyService(), getCurrencies());
        dialog.setFormTitle("Modificar Tipo de Cambio");
        if (dialog.populate(dto)) {
            // Re-read by the same id so that updatePojo replaces the row with the stored values.
            dto = getCompanyService().findTipoCambio(Filters.on().eq("e.id", dto.getId()).get());
            getTable().getPojoModel().updatePojo(dto);
        }
    }

    @Override
    protected void deleteSelected() {
        TipoCambioDto dto = getSelectedPojo();
        // Any answer other than OK, including closing the dialog, leaves the rate in place.
        if (JOptionPane.showConfirmDialog(getWindow(), "¿Desea eliminar el Tipo de Cambio seleccionado?", "Confirmación",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }

        // The service delete runs first; if it throws, deletePojo is never reached and the row
        // stays visible.
        getCompanyService().deleteTipoCambio(dto.getId());
        getTable().getPojoModel().deletePojo(dto);
    }

    @Override
    protected int countPojos(List<Filter> filters) {
        return getCompanyService().countTiposCambio(filters);
    }

    @Override
    protected List<TipoCambioDto> fetchPojos(List<Filter> filters, List<Order> orders, int page, int pageSize) {
        return getCompanyService().findTiposCambio(filters, orders, pageSize, page);
    }

    final void downloadExchangeRates() {
        // A null filter list counts the whole catalog, ignoring the year and currency filters on
        // screen. A count of zero takes the full-import path.
        int count = getCompanyService().countTiposCambio((List<Filter>) null);
        if (count == 0) {
            if (JOptionPane.showConfirmDialog(getWindow(), "El catálogo está vacío, ¿Desea importar todos los tipos de cambios de Banxico (puede tardar algunos minutos)?",
                    "Descarga Total", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
                return;
            }

            ProgressDialog pd = new ProgressDialog(getWindow());
            // ExchangeRateDownloadTask receives this panel and the dialog and runs off the event
            // thread under a fixed thread name. The progress texts are set only after start()
            // returns.
            Thread thread = new Thread(new ExchangeRateDownloadTask(this, pd));
            thread.setName("TiposCambioBanxicoThread");
            thread.start();
            pd.updateTitleAndMessages("Descargando...", "Importanción inicial tipos de cambio");
        } else {
            MonthYearDialog dialog = new MonthYearDialog(getWindow());
            dialog.setFormDescription("Seleccione un mes para la descarga");
            if (dialog.showValidated()) {
                // Turns the chosen year and month into a pair of dates; the left and right dates
                // go to the service count below.
                Pair<LocalDate, LocalDate> info = FormUtils.periodLocalDates(dialog.getSelectedYear(), dialog.getSelectedMonth());
                // The number shown to the user is whatever this count returns for the date range.
                // reset() runs only when the count is positive, but the message appears either
                // way, for example "Se crearon o actualizaron 0 registros" when the count is zero.
                count = getCompanyService().countFestivosBetween(info.getLeft(), info.getRight());
                if (count > 0) {
                    reset();
                }

                JOptionPane.showMessageDialog(getWindow(), "Se crearon o actualizaron " + Integer.toString(count) + " registros",
                        "Mensaje", JOptionPane.INFORMATION_MESSAGE);
            }
        }

    }

    final void editBanxicoToken() {
        // No show call follows. The outcome is read from isConfirmed right after construction, and
        // on confirmation only the displayed field is updated here.
        BanxicoTokenDialog dialog = new BanxicoTokenDialog(getWindow(), getCompanyService());
        if (dialog.isConfirmed()) {
            tokenField.setText(dialog.getToken());
        }
    }
}
