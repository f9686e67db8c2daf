/*
 * Lists the SAT trailer subtypes (subtipos de remolque) with clave, name and validity dates in a
 * table backed by the company service. Only the clave is searchable; counting and fetching use the
 * service's subtipos-remolque queries, and createImporter returns a SubtipoRemolqueCatalog bound
 * to that service.
 */
package com.belnovio.cofac.Con.satcatalog;

import com.belnovio.cofac.catalog.SatCatalog;
import com.belnovio.cofac.catalog.SubtipoRemolqueCatalog;
import com.belnovio.cofac.dto.global.cfdi.SubtipoRemolqueSatDto;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.util.ArrayList;
import java.util.List;

public class SubtipoRemolqueSatView extends CatalogPanel<SubtipoRemolqueSatDto>{

// INTERFACE

    @Override
    public String getTitle() {
        return "SAT » Subtipos de Remolques";
    }

    @Override
    public String getDescription() {
        return "Listado de los subtipos de remolques del catálogo del SAT";
    }

    // IMPLEMENTATION

    @Override
    protected PojoTable createTable() {
        // The nombre property is shown under the header "Remolque o Semiremolque", so the header
        // text differs from the property name it reads.
        return new PojoTable(SubtipoRemolqueSatDto.class,
                new PojoColumn[]{
                        new DefaultPojoColumn("clave","Clave"),
                        new DefaultPojoColumn("nombre","Remolque o Semiremolque"),
                        new DefaultPojoColumn("inicioVigencia","Inicio", "Inicio de la vigencia"),
                        new DefaultPojoColumn("terminoVigencia","Térmio", "Término de la vigencia")
                },
                false, true);
    }



    @Override
    protected List<FilterPropertyWrapper> createSearchOptions() {
        List<FilterPropertyWrapper> options = new ArrayList<>();
        // The options list holds a single entry, so there is no filtering by name or by the
        // vigencia dates.
        options.add(new FilterPropertyWrapper("Clave", new TextFilterProperty("e.clave",this)));
        return options;
    }

    @Override
    protected int countPojos(List<Filter> filters) {
        // Counts matching subtypes for the given filters through the company service.
        return getCompanyService().countSubtiposRemolque(filters);
    }

    @Override
    protected List<SubtipoRemolqueSatDto> fetchPojos(List<Filter> filters, List<Order> orders, int fromItem, int maxItems) {
        // The service takes maxItems before fromItem, swapped relative to this method's
        // parameters.
        return getCompanyService().findSubtiposRemolque(filters,orders,maxItems,fromItem);
    }

    @Override
    protected SatCatalog createImporter() {
        return new SubtipoRemolqueCatalog(getCompanyService());
    }
}
