/*
 * Paged admin screen for warehouses with a three-column table, text filters on clave and
 * descripcion, and add, edit and delete handlers that go through WarehouseDialog and the panel's
 * services. After an add or an edit, the affected row is fetched again by id from the query
 * service, so the table shows stored values rather than the dialog's copy. Counting and paging are
 * delegated to the query service with the filters the base panel supplies.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.empresa.ui.sales.returns.WarehouseDialog;
import com.belnovio.cofac.core.filters.FilterEntry;
import com.belnovio.cofac.dto.empresa.inventarios.AlmacenProductoDto;
import com.belnovio.cofac.empresa.ui.BaseReportPanel;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public class WarehouseAdminPanel extends BaseReportPanel<AlmacenProductoDto> {

    public WarehouseAdminPanel() {
        super(false, true);
    }

    @Override
    public String getTitle() {
        return "Punto de Venta » Almacenes";
    }

    @Override
    public String getDescription() {
        return "Administrador de almacenes";
    }

    @Override
    protected String getAddText() {
        return "Agregar nuevo almacén";
    }

    @Override
    protected String getEditText() {
        return "Modificar información del almacén seleccionado";
    }

    @Override
    protected String getDeleteText() {
        return "Eliminar el almacén seleccionado";
    }

    @Override
    protected PojoTable createTable() {
        return new PojoTable(AlmacenProductoDto.class, new PojoColumn[]{
                new DefaultPojoColumn("clave", "Clave", "Clave del almacén"),
                new DefaultPojoColumn("descripcion", "Descripción"),
                new DefaultPojoColumn("consignacion", "Consignación", "Indica que el almacén es de consignación")
        }, false, true);
    }

    @Override
    protected List<FilterEntry> createFilters() {
        // Filter paths use the "e." prefix, the same alias that the id lookups in onAdd and onEdit
        // use.
        List list = new ArrayList();
        list.add(new FilterEntry("Clave", new TextFilterProperty("e.clave", this)));
        list.add(new FilterEntry("Descripción", new TextFilterProperty("e.descripcion", this)));
        return list;
    }

    @Override
    protected void onAdd() {
        final WarehouseDialog dialog = new WarehouseDialog(getParentWindow(),
                getService());
        dialog.setDialogTitle("Agregar Almacén");
        // showDialog(null) opens an empty form; only a true result fetches the row by getSavedId,
        // inserts it into the model and then reloads.
        if (dialog.showDialog(null)) {
            int savedId = dialog.getSavedId();
            final AlmacenProductoDto dto = getQueryService().findOne(FilterFactory.toList(FilterFactory.eq("e.id", savedId)));
            getTable().getPojoModel().insertPojo(dto);
            reload();
        }
    }

    @Override
    protected void onEdit() {
        final AlmacenProductoDto dto = getSelectedWarehouse();
        final WarehouseDialog dialog = new WarehouseDialog(getParentWindow(),
                getService());
        dialog.setDialogTitle("Modificar Almacén");
        // On success the row is looked up again by the selected dto's id and replaced in the
        // model.
        if (dialog.showDialog(dto)) {
            final AlmacenProductoDto dto2 = getQueryService().findOne(FilterFactory.toList(FilterFactory.eq("e.id", dto.getId())));
            getTable().getPojoModel().updatePojo(dto2);
        }
    }

    @Override
    protected void onDelete() {
        final AlmacenProductoDto dto = getSelectedWarehouse();
        int response = JOptionPane.showConfirmDialog(
                getParentWindow(),
                "Desea eliminar el almacén seleccionado", "Confirmación",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        // Any answer other than OK, including closing the confirmation window, leaves the
        // warehouse untouched.
        if (response != JOptionPane.OK_OPTION) return;
        // The service delete runs before the model removal, so if delete throws, the row stays in
        // the table.
        getService().delete(dto.getId());
        getTable().getPojoModel().deletePojo(dto);
        refreshTable();
    }

    @Override
    protected int countRecords(List<Filter> filters) {
        return getQueryService().count(filters);
    }

    @Override
    protected List<AlmacenProductoDto> loadRecords(List<Filter> filters, List<Order> sorting, int firstResult, int pageSize) {
        // findPage takes pageSize ahead of firstResult, so the arguments are passed in that order.
        return getQueryService().findPage(filters, sorting, pageSize, firstResult);
    }
}
