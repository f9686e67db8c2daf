/*
 * Lists SAT tariff fractions (fracciones arancelarias) with their description, UMT and validity
 * dates in a table backed by the company service. Search covers only clave and descripción; count
 * and fetch use the service's tariff-fraction queries, and createImporter returns a
 * FraccionArancelariaCatalog on the same service.
 */
package com.belnovio.cofac.Con.satcatalog;

import com.belnovio.cofac.catalog.FraccionArancelariaCatalog;
import com.belnovio.cofac.catalog.SatCatalog;
import com.belnovio.cofac.dto.global.cfdi.FraccionArancelariaSatDto;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.util.ArrayList;
import java.util.List;

public class FraccionArancelariaSatView extends CatalogPanel<FraccionArancelariaSatDto> {

// INTERFACE

    @Override
    public String getTitle() {
        return "SAT » Fracciones Arancelarias";
    }

    @Override
    public String getDescription() {
        return "Listado de fracciones arancelarias del catálogo del SAT";
    }

    // IMPLEMENTATION

    @Override
    protected PojoTable createTable() {
        // The two vigencia columns pass a third, longer text beside the short header, as the
        // three-argument columns do in the other views.
        return new PojoTable(FraccionArancelariaSatDto.class,
                new PojoColumn[]{
                        new DefaultPojoColumn("clave","Clave"),
                        new DefaultPojoColumn("descripcion","Descripción"),
                        new DefaultPojoColumn("umt","UMT"),
                        new DefaultPojoColumn("inicioVigencia","Inicio", "Inicio de la vigencia"),
                        new DefaultPojoColumn("terminoVigencia","Térmio", "Término de la vigencia")
                },
                false, true);
    }



    @Override
    protected List<FilterPropertyWrapper> createSearchOptions() {
        List<FilterPropertyWrapper> options = new ArrayList<>();
        // Only clave and descripción are searchable; umt and the two vigencia dates appear in the
        // table but have no filter entry.
        options.add(new FilterPropertyWrapper("Clave", new TextFilterProperty("e.clave",this)));
        options.add(new FilterPropertyWrapper("Descripción", new TextFilterProperty("e.descripcion",this)));
        return options;
    }

    @Override
    protected int countPojos(List<Filter> filters) {
        // Counts rows matching the chosen filters through the company service.
        return getCompanyService().countFraccionesArancelarias(filters);
    }

    @Override
    protected List<FraccionArancelariaSatDto> fetchPojos(List<Filter> filters, List<Order> orders, int fromItem, int maxItems) {
        // maxItems is passed before fromItem, reversing this method's own parameter order.
        return getCompanyService().findFraccionesArancelarias(filters,orders,maxItems,fromItem);
    }

    @Override
    protected SatCatalog createImporter() {
        return new FraccionArancelariaCatalog(getCompanyService());
    }
}
