/*
 * Lists the SAT locality catalog as a paged table with key, state and description columns and a
 * text filter for each. Counts and pages come from the company service's locality queries.
 * createImporter gives CatalogPanel a LocalidadCatalog for download or file import.
 */
package com.belnovio.cofac.Con.satcatalog;

import com.belnovio.cofac.catalog.LocalidadCatalog;
import com.belnovio.cofac.catalog.SatCatalog;
import com.belnovio.cofac.dto.global.cfdi.LocalidadSatDto;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.util.ArrayList;
import java.util.List;

public class LocalidadPanel extends CatalogPanel<LocalidadSatDto> {
  @Override
  public String getTitle() {
    return "SAT » Localidades";
  }

  @Override
  public String getDescription() {
    return "Listado de localidades del catálogo del SAT";
  }

  @Override
  protected PojoTable createTable() {
    return new PojoTable(LocalidadSatDto.class, new PojoColumn[] {
        new DefaultPojoColumn("clave", "Clave"),
        new DefaultPojoColumn("estado", "Estado"),
        new DefaultPojoColumn("descripcion", "Descripción"),
    }, false, true);
  }

  /**
   * Each filter path is the column property prefixed with "e.", so the three filters line up
   * one-to-one with the three columns.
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
    return this.getCompanyService().countLocalidades(filters);
  }

  /**
   * The service receives offset before limit, the reverse of this method's parameters; limit 25
   * with offset 75 is passed as (75, 25).
   */
  @Override
  protected List<LocalidadSatDto> fetchPojos(final List<Filter> filters,
                                             final List<Order> orders,
                                             final int limit,
                                             final int offset) {
    return this.getCompanyService().findLocalidades(filters, orders, offset, limit );
  }

  /**
   * A new LocalidadCatalog is created on each call, one per download or import run.
   */
  @Override
  protected SatCatalog createImporter() {
    return new LocalidadCatalog(this.getCompanyService());
  }
}
