/*
 * Catalog panel that lists product categories in a paged table, with text filters on name,
 * description and parent name. Counting and page queries go to the query service. Add and modify
 * open CategoriaDialog; when it reports success, the saved record is read again by id and inserted
 * into, or replaced in, the table model. Delete asks for confirmation, removes the record through
 * the service and then drops the row. alAgregar and alEliminar let the base panel react
 * afterwards.
 */
package com.belnovio.cofac.catalog.actions;

import com.belnovio.cofac.components.filter.FilterEntry;
import com.belnovio.cofac.con.table.KeyedPojoColumn;
import com.belnovio.cofac.dto.empresa.inventarios.CategoriaProductoDto;
import com.belnovio.cofac.empresa.ui.BaseReportPanel;
import com.belnovio.cofac.ui.catalog.empresa.dialogs.CategoriaDialog;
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

public class CategoriaProductoCatalog extends BaseReportPanel<CategoriaProductoDto> {

    public CategoriaProductoCatalog() {
        super(false, true);
    }

    @Override
    public String getTitulo() {
        return "Empresa » Catálogo de Categorias";
    }

    @Override
    public String getDescripcion() {
        return "Administra las categorias que pueden ser asignadas a los productos";
    }

    @Override
    protected String getAgregarTooltip() {
        return "Agregar nueva categoría";
    }

    @Override
    protected String getModificarTooltip() {
        return "Modificar información de la categoría seleccionada";
    }

    @Override
    protected String getEliminarTooltip() {
        return "Eliminar la categoría seleccionada";
    }

    @Override
    protected PojoTable crearTabla() {
        // Keyed columns name query fields under the e and pa aliases, the same aliases the filters
        // in crearFiltros use.
        return new PojoTable(CategoriaProductoDto.class,
                new PojoColumn[]{
                        new DefaultPojoColumn("nombre", "Clave", "Clave del almacén"),
                        new DefaultPojoColumn("descripcion", "Descripción"),
                        new DefaultPojoColumn("posicion", "Posicion"),
                        new KeyedPojoColumn("padreNombre", "Superior", "Categoria superior")
                                .setKeys("pa.nombre")
                ,new DefaultPojoColumn("deshabilitado", "Deshabilitada", "Indica que no se mostrará durante la venta"),
                        new KeyedPojoColumn("tieneImagen", "Con Imagen", "Indica que la categoria tiene una imagen asignada")
                                .setKeys("e.imagen_id")
                ,
        },
                false, true);
    }

    @Override
    protected List<FilterEntry> crearFiltros() {
        // Each FilterEntry pairs a label with a TextFilterProperty over one query column, and each
        // is given this panel.
        List filters = new ArrayList();
        filters.add(new FilterEntry("Nombre", new TextFilterProperty("e.nombre", this)));
        filters.add(new FilterEntry("Descripción", new TextFilterProperty("e.descripcion", this)));
        filters.add(new FilterEntry("Cat. Superior", new TextFilterProperty("pa.nombre", this)));
        return filters;
    }

    @Override
    protected void agregar() {
        CategoriaDialog dialog = new CategoriaDialog(getVentana(), getConsultas(), getServicio(), getPermisos());

        dialog.setTitulo("Agregar Categoria");
        // mostrar(null) opens the dialog empty for a new record; a true result is taken to mean
        // the record was saved and getIdGuardado holds its id.
        if (dialog.mostrar(null)) {
            int id = dialog.getIdGuardado();
            // The row is fetched through the query service rather than taken from the dialog, so
            // it carries the same fields, such as padreNombre, as the rows already listed.
            CategoriaProductoDto dto = getConsultas().buscarUno(
                    FilterFactory.toList(new Filter[]{
                            FilterFactory.eq("e.id", Integer.valueOf(id))}));
            getTabla().getPojoModel().insertPojo(dto);
            alAgregar();
        }
    }

    @Override
    protected void modificar() {
       CategoriaProductoDto dto = getSeleccionado();
        CategoriaDialog dialog = new CategoriaDialog(getVentana(), getConsultas(), getServicio(), getPermisos());

        dialog.setTitulo("Modificar Categoria");
        // Same flow as agregar, but the dialog gets the selected DTO, and the refreshed record is
        // looked up by that DTO's id and replaces the row through updatePojo.
        if (dialog.mostrar(dto)) {
            CategoriaProductoDto actualizado = getConsultas().buscarUno(
                    FilterFactory.toList(new Filter[]{
                            FilterFactory.eq("e.id", Integer.valueOf(dto.getId()))}));
            getTabla().getPojoModel().updatePojo(actualizado);
        }
    }

    @Override
    protected void eliminar() {
        CategoriaProductoDto dto = getSeleccionado();
        // showConfirmDialog returns 0 only for OK; Cancel returns 2 and closing the window returns
        // -1, and either one leaves everything untouched.
        if (JOptionPane.showConfirmDialog(getVentana(),
                "Desea eliminar la categoria seleccionada",
                "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != 0) {
            return;
        }
        // The service delete runs first, so if it throws, the row stays in the table and
        // alEliminar is not called.
        getServicio().eliminar(dto.getId());
        getTabla().getPojoModel().deletePojo(dto);
        alEliminar();
    }

    @Override
    protected int contar(List<Filter> criterios) {
        return getConsultas().contar(criterios);
    }

    @Override
    protected List<CategoriaProductoDto> consultar(List<Filter> criterios, List<Order> ordenes, int inicio, int cantidad) {
        // The page size cantidad is passed ahead of the offset inicio, the reverse of this
        // method's own parameter order.
        return getConsultas().buscar(criterios, ordenes,
                cantidad, inicio);
    }
}
