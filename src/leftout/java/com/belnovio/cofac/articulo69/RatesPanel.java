/*
 * Catalog panel for currency exchange rates against the peso. The toolbar adds a year selector, a
 * read-only Banxico token field, and buttons to generate the token or download rates. countRows
 * and loadRows query the service with the list built by getFilters, which always carries the
 * selected year. downloadRates runs a full import on a background thread when the catalog is
 * empty, and fetches one chosen month on the calling thread otherwise. Adding and editing rows do
 * nothing, and deleting removes the single selected rate.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.dto.global.fiscal.TipoCambioDto;
import com.belnovio.cofac.dialogs.YearMonthDialog;
import com.belnovio.cofac.empresa.ui.AbstractCatalogPanel;
import com.belnovio.cofac.empresa.ui.ActionButtonAction;
import com.belnovio.cofac.empresa.ui.AddAction;
import com.belnovio.cofac.empresa.ui.DeleteAction;
import com.belnovio.cofac.empresa.ui.EditAction;
import com.belnovio.cofac.empresa.ui.SplitToggleAction;
import com.belnovio.cofac.empresa.ui.progress.ProgressDialog;
import com.belnovio.cofac.settings.dialogs.TokenDialog;
import com.belnovio.cofac.search.filter.FilterEntry;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class RatesPanel extends AbstractCatalogPanel<TipoCambioDto> {

    /**
     * Built in buildToolbar; getFilters reads its selected NamedObject, so the toolbar must be
     * built before rows are counted or loaded.
     */
    JComboBox yearCombo;
    /**
     * Shows the stored Banxico token; it is made read-only, so only generateToken changes its
     * text.
     */
    JTextField tokenField;

    public RatesPanel() {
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
    protected String getAddLabel() {
        return "Agregar nuevo Tipo de Cambio";
    }

    @Override
    protected String getEditLabel() {
        return "Modificar el Tipo de Cambio seleccionado";
    }

    @Override
    protected String getDeleteLabel() {
        return "Eliminar el Tipo de Cambio seleccionado";
    }

    @Override
    protected JPanel buildToolbar(JPanel toolbar) {
        // The saved token is read from the service's configuration before the widgets exist, then
        // copied into the field below.
        final String token = getService().getConfigValue("__321__");
        yearCombo = GuiUtils.createAutocompletionComboBox();
        tokenField = GuiUtils.createTextField();
        // Fills the combo from CofacUtils using 2014 as the base year; the first entry is then
        // selected and becomes the default year filter.
        CofacUtils.fillYearCombo(yearCombo, 2014, true, true);
        yearCombo.setSelectedIndex(0);

        JPanel pnlyear = new JPanel(new MigLayout("insets 0"));
        pnlyear.add(GuiUtils.createBoldLabel("Año"), "wrap");
        pnlyear.add(yearCombo);

        tokenField.setText(token);

        JPanel pnltoken = new JPanel(new MigLayout("insets 0"));
        pnltoken.add(GuiUtils.createSimpleLabel("Token Banxico (requerido para la descarga)"), "wrap");
        // setReadOnly stops typed edits, so the shown token always comes from configuration or
        // from the token dialog.
        pnltoken.add(GuiUtils.setReadOnly(tokenField));

        final JPanel mainPanel = new JPanel(new MigLayout("insets 0"));
        mainPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ActionButtonAction(this))));
        mainPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        mainPanel.add(pnlyear);
        mainPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        mainPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditAction(this))));
        mainPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddAction(this))));
        mainPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteAction(this))));
        mainPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        mainPanel.add(pnltoken);
        mainPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new GenerateTokenAction(this))));
        mainPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new BanxicoDownloadAction(this))));
        // "push, align r" moves the split toggle to the right edge, apart from the catalog
        // buttons.
        mainPanel.add(GuiUtils
                .reporteForm(
                        new JToggleButton(new SplitToggleAction(this, (JSplitPane) getSplitPane(), getTablePanel(),
                                getFilterPanel()))),
                "push, align r");

        // Registered after setSelectedIndex(0), so the initial selection does not call reset while
        // the toolbar is still being built.
        yearCombo.addActionListener(e -> reset());

        return mainPanel;
    }

    @Override
    protected PojoTable createTable() {
        PojoTable table = new PojoTable(TipoCambioDto.class,
                new PojoColumn[] {
                        new DefaultPojoColumn("divisa", "Divisa"),
                        new DefaultPojoColumn("fecha", "Fecha", FormatUtils.SimpleDateFormat),
                        new DefaultPojoColumn("factor", "Factor", "Tipo de cambio factor",
                                FormatUtils.MillionFormatSixDigits) },
                false, true);
        // Column index 1 is the "fecha" column, so rows start with the newest date.
        table.getPojoModel().addSort(1, PojoTableModel.SORT_DIR.DESC);
        return table;
    }

    @Override
    protected List<FilterEntry> createFilters() {
        List<FilterEntry> filters = new ArrayList<FilterEntry>();
        filters.add(new FilterEntry("Divisa",
                new TextFilterProperty("e.divisa", this)));
        return filters;
    }

    @Override
    protected List<Filter> getFilters() {
        // The base class may return null; a fresh list is used then, so the year filter can always
        // be added.
        List<Filter> filters = super.getFilters();
        if (filters == null) {
            filters = new ArrayList<Filter>();
        }
        // The date filter on e.fecha is built from the selected year entry, with null passed as
        // the second argument.
        CurrencyUtils.addFilter(filters,
                CofacUtils.buildFilter((NamedObject) yearCombo.getSelectedItem(), null, "e.fecha"));
        return filters;
    }

    @Override
    protected void addRow() {}

    @Override
    protected void editRow() {
    }

    @Override
    protected void deleteRows() {
        // getSelectedPojo yields one row, so a single rate is deleted per confirmation.
        TipoCambioDto dto = getSelectedPojo();
        int opc = JOptionPane.showConfirmDialog(this.getOwnerWindow(), "¿Desea eliminar el Tipo de Cambio seleccionado?",
                "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        // With OK_CANCEL_OPTION the OK button returns OK_OPTION, which equals YES_OPTION (both 0);
        // cancel or closing the dialog returns early.
        if (opc != JOptionPane.YES_OPTION) {
            return;
        }
        getService().deleteTipoCambio(dto.getId());
        // The row is removed from the model directly instead of reloading, and only after the
        // service delete returns.
        this.getPojoTable().getPojoModel().deletePojo(dto);
    }

    @Override
    protected int countRows(List<Filter> filters) {
        return getService().countTiposCambio(filters);
    }

    @Override
    protected List<TipoCambioDto> loadRows(List<Filter> filters, List<Order> orders, int start, int page) {
        // The last two loadRows arguments reach the service in reverse order (page, then start),
        // as VacationTablePanel.loadRows also does.
        return getService().findTiposCambio(
                filters, orders, page, start);
    }

    void downloadRates() {

        // A count of zero with no filters means an empty catalog and triggers the full import; any
        // existing row selects the single-month path.
        if (getService().countTiposCambio((List<Filter>) null) == 0) {
            int opc = JOptionPane.showConfirmDialog(this.getOwnerWindow(),
                    "El catálogo está vacío, ¿Desea importar todos los tipos de cambios de Banxico"
                            + " (puede tardar algunos minutos)?",
                    "Descarga Total", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (opc != JOptionPane.YES_OPTION) {
                return;
            }
            // The dialog is created here and passed to the runnable, which updates and closes it.
            ProgressDialog progress = new ProgressDialog(this.getOwnerWindow());
            Thread t = new Thread(new BanxicoDownloadRunnable(this, progress));
            t.setName("TiposCambioBanxicoThread");
            // Started before progress.show; BanxicoDownloadRunnable sleeps 500 ms before touching
            // this dialog.
            t.start();
            progress.show("Descargando...",
                    "Importanción inicial tipos de cambio");
        } else {
            YearMonthDialog dialog = new YearMonthDialog(this.getOwnerWindow());
            dialog.setHeading("Seleccione un mes para la descarga");
            if (!dialog.confirm()) {
                return;
            }
            // Turns the chosen year and month into a start and end Date pair; dates[0] and
            // dates[1] bound the download.
            Date[] dates = CofacUtils.getDateRange(dialog.getYear(), dialog.getMonth());
            // Unlike the full import, this runs on the calling thread, so the panel waits for the
            // month's download to finish.
            int total = getService().createOrUpdate(dates[0], dates[1]);
            // The table is reset only when at least one record changed, but the count message is
            // shown even for 0.
            if (total > 0) {
                reset();
            }
            JOptionPane.showMessageDialog(this.getOwnerWindow(),
                    "Se crearon o actualizaron " + Integer.toString(total) + " registros",
                    "Mensaje", JOptionPane.INFORMATION_MESSAGE);

        }
    }

    void generateToken() {
        TokenDialog dialog = new TokenDialog(this.getOwnerWindow(), getService());
        // Cancelling the dialog leaves the field unchanged.
        if (dialog.isConfirmed()) {
            this.tokenField.setText(dialog.getToken());
        }
    }

}
