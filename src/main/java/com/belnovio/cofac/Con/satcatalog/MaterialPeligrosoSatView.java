/*
 * Lists the SAT hazardous-materials catalog in a seven-column table filled from the company
 * service, including class, secondary hazard, technical name and validity dates. Searching is
 * limited to clave and descripción, counting and paging go through the service's
 * materiales-peligrosos queries, and createImporter gives a MaterialPeligrosoCatalog on the same
 * service.
 */
package com.belnovio.cofac.Con.satcatalog;

import com.belnovio.cofac.catalog.MaterialPeligrosoCatalog;
import com.belnovio.cofac.catalog.SatCatalog;
import com.belnovio.cofac.dto.global.cfdi.MaterialPeligrosoSatDto;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.util.ArrayList;
import java.util.List;

public class MaterialPeligrosoSatView extends CatalogPanel<MaterialPeligrosoSatDto>{

// INTERFACE

    @Override
    public String getTitle() {
        return "SAT » Materiales Peligrosos";
    }

    @Override
    public String getDescription() {
        return "Listado de los materiales peligrosos del catálogo del SAT";
    }

    // IMPLEMENTATION

    @Override
    protected PojoTable createTable() {
        // The first string of each column is a MaterialPeligrosoSatDto property name and the
        // second its header; as plain strings, a misspelled property name is not caught at compile
        // time.
        return new PojoTable(MaterialPeligrosoSatDto.class,
                new PojoColumn[]{
                        new DefaultPojoColumn("clave","Clave"),
                        new DefaultPojoColumn("descripcion","Descripción"),
                        new DefaultPojoColumn("clase","Clase"),
                        new DefaultPojoColumn("peligroSecundario","Peligro Secundario"),
                        new DefaultPojoColumn("nombreTecnico","Nombre Técnico"),
                        new DefaultPojoColumn("inicioVigencia","Inicio", "Inicio de la vigencia"),
                        new DefaultPojoColumn("terminoVigencia","Térmio", "Término de la vigencia")
                },
                false, true);
    }



    @Override
    protected List<FilterPropertyWrapper> createSearchOptions() {
        List<FilterPropertyWrapper> options = new ArrayList<>();
        // Five of the seven columns, including clase and nombreTecnico, have no search option;
        // only these two text filters are offered.
        options.add(new FilterPropertyWrapper("Clave", new TextFilterProperty("e.clave",this)));
        options.add(new FilterPropertyWrapper("Descripción", new TextFilterProperty("e.descripcion",this)));
        return options;
    }

    @Override
    protected int countPojos(List<Filter> filters) {
        return getCompanyService().countMaterialesPeligrosos(filters);
    }

    @Override
    protected List<MaterialPeligrosoSatDto> fetchPojos(List<Filter> filters, List<Order> orders, int fromItem, int maxItems) {
        // Offset and page size are handed over as maxItems, fromItem, the reverse of the
        // parameters above.
        return getCompanyService().findMaterialesPeligrosos(filters,orders,maxItems,fromItem);
    }

    @Override
    protected SatCatalog createImporter() {
        return new MaterialPeligrosoCatalog(getCompanyService());
    }
}
