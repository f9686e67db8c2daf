/*
 * Lists the SAT weight units (unidades de peso) with name, description, symbol, bandera and
 * validity dates in a table filled from the company service. Text search covers clave and nombre;
 * counting and paging use the service's unidades-peso queries, and createImporter returns a
 * UnidadPesoCatalog on the same service.
 */
package com.belnovio.cofac.Con.satcatalog;

import com.belnovio.cofac.catalog.SatCatalog;
import com.belnovio.cofac.catalog.UnidadPesoCatalog;
import com.belnovio.cofac.dto.global.cfdi.UnidadPesoSatDto;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.util.ArrayList;
import java.util.List;

public class UnidadPesoSatView extends CatalogPanel<UnidadPesoSatDto> {

// INTERFACE

    @Override
    public String getTitle() {
        return "SAT » Unidades de Peso";
    }

    @Override
    public String getDescription() {
        return "Listado de unidades de peso del catálogo del SAT";
    }

    // IMPLEMENTATION

    @Override
    protected PojoTable createTable() {
        // Seven columns, each a UnidadPesoSatDto property name followed by its header; the two
        // vigencia columns add a longer third text.
        return new PojoTable(UnidadPesoSatDto.class,
                new PojoColumn[]{
                        new DefaultPojoColumn("clave","Clave"),
                        new DefaultPojoColumn("nombre","Nombre"),
                        new DefaultPojoColumn("descripcion","Descripcion"),
                        new DefaultPojoColumn("simbolo","Símbolo"),
                        new DefaultPojoColumn("bandera","Bandera"),
                        new DefaultPojoColumn("inicioVigencia","Inicio", "Inicio de vigencia"),
                        new DefaultPojoColumn("terminoVigencia","Término", "Término de vigencia")
                },
                false, true);
    }



    @Override
    protected List<FilterPropertyWrapper> createSearchOptions() {
        List<FilterPropertyWrapper> options = new ArrayList<>();
        // Only clave and nombre get filters; descripcion, simbolo, bandera and the dates are shown
        // but cannot be searched.
        options.add(new FilterPropertyWrapper("Clave", new TextFilterProperty("e.clave",this)));
        options.add(new FilterPropertyWrapper("Nombre", new TextFilterProperty("e.nombre",this)));
        return options;
    }

    @Override
    protected int countPojos(List<Filter> filters) {
        // Counts matching weight units for the current filters via the company service.
        return getCompanyService().countUnidadesPeso(filters);
    }

    @Override
    protected List<UnidadPesoSatDto> fetchPojos(List<Filter> filters, List<Order> orders, int fromItem, int maxItems) {
        // maxItems comes before fromItem in this call, the reverse of the method's own parameter
        // order.
        return getCompanyService().findUnidadesPeso(filters,orders,maxItems,fromItem);
    }

    @Override
    protected SatCatalog createImporter() {
        return new UnidadPesoCatalog(getCompanyService());
    }
}
