/*
 * Paged catalog panel for product attributes, built on PojoPagedPanel. The base class drives
 * paging through countPojos and loadPojos with the active filters. Add, edit and delete go through
 * a dialog or the record service and then update the table model in place. After a dialog saves,
 * the row is fetched again by id from the query service, so the table shows the stored values.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.dto.empresa.inventarios.AtributoProductoDto;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.Catalogos.AttributeDialog;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public class AttributeCatalogPanel extends PojoPagedPanel<AtributoProductoDto> {
    public AttributeCatalogPanel() {
        super(false, true);
    }

    public String getTitle() {
        return "Empresa » Catálogo de Atributos";
    }

    public String getDescription() {
        return "Administra los diferentes atributos que los productos pueden poseer";
    }

    protected String getAddDescription() {
        return "Agregar nuevo atributo";
    }

    public String getEditDescription() {
        return "Modificar información del atributo seleccionada";
    }

    public String getDeleteDescription() {
        return "Eliminar el atributo seleccionado";
    }

    /**
     * Two columns: the attribute name and its cached comma-separated list of values.
     */
    protected PojoTable createTable() {
        PojoColumn[] columns = new PojoColumn[] {
                new DefaultPojoColumn("nombre", "Nombre", "Nombre del atributo"),
                new DefaultPojoColumn("cache", "Valores", "Listado separado por coma de los valores del atributo") };
        return new PojoTable(AtributoProductoDto.class, columns, false, true);
    }

    @Override
    protected List<FilterPropertyWrapper> createFilters() {
        List<FilterPropertyWrapper> filters = new ArrayList<>();
        // The only filter matches text against the "e.nombre" query path and receives this panel.
        filters.add(new FilterPropertyWrapper("Nombre", new TextFilterProperty("e.nombre", this)));
        return filters;

    }

    protected void onAdd() {
        AttributeDialog dlg = new AttributeDialog(getWindow(), getRecordService());
        dlg.setFormTitle("Agregar Atributo");
        // Passing null opens the dialog for a new attribute. Only when it returns true is the new
        // id read and the row fetched and inserted.
        if (dlg.loadAtributo(null)) {
            int idAttribute = dlg.getId();
            AtributoProductoDto attribute = getQueryService()
                    .findAtributoProducto(FilterBuilders.byId(idAttribute));
            // Inserts the fetched row directly and then calls refresh, so the new attribute is
            // visible without waiting for a page reload.
            getTable().getPojoModel().insertPojo(attribute);
            refresh();
        }
    }

    protected void onDoubleClick() {
        AtributoProductoDto attribute = getSelectedDto();
        AttributeDialog dlg = new AttributeDialog(getWindow(), getRecordService());
        dlg.setFormTitle("Modificar Atributo");
        // Edits refetch by the selected attribute's id and replace the row through updatePojo.
        // Unlike onAdd, no refresh follows.
        if (dlg.loadAtributo(attribute)) {
            AtributoProductoDto updatedAttribute = getQueryService()
                    .findAtributoProducto(FilterBuilders.byId(attribute.getId()));
            getTable().getPojoModel().updatePojo(updatedAttribute);
        }
    }

    protected void deleteSelected() {
        AtributoProductoDto attribute = getSelectedDto();
        // Any answer other than OK, including closing the dialog, leaves the attribute untouched.
        if (JOptionPane.OK_OPTION != JOptionPane.showConfirmDialog(getWindow(),
                        "Desea eliminar el atributo seleccionado", "Confirmación",
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE)) {
            return;
        }
        // The attribute is deactivated through the record service, not removed. It is then dropped
        // from the model, and the data is reloaded so paging and counts stay consistent.
        getRecordService().deactivateAtributoProducto(attribute.getId());
        getTable().getPojoModel().deletePojo(attribute);
        refreshData();
    }

    @Override
    protected int countPojos(List<Filter> filters) {
        return getQueryService().countAtributosProducto(filters);
    }

    @Override
    protected List<AtributoProductoDto> loadPojos(List<Filter> filters, List<Order> order, int first, int max) {
        // the service takes the page size before the offset
        return getQueryService().findAtributosProducto(filters, order, max, first);
    }

}
