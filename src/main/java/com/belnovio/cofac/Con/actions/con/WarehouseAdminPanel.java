/*
 * Paged admin screen for warehouses: a table with key, description and consignment columns, and
 * text filters on key and description. Adding and editing go through WarehouseDialog. After a
 * confirmed dialog the record is fetched again from the catalog DAO by id and inserted into, or
 * replaced in, the table model. Deleting asks for confirmation, cancels the warehouse through the
 * sales service, removes the row and reloads the data. Counting and page loading go to the catalog
 * DAO with the active filters.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.ventas.dialogs.WarehouseDialog;
import com.belnovio.cofac.dto.empresa.inventarios.AlmacenProductoDto;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public class WarehouseAdminPanel extends PojoPagedPanel<AlmacenProductoDto> {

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
    protected String getAddDescription() {
        return "Agregar nuevo almacén";
    }

    @Override
    public String getEditDescription() {
        return "Modificar información del almacén seleccionado";
    }

    @Override
    public String getDeleteDescription() {
        return "Eliminar el almacén seleccionado";
    }

    @Override
    protected PojoTable createTable() {
        return new PojoTable(AlmacenProductoDto.class,
                new PojoColumn[]{
                    new DefaultPojoColumn("clave", "Clave", "Clave del almacén"),
                    new DefaultPojoColumn("descripcion", "Descripción"),
                    new DefaultPojoColumn("consignacion", "Consignación", "Indica que el almacén es de consignación"),},
                false, true);
    }

    @Override
    protected List<FilterPropertyWrapper> createFilters() {
        // Filter paths use the e. alias, the same alias as the e.id lookups in onAdd and
        // onDoubleClick.
        List list = new ArrayList();
        list.add(new FilterPropertyWrapper("Clave", new TextFilterProperty("e.clave", this)));
        list.add(new FilterPropertyWrapper("Descripción", new TextFilterProperty("e.descripcion", this)));
        return list;
    }

    @Override
    protected void onAdd() {
        WarehouseDialog dialog = new WarehouseDialog(getWindow(), getSalesService());
        dialog.setFormTitle("Agregar Almacén");
        // The row is added only when editWarehouse returns true; the new warehouse's id is then
        // read back from the dialog.
        if (dialog.editWarehouse(null)) {
            int id = dialog.getAlmacenId();
            // Fetches the saved record by id, so the inserted row holds what the DAO returns
            // rather than the dialog's fields.
            AlmacenProductoDto dto = getCatalogoDao().findAlmacenProducto(
                    CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", id)}));
            getTable().getPojoModel().insertPojo(dto);
            refresh();
            JOptionPane.showMessageDialog(getContentComponent(),
                    "Cierre y abra todas las pantallas del PDV despúes de agregar un nuevo almacén",
                    "Mensaje", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    @Override
    protected void onDoubleClick() {
        AlmacenProductoDto dto = getSelectedDto();
        WarehouseDialog dialog = new WarehouseDialog(getWindow(), getSalesService());
        dialog.setFormTitle("Modificar Almacén");
        // On true, the selected row is replaced with a fresh copy fetched by the same id; on false
        // nothing changes.
        if (dialog.editWarehouse(dto)) {
            dto = getCatalogoDao().findAlmacenProducto(
                    CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", dto.getId())}));
            getTable().getPojoModel().updatePojo(dto);
        }
    }

    @Override
    protected void deleteSelected() {
        AlmacenProductoDto dto = getSelectedDto();
        // Any answer other than OK, closing the dialog included, returns without touching the
        // warehouse.
        if (JOptionPane.showConfirmDialog(getWindow(), "Desea eliminar el almacén seleccionado",
                "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        // The service call comes first; if it throws, the row stays in the table and no reload
        // happens.
        getSalesService().cancelAlmacenProducto(dto.getId());
        getTable().getPojoModel().deletePojo(dto);
        refreshData();
        JOptionPane.showMessageDialog(getContentComponent(),
                "Cierre y abra todas las pantallas del PDV despúes de eliminar un almacén",
                "Mensaje", JOptionPane.INFORMATION_MESSAGE);
    }

    @Override
    protected int countPojos(List<Filter> filters) {
        return getCatalogoDao().countAlmacenesProducto(filters);
    }

    @Override
    protected List<AlmacenProductoDto> loadPojos(List<Filter> filters, List<Order> orders, int page, int pageSize) {
        // The DAO takes pageSize before page, the reverse of this method's parameter order.
        return getCatalogoDao().findAlmacenesProducto(filters, orders, pageSize, page);
    }
}
