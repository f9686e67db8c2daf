/*
 * Manages the RVOE key catalog as a paged, filterable table of RvoeDto rows with add, edit and
 * delete. Add and edit open RvoeDialog. When the dialog returns true, the record is fetched again
 * from the data service and inserted into or updated in the table model, so the row reflects the
 * stored record. Deletion asks for confirmation, cancels the key through the record service and
 * removes the row. Counting and page loading go to the data service with the current filters.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.RefreshAction;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.Con.actions.RowObservingAction;
import com.belnovio.cofac.Con.actions.RowSelectionAction;
import com.belnovio.cofac.Con.Catalogos.RvoeDialog;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.dto.empresa.cfdi.iedu.RvoeDto;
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

public class RvoeCatalogPage extends PojoPagedPanel<RvoeDto> {
    public RvoeCatalogPage() {
        super(false, true);
    }

    @Override
    public String getTitle() {
        return "Empresa » Catálogo de Claves RVOE";
    }

    @Override
    public String getDescription() {
        return "Administra el listado de las claves RVOE de la insitución educativa";
    }

    @Override
    protected String getAddDescription() {
        return "Agregar una nueva clave RVOE";
    }

    @Override
    public String getEditDescription() {
        return "Modificar información de la clave RVOE seleccionada";
    }

    @Override
    public String getDeleteDescription() {
        return "Eliminar la clave RVOE seleccionada";
    }

    @Override
    protected JPanel createButtonPanel(JPanel searchPanel) {
        // The bottom bar holds reset, a vertical separator, refresh and the two row actions on the
        // left. An empty full-width label then pushes the filter-navigator toggle to the right.
        var southComponent = new JPanel(new MigLayout("insets 0"));
        southComponent.add(GuiUtils
                .reporteForm(GuiUtils.createButton(new ResetAction(this))));
        southComponent.add(new JSeparator(JSeparator.VERTICAL), "growy");
        southComponent
                .add(GuiUtils.reporteForm(GuiUtils.createButton(
                        new RefreshAction(this))));
        southComponent.add(GuiUtils
                .reporteForm(GuiUtils
                        .createButton(new RowObservingAction(this))));
        southComponent.add(GuiUtils
                .reporteForm(GuiUtils
                        .createButton(new RowSelectionAction(this))));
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
        // The columns show the key, its description and the disabled flag. Only the key and the
        // description are offered as filters.
        return new PojoTable(RvoeDto.class,
                new PojoColumn[]{
                        new DefaultPojoColumn("clave", "RVOE",
                                "Clave RVOE"),
                        new DefaultPojoColumn("descripcion", "Descripción"),
                        new DefaultPojoColumn("deshabilitado", "Deshabilitado",
                                "Indica que dejará de mostrarse como opción al dar de alta nuevos alumnos")},
                false, true);
    }

    @Override
    protected List<FilterPropertyWrapper> createFilters() {
        var list = new ArrayList<FilterPropertyWrapper>();
        list.add(
                new FilterPropertyWrapper("Clave", new TextFilterProperty("e.clave", this)));
        list.add(new FilterPropertyWrapper("Descripción",
                new TextFilterProperty("e.descripcion", this)));
        return list;
    }

    @Override
    protected void onAdd() {
        // The dialog receives both services. Calling loadRvoe with null opens it with no existing
        // key, and its boolean result decides whether the table changes.
        var dialog = new RvoeDialog(getWindow(), getDataService(), getRecordService());
        dialog.setFormTitle("Agregar Clave RVOE");
        if (dialog.loadRvoe(null)) {
            // The new row is read back by the id the dialog reports, inserted into the model and
            // followed by a refresh.
            var id = dialog.getRvoeId();
            var dto = getDataService().findRvoe(id);
            getTable().getPojoModel().insertPojo(dto);
            refresh();
        }
    }

    @Override
    protected void onDoubleClick() {
        // The selected DTO is passed to loadRvoe for editing. After a true result, the row is read
        // again by its id and replaced in the model without a full refresh.
        var dto = getSelectedDto();
        var dialog = new RvoeDialog(getWindow(), getDataService(), getRecordService());
        dialog.setFormTitle("Modificar Clave RVOE");
        if (dialog.loadRvoe(dto)) {
            var updatedDto = getDataService().findRvoe(dto.getId());
            getTable().getPojoModel().updatePojo(updatedDto);
        }
    }

    @Override
    protected void deleteSelected() {
        var selectedDto = getSelectedDto();
        // Nothing happens unless the user picks OK. Cancelling or closing the prompt leaves the
        // row in place.
        if (JOptionPane.showConfirmDialog(getWindow(),
                "Desea eliminar la clave RVOE seleccionada", "Confirmación",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION) {
            // The key is cancelled through the record service before the row leaves the model, and
            // then refreshData reloads the page.
            getRecordService().cancelRvoe(selectedDto.getId());
            getTable().getPojoModel().deletePojo(selectedDto);
            refreshData();
        }
    }

    @Override
    protected int countPojos(List<Filter> filters) {
        return getDataService().countRvoes(filters);
    }

    @Override
    protected List<RvoeDto> loadPojos(List<Filter> filters, List<Order> orders,
                                      int page, int pageCount) {
        // findRvoes is passed pageCount before page, the reverse of this method's parameter order.
        return getDataService().findRvoes(filters, orders, pageCount, page);
    }
}
