/*
 * Lists the SAT municipality catalog as a paged table of key, state and description, each
 * searchable by text. Counting and paging go through the company service's municipality queries.
 * createImporter supplies a MunicipioCatalog that CatalogPanel uses for either download or file
 * import.
 */
package com.belnovio.cofac.Con.satcatalog;

import com.belnovio.cofac.catalog.MunicipioCatalog;
import com.belnovio.cofac.catalog.SatCatalog;
import com.belnovio.cofac.dto.global.cfdi.MunicipioSatDto;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.util.ArrayList;
import java.util.List;

public class MunicipioPanel extends CatalogPanel<MunicipioSatDto> {
  @Override
  public String getTitle() {
    return "SAT » Municipios";
  }

  @Override
  public String getDescription() {
    return "Listado de municipios del catálogo del SAT";
  }

  @Override
  protected PojoTable createTable() {
    return new PojoTable(MunicipioSatDto.class, new PojoColumn[] {
        new DefaultPojoColumn("clave", "Clave"),
        new DefaultPojoColumn("estado", "Estado"),
        new DefaultPojoColumn("descripcion", "Descripción"),
    }, false, true);
  }

  /**
   * Filter paths repeat the column properties behind an "e." prefix, giving one text filter per
   * column.
   */
  @Override
  protected List<FilterPropertyWrapper> createSearchOptions() {
    final List<FilterPropertyWrapper> options = new ArrayList<>();
    options.add(new FilterPropertyWrapper("Clave", new TextFilterProperty("e.clave", this)));
    options.add(new FilterPropertyWrapper("Estado", new TextFilterProperty("e.estado", this)));
    options.add(new FilterPropertyWrapper("Descripción", new TextFilterProperty("e.descripcion", this)));
    return options;
  }

  @Override
  protected int countPojos(final List<Filter> filters) {
    return this.getCompanyService().countMunicipios(filters);
  }

  /**
   * Arguments are forwarded as (offset, limit), swapped relative to this signature; a page of 20
   * starting at row 40 goes out as (40, 20).
   */
  @Override
  protected List<MunicipioSatDto> fetchPojos(final List<Filter> filters,
                                             final List<Order> orders,
                                             final int limit,
                                             final int offset) {
    return this.getCompanyService().findMunicipios(filters, orders, offset, limit );
  }

  /**
   * Returns a fresh MunicipioCatalog each time a download or import starts.
   */
  @Override
  protected SatCatalog createImporter() {
    return new MunicipioCatalog(this.getCompanyService());
  }
}
