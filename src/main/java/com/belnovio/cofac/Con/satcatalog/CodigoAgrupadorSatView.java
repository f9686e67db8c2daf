/*
 * Lists the SAT grouping codes (códigos agrupadores) in a paged table whose rows come from the
 * company service, with text search on code, name and parent code. The overrides supply what a
 * CatalogPanel needs: createTable builds the grid, createSearchOptions gives the filters,
 * countPojos and fetchPojos load rows through the service, and createImporter returns a
 * CodigoAgrupadorCatalog bound to the same service.
 */
package com.belnovio.cofac.Con.satcatalog;

import com.belnovio.cofac.catalog.CodigoAgrupadorCatalog;
import com.belnovio.cofac.catalog.SatCatalog;
import com.belnovio.cofac.dto.global.cfdi.CodigoAgrupadorSatDto;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.util.ArrayList;
import java.util.List;

public class CodigoAgrupadorSatView extends CatalogPanel<CodigoAgrupadorSatDto>{

// INTERFACE

    @Override
    public String getTitle() {
        return "SAT » Códigos Agrupadores";
    }

    @Override
    public String getDescription() {
        return "Listado de códigos agrupadores para la contabilidad en medios electrónicos";
    }

    // IMPLEMENTATION

    @Override
    protected PojoTable createTable() {
        PojoTable table= new PojoTable(CodigoAgrupadorSatDto.class,
                new PojoColumn[]{
                        new DefaultPojoColumn("nivel","Nivel"),
                        new DefaultPojoColumn("cuenta","Código","Código agrupador"),
                        new DefaultPojoColumn("nombre","Nombre","Nombre de la cuenta o subcuenta"),
                        new DefaultPojoColumn("subcuentaDe","Sub Código","Código agrupador al que pertenece el código"),
                        new DefaultPojoColumn("subcuentaDeNombre","Sub Nombre","Nombre del sub código")
                },
                false, true);
        // Sorts by the column at position 1 of the array above, which, counting from zero, is
        // cuenta (Código), so rows start ordered by code rather than by level.
        table.getPojoModel().addSort(1);
        return table;
    }



    @Override
    protected List<FilterPropertyWrapper> createSearchOptions() {
        List<FilterPropertyWrapper> options = new ArrayList<>();
        // Filter paths are query names with an e. prefix and lowercase spelling, such as
        // e.subcuentade, not the bean names the table columns use, such as subcuentaDe.
        options.add(new FilterPropertyWrapper("Código", new TextFilterProperty("e.cuenta",this)));
        options.add(new FilterPropertyWrapper("Nombre", new TextFilterProperty("e.nombre",this)));
        options.add(new FilterPropertyWrapper("Sub Código", new TextFilterProperty("e.subcuentade",this)));
        return options;
    }

    @Override
    protected int countPojos(List<Filter> filters) {
        return getCompanyService().countCodigosAgrupador(filters);
    }

    @Override
    protected List<CodigoAgrupadorSatDto> fetchPojos(List<Filter> filters, List<Order> orders, int fromItem, int maxItems) {
        // The service receives maxItems before fromItem, the reverse of this method's parameter
        // order; keep that order if either signature changes.
        return getCompanyService().findCodigosAgrupador(filters,orders,maxItems,fromItem);
    }

    @Override
    protected SatCatalog createImporter() {
        return new CodigoAgrupadorCatalog(getCompanyService());
    }
}
