/*
 * Fills a catalog panel with the Carta Porte goods catalog. createTable binds six DTO properties
 * to columns, createSearchOptions gives the two text filters, and countPojos and fetchPojos pass
 * the panel's filters, orders and paging to the company service. createImporter supplies the
 * SatCatalog that reloads this catalog.
 */
package com.belnovio.cofac.Con.satcatalog;

import com.belnovio.cofac.catalog.ProductoServicioCartaPorteCatalog;
import com.belnovio.cofac.catalog.SatCatalog;
import com.belnovio.cofac.dto.global.cfdi.ProductoServicioCartaPorteSatDto;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists entries of ProductoServicioCartaPorteSatDto. Counting, fetching and the options panel all
 * use the CartaPorte variants of the service and catalog.
 */
public class ProductoServicioSatView extends CatalogPanel<ProductoServicioCartaPorteSatDto>{

// INTERFACE

    @Override
    public String getTitle() {
        return "SAT » Bienes/Mercancías para Carta Porte";
    }

    @Override
    public String getDescription() {
        // The description names the general products and services catalog, while the title, DTO,
        // service calls and importer are all the Carta Porte variant.
        return "Listado de bienes y mercancías del catálogo de productos y servicios del SAT";
    }

    // IMPLEMENTATION

    @Override
    protected PojoTable createTable() {
        // Columns are bound to ProductoServicioCartaPorteSatDto by property name, so a renamed DTO
        // property must be renamed here too. Unlike the grouping-code view, no initial sort is
        // added to the table model.
        return new PojoTable(ProductoServicioCartaPorteSatDto.class,
                new PojoColumn[]{
                        new DefaultPojoColumn("clave","Clave"),
                        new DefaultPojoColumn("descripcion","Descripcion"),
                        new DefaultPojoColumn("similares","Similares"),
                        new DefaultPojoColumn("peligroso","Peligroso"),
                        new DefaultPojoColumn("inicioVigencia","Inicio", "Inicio de vigencia"),
                        new DefaultPojoColumn("terminoVigencia","Término", "Término de vigencia")
                },
                false, true);
    }



    @Override
    protected List<FilterPropertyWrapper> createSearchOptions() {
        List<FilterPropertyWrapper> options = new ArrayList<>();
        // Here the filter paths use the same spelling as the column properties, so there is no
        // second spelling to keep in step.
        options.add(new FilterPropertyWrapper("Clave", new TextFilterProperty("e.clave",this)));
        // Only clave and descripcion are searchable. The similares, peligroso and validity columns
        // have no filter.
        options.add(new FilterPropertyWrapper("Descripcion", new TextFilterProperty("e.descripcion",this)));
        return options;
    }

    @Override
    protected int countPojos(List<Filter> filters) {
        // Only the filters reach the count; orders and paging play no part in it.
        return getCompanyService().countProductosServicioCartaPorte(filters);
    }

    @Override
    protected List<ProductoServicioCartaPorteSatDto> fetchPojos(List<Filter> filters, List<Order> orders, int fromItem, int maxItems) {
        // The service gets maxItems before fromItem, opposite to this method's parameter order.
        // fromItem 0 with maxItems 100 becomes (100, 0).
        return getCompanyService().findProductosServicioCartaPorte(filters,orders,maxItems,fromItem);
    }

    @Override
    protected SatCatalog createImporter() {
        // Each call builds a new importer bound to the current company service.
        return new ProductoServicioCartaPorteCatalog(getCompanyService());
    }
}
