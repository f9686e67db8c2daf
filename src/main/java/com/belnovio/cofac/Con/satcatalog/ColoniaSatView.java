/*
 * Lists the SAT colonias catalog (clave, postal code and name) in a table backed by the company
 * service, with text search on each of those three fields. Row counting and fetching go to the
 * service's colonia queries, and createImporter builds a ColoniaCatalog on the same service.
 */
package com.belnovio.cofac.Con.satcatalog;

import com.belnovio.cofac.catalog.ColoniaCatalog;
import com.belnovio.cofac.catalog.SatCatalog;
import com.belnovio.cofac.dto.global.cfdi.ColoniaSatDto;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.util.ArrayList;
import java.util.List;

public class ColoniaSatView extends CatalogPanel<ColoniaSatDto> {

// INTERFACE

    @Override
    public String getTitle() {
        return "SAT » Colonias";
    }

    @Override
    public String getDescription() {
        return "Listado de colonias del catálogo del SAT";
    }

    // IMPLEMENTATION

    @Override
    protected PojoTable createTable() {
        // No addSort is applied here, unlike CodigoAgrupadorSatView, so the table starts in the
        // order the model and the fetch give.
        return new PojoTable(ColoniaSatDto.class,
                new PojoColumn[]{
                        new DefaultPojoColumn("clave","Clave"),
                        new DefaultPojoColumn("codigoPostal","C.P.","Código postal"),
                        new DefaultPojoColumn("nombre","Nombre")
                },
                false, true);
    }



    @Override
    protected List<FilterPropertyWrapper> createSearchOptions() {
        List<FilterPropertyWrapper> options = new ArrayList<>();
        options.add(new FilterPropertyWrapper("Clave", new TextFilterProperty("e.clave",this)));
        // The filter path e.codigopostal is lowercase while the column property is codigoPostal;
        // the two names serve different lookups and are not interchangeable.
        options.add(new FilterPropertyWrapper("Código postal", new TextFilterProperty("e.codigopostal",this)));
        options.add(new FilterPropertyWrapper("Nombre", new TextFilterProperty("e.nombre",this)));
        return options;
    }

    @Override
    protected int countPojos(List<Filter> filters) {
        return getCompanyService().countColonias(filters);
    }

    @Override
    protected List<ColoniaSatDto> fetchPojos(List<Filter> filters, List<Order> orders, int fromItem, int maxItems) {
        // Page size goes before the offset in the service call, opposite to this method's
        // parameters.
        return getCompanyService().findColonias(filters, orders, maxItems, fromItem);
    }

    @Override
    protected SatCatalog createImporter() {
        return new ColoniaCatalog(getCompanyService());
    }
}
