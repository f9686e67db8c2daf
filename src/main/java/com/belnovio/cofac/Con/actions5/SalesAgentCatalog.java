/*
 * Paged catalog of the company's sales agents on a PojoPagedPanel typed to AgenteVentasDto, with
 * name and alias filters and a three-column table. Add and edit go through AgenteVentasDialog,
 * then refetch the saved agent by id. Delete deactivates the selected agent after confirmation.
 * Edit only patches the model row, while add also calls refresh() and delete also calls
 * reloadData() after changing the model.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.RefreshAction;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.Con.actions.RowObservingAction;
import com.belnovio.cofac.Con.actions.RowSelectionAction;
import com.belnovio.cofac.Con.Catalogos.AgenteVentasDialog;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.dto.empresa.ventas.AgenteVentasDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

public class SalesAgentCatalog extends PojoPagedPanel<AgenteVentasDto> {
    public SalesAgentCatalog() {
        super(false, true);
    }

    @Override
    public String getTitle() {
        return "Empresa » Catálogo de Agentes de Ventas";
    }

    @Override
    public String getDescription() {
        return "Administra el listado de los agentes de ventas de la empresa";
    }

    @Override
    protected String getAddDescription() {
        return "Agregar nuevo Agente de Ventas";
    }

    @Override
    public String getEditDescription() {
        return "Modificar información del Agente de Ventas seleccionado";
    }

    @Override
    public String getDeleteDescription() {
        return "Eliminar el Agente de Ventas seleccionado";
    }

    @Override
    protected JPanel createButtonPanel(JPanel searchPanel) {
        JPanel button_panel = new JPanel(new MigLayout("insets 0"));
        button_panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(this))));
        // A gap of 5 sits on each side of the vertical separator, and growy stretches it to the
        // bar's height.
        button_panel.add(new JSeparator(JSeparator.VERTICAL), "gapleft 5, gapright 5, growy");
        button_panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RefreshAction(this))));
        button_panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RowObservingAction(this))));
        button_panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RowSelectionAction(this))));
        // The filler label takes the spare width, so the filter toggle sits at the far right.
        button_panel.add(new JLabel(), "width 100%");
        button_panel.add(GuiUtils.reporteForm(new JToggleButton(
                new NavigatorFilterAction(this, (JSplitPane) getContentComponent(), getTablePanel(), getSearchPanel()))));
        return button_panel;
    }

    @Override
    protected PojoTable createTable() {
        // Only the name column has a tooltip; alias and disabled use the two-argument constructor
        // with just a header.
        PojoColumn[] columnas = new PojoColumn[]{
                    new DefaultPojoColumn("nombre", "Nombre", "Nombre del agente de ventas"),
                    new DefaultPojoColumn("alias", "Alias"),
                    new DefaultPojoColumn("deshabilitado", "Deshabilitado"),};

        return new PojoTable(AgenteVentasDto.class, columnas, false, true);
    }

    @Override
    protected List<FilterPropertyWrapper> createFilters() {
        // Only name and alias are searchable; the disabled flag is shown but has no filter.
        List<FilterPropertyWrapper> filters = new ArrayList<FilterPropertyWrapper>();
        filters.add(new FilterPropertyWrapper("Nombre", new TextFilterProperty("e.nombre", this)));
        filters.add(new FilterPropertyWrapper("Alias", new TextFilterProperty("e.alias", this)));
        return filters;
    }

    @Override
    protected void onAdd() {
        AgenteVentasDialog dialog = new AgenteVentasDialog(this.getWindow(), this.getCatalogoDao(), this.getRecordService());
        dialog.setFormTitle("Agregar Agente de Ventas");
        // On success the agent is fetched by id through FilterBuilders.byId and inserted, then
        // refresh() runs as well.
        if (dialog.load(null)) {
            int id = dialog.getId();
            AgenteVentasDto dto = this.getCatalogoDao().findAgenteVentas(FilterBuilders.byId(id));
            this.getTable().getPojoModel().insertPojo(dto);
            refresh();
        }
    }

    @Override
    protected void onDoubleClick() {
        // No cast is needed because the panel is generic on AgenteVentasDto.
        AgenteVentasDto dto = this.getSelectedDto();
        AgenteVentasDialog dialog = new AgenteVentasDialog(this.getWindow(), this.getCatalogoDao(), this.getRecordService());
        dialog.setFormTitle("Modificar Agente de Ventas");
        // A false result from load leaves the row untouched; otherwise the stored version replaces
        // it.
        if (dialog.load(dto)) {
            dto = this.getCatalogoDao().findAgenteVentas(FilterBuilders.byId(dto.getId()));
            this.getTable().getPojoModel().updatePojo(dto);
        }
    }

    @Override
    protected void deleteSelected() {
        // Acts only on the object returned by getSelectedDto.
        AgenteVentasDto dto = this.getSelectedDto();
        // YES_OPTION and OK_OPTION share the value 0 in JOptionPane, so OK proceeds, while cancel
        // or closing the dialog returns.
        if (JOptionPane.showConfirmDialog(this.getWindow(), "Desea eliminar el Agente de Ventas Seleccionado", "Confirmación",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }
        // The agent is deactivated before its row leaves the model, and reloadData then runs.
        this.getRecordService().deactivateAgenteVentas(dto.getId());
        this.getTable().getPojoModel().deletePojo(dto);
        this.reloadData();
    }

    @Override
    protected int countPojos(List<Filter> appliedFilters) {
        return this.getCatalogoDao().countAgentesVentas(appliedFilters);
    }

    @Override
    protected List<AgenteVentasDto> loadPojos(List<Filter> appliedFilters, List<Order> orders, int firstResult, int maxResults) {
        // The DAO receives maxResults before firstResult, the reverse of this method's parameter
        // order.
        return this.getCatalogoDao().findAgentesVentas(appliedFilters, orders, maxResults, firstResult);
    }
}
