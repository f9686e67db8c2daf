/*
 * Shows the chart of accounts as a paged, filterable table of CuentaContableDto rows. createTable
 * and createFilters use the e. prefix for the account's own properties and s. for its parent
 * account, so filter paths and export fields line up. Each filter property is given this page as
 * its listener, and any change it reports makes propertyChange call reset. Totals come from
 * countPojos and each page of rows from loadPojos, both answered by the data service with the same
 * filter list.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.partidas.table.ColumnBuilder;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.common.dto.AbstractDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.swing.filter.BooleanFilterProperty;
import com.belnovio.common.swing.filter.ComboFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

public class AccountCatalogPage extends PojoPagedPanel
        implements PropertyChangeListener {
    JFileChooser fileChooser;

    public AccountCatalogPage() {
        super(false, true);
    }

    @Override
    public String getTitle() {
        return "Empresa » Listado de Cuentas Contables";
    }

    @Override
    public String getDescription() {
        return "Administra el catálogo de cuentas contables";
    }

    @Override
    protected String getAddDescription() {
        return "Agregar una nueva cuenta contable";
    }

    @Override
    public String getEditDescription() {
        return "Modificar información de la cuenta contable seleccionada";
    }

    @Override
    public String getDeleteDescription() {
        return "Eliminar la cuenta contable seleccionada";
    }

    /**
     * Lays out the bottom bar with the reset button on the left and the filter-navigator toggle on
     * the right. An empty label that takes all the spare width pushes the toggle to the right
     * edge.
     */
    @Override
    protected JPanel createButtonPanel(JPanel searchPanel) {
        var southComponent = new JPanel(new MigLayout("insets 0"));
        southComponent.add(GuiUtils
                .reporteForm(GuiUtils.createButton(new ResetAction(this))));
        southComponent.add(new JLabel(), "width 100%");
        // The content component is cast to JSplitPane, so the base class must build its content as
        // a split pane or this throws ClassCastException.
        southComponent
                .add(GuiUtils.reporteForm(new JToggleButton(
                        new NavigatorFilterAction(this,
                                (JSplitPane) getContentComponent(), getTablePanel(),
                                getSearchPanel()))));
        return southComponent;
    }

    @Override
    protected PojoTable createTable() {
        // Each column ties a DTO property, its first argument, to a header and a tooltip.
        // setExportFields gives the query path linked to that column for export.
        var columns = new ArrayList<PojoColumn>();
        columns.add(new ColumnBuilder("cuenta", "Cuenta", "Número de la cuenta")
                .setExportFields("e.cuenta"));
        columns.add(new ColumnBuilder("nombre", "Nombre", "Nombre de la cuenta")
                .setExportFields("e.nombre"));
        columns.add(new ColumnBuilder("naturaleza", "Naturaleza", "Naturaleza de la cuenta")
                .setExportFields("e.naturaleza"));
        columns.add(new ColumnBuilder("tipo", "Tipo", "Tipo de la cuenta")
                .setExportFields("e.tipo"));
        columns.add(new ColumnBuilder("mayor", "Mayor", "Indica si la cuenta es de mayor")
                .setExportFields("e.mayor"));
        columns.add(new ColumnBuilder("afectable", "Afectable", "Indica si la cuenta es afectable")
                .setExportFields("e.afectable"));
        columns.add(new ColumnBuilder("nivel", "Nivel", "Nivel de la cuenta")
                .setExportFields("e.nivel"));
        // The parent-account columns read from the s. alias rather than e., matching the Cuenta
        // Padre and Nombre Padre filters below.
        columns.add(
                new ColumnBuilder("subcuentaDeCuenta", "Cuenta Padre", "Número de la cuenta padre")
                        .setExportFields("s.cuenta"));
        columns.add(
                new ColumnBuilder("subcuentaDeNombre", "Nombre Padre", "Nombre de la cuenta padre")
                        .setExportFields("s.nombre"));
        // Registro is the only column with its own renderer, which formats its value with
        // FormatUtils.SimpleDateFormat.
        columns.add(
                new ColumnBuilder("registro", "Registro", "Fecha de registro de la cuenta", CellRendererFactory.of(FormatUtils.SimpleDateFormat))
                        .setExportFields("e.registro"));
        columns.add(
                new ColumnBuilder("inactiva", "Inactiva", "Indica si la cuenta está inactiva")
                        .setExportFields("e.inactiva"));

        // The column list is copied into an array of exactly its size before it is handed to the
        // table.
        return new PojoTable(CuentaContableDto.class,
                columns.toArray(new PojoColumn[columns.size()]), false, true);
    }

    @Override
    protected List<FilterPropertyWrapper> createFilters() {
        // Builds the search fields. Each property is passed this page, a PropertyChangeListener,
        // which is how an edit in any of them reaches propertyChange.
        var list = new ArrayList<FilterPropertyWrapper>();
        list.add(
                new FilterPropertyWrapper("Cuenta", new TextFilterProperty("e.cuenta", this)));
        list.add(
                new FilterPropertyWrapper("Nombre", new TextFilterProperty("e.nombre", this)));
        // Naturaleza and Tipo offer fixed option lists instead of free text, so only these exact
        // strings can be chosen.
        list.add(new FilterPropertyWrapper("Naturaleza",
                new ComboFilterProperty("e.naturaleza", this, new Object[]{"Deudora",
                        "Acreedora"})));
        list.add(new FilterPropertyWrapper("Tipo",
                new ComboFilterProperty("e.tipo", this, new Object[]{"Activo",
                        "Pasivo", "Capital", "Resultados", "Orden",
                        "Complementaria"})));
        list.add(new FilterPropertyWrapper("Cuenta Padre",
                new TextFilterProperty("s.cuenta", this)));
        list.add(new FilterPropertyWrapper("Nombre Padre",
                new TextFilterProperty("s.nombre", this)));
        // Afectable uses a boolean filter. Mayor, Nivel, Registro and Inactiva have columns but no
        // filter.
        list.add(new FilterPropertyWrapper("Afectable",
                new BooleanFilterProperty("e.afectable", this)));
        return list;
    }

    /**
     * Any property change triggers a full reset of the page, whatever its property name or values.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        reset();
    }

    @Override
    protected List<Filter> getFilters() {
        return super.getFilters();
    }

    /**
     * Counts matching accounts through the data service, using the same filter list that loadPojos
     * receives.
     */
    @Override
    protected int countPojos(List filters) {
        return getDataService().countCuentasContables(filters);
    }

    /**
     * findCuentasContables is passed pageCount before page, the reverse of this method's parameter
     * order.
     */
    @Override
    protected List loadPojos(List filters, List orders, int page, int pageCount) {
        return getDataService().findCuentasContables(filters, orders, pageCount, page);
    }

    /**
     * Casts each element to CuentaContableDto before handing it to asAccount, so a DTO of any
     * other type raises ClassCastException.
     */
    @Override
    protected AbstractDto prepareDto(AbstractDto element) {
        return asAccount((CuentaContableDto) element);
    }

    /**
     * Returns the account unchanged. Because it is protected, it is the point where a subclass can
     * adjust the DTO.
     */
    protected CuentaContableDto asAccount(CuentaContableDto element) {
        return element;
    }

    /**
     * newDto returns whatever createEmptyDto yields, and here that is null unless a subclass
     * overrides it.
     */
    @Override
    protected AbstractDto newDto() {
        return createEmptyDto();
    }

    protected CuentaContableDto createEmptyDto() {
        return null;
    }
}
