/*
 * Lists the SAT units-of-measure catalog as a paged table of key, name, description and validity
 * dates, with the dates shown through a date renderer. Text filters cover key, name and
 * description. Counts and pages come from the company service. createImporter hands CatalogPanel a
 * UnidadMedidaCatalog for download or file import.
 */
package com.belnovio.cofac.Con.satcatalog;

import com.belnovio.cofac.catalog.SatCatalog;
import com.belnovio.cofac.catalog.UnidadMedidaCatalog;
import com.belnovio.cofac.dto.global.cfdi.UnidadMedidaSatDto;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.util.ArrayList;
import java.util.List;

public class UnidadMedidaPanel extends CatalogPanel<UnidadMedidaSatDto> {

  @Override
  public String getTitle() {
    return "Global » Unidades de Medida";
  }

  @Override
  public String getDescription() {
    return "Listado de las unidades de medida del catálogo del SAT";
  }

  /**
   * Five columns; inicioVigencia and terminoVigencia are formatted by a renderer built from
   * FormatUtils.SimpleDateFormat, and the other three show their values through the default cell
   * rendering.
   */
  @Override
  protected PojoTable createTable() {
    return new PojoTable(UnidadMedidaSatDto.class, new PojoColumn[] {
        new DefaultPojoColumn("clave", "Clave"),
        new DefaultPojoColumn("nombre", "Nombre"),
        new DefaultPojoColumn("descripcion", "Descripcion"),
        new DefaultPojoColumn("inicioVigencia",
            "Inicio",
            "Inicio de vigencia",
            CellRendererFactory.of(FormatUtils.SimpleDateFormat)),
        new DefaultPojoColumn("terminoVigencia",
            "Término",
            "Término de vigencia",
            CellRendererFactory.of(FormatUtils.SimpleDateFormat)),
    }, false, true);
  }

  /**
   * Three text filters on the "e."-prefixed key, name and description paths; the validity dates
   * have no filter.
   */
  @Override
  protected List<FilterPropertyWrapper> createSearchOptions() {
    final List<FilterPropertyWrapper> options = new ArrayList<>();
    options.add(new FilterPropertyWrapper("Clave", new TextFilterProperty("e.clave", this)));
    options.add(new FilterPropertyWrapper("Nombre", new TextFilterProperty("e.nombre", this)));
    options.add(new FilterPropertyWrapper("Descripcion", new TextFilterProperty("e.descripcion", this)));
    return options;
  }

  @Override
  protected int countPojos(final List<Filter> filters) {
    return this.getCompanyService().countUnidadesMedida(filters);
  }

  /**
   * The service gets offset ahead of limit, the reverse of this signature; limit 30 with offset 60
   * is sent as (60, 30).
   */
  @Override
  protected List<UnidadMedidaSatDto> fetchPojos(final List<Filter> filters,
                                                           final List<Order> orders,
                                                           final int limit,
                                                           final int offset) {
    return this.getCompanyService().findUnidadesMedida(filters, orders, offset, limit );
  }

  /**
   * Builds a fresh UnidadMedidaCatalog whose title CatalogPanel also uses for the progress dialog.
   */
  @Override
  protected SatCatalog createImporter() {
    return new UnidadMedidaCatalog(this.getCompanyService());
  }
}
