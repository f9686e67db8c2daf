/*
 * Manages service order type records in a paged table that can be narrowed by name. Adding or
 * editing opens TipoOrdenServicioDialog, and only after a successful save is the stored record
 * fetched again by id through the query service and placed in the table model. Deleting asks for
 * confirmation, calls the record service, drops the row and reloads the data. Paging goes through
 * countPojos and loadPojos, which receive the same filter list built from createFilters.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.dto.empresa.ventas.TipoOrdenServicioDto;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.ventas.dialogs.TipoOrdenServicioDialog;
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

/**
 * Add, edit and delete screen for service order types, filtered by name.
 */
public class ServiceOrderTypesPanel extends PojoPagedPanel<TipoOrdenServicioDto> {
    public ServiceOrderTypesPanel() {
        super(false, true);
    }

    @Override
    public String getTitle() {
        return "Punto de Venta » Tipos de Servicios";
    }

    @Override
    public String getDescription() {
        return "Administrar lo diferentes tipos para las órdenes de servicio";
    }

    @Override
    protected String getAddDescription() {
        return "Agregar nuevo tipo";
    }

    @Override
    public String getEditDescription() {
        return "Modificar información del tipo seleccionado";
    }

    @Override
    public String getDeleteDescription() {
        return "Eliminar el tipo seleccionado";
    }

    @Override
    protected PojoTable createTable() {
        return new PojoTable(TipoOrdenServicioDto.class,
                new PojoColumn[]{
                        new DefaultPojoColumn("nombre", "Nombre", "Nombre"),
                        new DefaultPojoColumn("serie", "Serie", "Serie"),
                        new DefaultPojoColumn("descripcion", "Descripción", "Descripción predeterminada para la " +
                                "orden de servicio"),
                        new DefaultPojoColumn("reparacion", "Reparación", "Indica que será una reparación y se " +
                                "deberá captura reporte del cliente y diagnóstico del responsable"),
                        new DefaultPojoColumn("desglosarServicio", "D. Servicio", "Indica que al convertirse " +
                                "en venta/factura, se mostrará el concepto de servicio y se tendrá que capturar el " +
                                "precio"),
                        new DefaultPojoColumn("desglosarMaterial", "D. Material", "Indica que a convertirse " +
                                "en venta/factura, se mostrarán los materiales con su precio según el catálogo"),
                        new DefaultPojoColumn("deshabilitado", "Deshabilitado", "Indica que el tipo no podrá " +
                                "seleccionarse al crear nuevas ordenes")
                }, false, true);
    }

    @Override
    protected List<FilterPropertyWrapper> createFilters() {
        List<FilterPropertyWrapper> filters = new ArrayList<>();
        // This is the only filter. It targets e.nombre, the same e. prefix that the id lookups in
        // onAdd and onDoubleClick use with e.id.
        filters.add(new FilterPropertyWrapper("Nombre",new TextFilterProperty("e.nombre",this)));
        return filters;
    }

    @Override
    protected void onAdd() {
        // Passing null opens the dialog for a new record. Only when it returns true is the saved
        // record fetched by its new id and inserted, so the table shows the stored values.
        TipoOrdenServicioDialog dialog = new TipoOrdenServicioDialog(getWindow(), getRecordService());
        dialog.setFormTitle("Agregar Tipo de Orden de Servicio");
        if (dialog.load(null)) {
            int id = dialog.getId();
            // The lookup is wrapped as a one-element filter list of equality on the new id, so the
            // result is the single record just saved.
            TipoOrdenServicioDto dto =
                    getQueryService().findTipoOrdenServicio(CollectionUtils.toList(FilterFactory.eq("e.id", id)));
            getTable().getPojoModel().insertPojo(dto);
            // Unlike the edit path, which only updates the row in the model, adding also calls
            // refresh() after inserting the row.
            refresh();
        }
    }

    @Override
    protected void onDoubleClick() {
        // This is read before the dialog opens, so its id still names the edited record when the
        // row is fetched again after saving.
        TipoOrdenServicioDto selectedDto = getSelectedDto();
        TipoOrdenServicioDialog dialog = new TipoOrdenServicioDialog(getWindow(), getRecordService());
        dialog.setFormTitle("Modificar Tipo de Orden de Servicio");
        // After a successful save the row is fetched again by id, so the table reflects what was
        // stored, not the dialog's copy.
        if (dialog.load(selectedDto)) {
            // The filter uses the id of the row as it was selected, so updatePojo replaces that
            // same record in the model.
            TipoOrdenServicioDto dto =
                    getQueryService().findTipoOrdenServicio(CollectionUtils.toList(FilterFactory.eq("e.id", selectedDto.getId())));
            getTable().getPojoModel().updatePojo(dto);
        }
    }

    @Override
    protected void deleteSelected() {
        TipoOrdenServicioDto selectedDto = getSelectedDto();
        // Any answer other than OK, including closing the dialog with its window button, leaves
        // the record untouched.
        if (JOptionPane.showConfirmDialog(getWindow(), "Desea eliminar el tipo seleccionado",
                "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        // The service delete runs before the row is removed. If it throws, the row stays in the
        // table and refreshData() is not called.
        getRecordService().releaseMesaVenta(selectedDto.getId());
        getTable().getPojoModel().deletePojo(selectedDto);
        refreshData();
    }

    @Override
    protected int countPojos(List<Filter> filters) {
        // Gives the paging logic the total row count for the same filters that loadPojos receives.
        return getQueryService().countTiposOrdenServicio(filters);
    }

    @Override
    protected List<TipoOrdenServicioDto> loadPojos(List<Filter> filters, List<Order> orders, int start, int limit) {
        // The service receives limit before start, the reverse of this method's parameter order.
        return getQueryService().findTiposOrdenServicio(filters,orders,limit,start);
    }
}
