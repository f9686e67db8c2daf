/*
 * Lists the SAT products and services catalog as a paged table. The validity start and end dates
 * are shown through a date renderer, and only key and description are searchable. Counts and pages
 * come from the company service. createImporter supplies a ProductoServicioCatalog for
 * CatalogPanel's download and file-import runs.
 */
package com.belnovio.cofac.Con.satcatalog;

import com.belnovio.cofac.catalog.ProductoServicioCatalog;
import com.belnovio.cofac.catalog.SatCatalog;
import com.belnovio.cofac.dto.global.cfdi.ProductoServicioSatDto;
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

public class ProductoServicioPanel extends CatalogPanel<ProductoServicioSatDto> {
  @Override
  public String getTitle() {
    return "SAT » Productos y Servicios";
  }

  @Override
  public String getDescription() {
    return "Listado de los productos y servicios del catálogo del SAT";
  }

  /**
   * Five columns; the two validity dates use a renderer built by CellRendererFactory from
   * FormatUtils.SimpleDateFormat, while key, description and similares show their values through
   * the default cell rendering.
   */
  @Override
  protected PojoTable createTable() {
    return new PojoTable(ProductoServicioSatDto.class, new PojoColumn[] {
        new DefaultPojoColumn("clave", "Clave"),
        new DefaultPojoColumn("descripcion", "Descripcion"),
        new DefaultPojoColumn("similares", "Similares"),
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
   * Only key and description get filters, so similares and the validity dates cannot be searched
   * from the options panel.
   */
  @Override
  protected List<FilterPropertyWrapper> createSearchOptions() {
    final List<FilterPropertyWrapper> options = new ArrayList<>();
    options.add(new FilterPropertyWrapper("Clave", new TextFilterProperty("e.clave", this)));
    options.add(new FilterPropertyWrapper("Descripcion", new TextFilterProperty("e.descripcion", this)));
    return options;
  }

  @Override
  protected int countPojos(final List<Filter> filters) {
    return getCompanyService().countProductosServicio(filters);
  }

  /**
   * Offset is passed before limit, opposite to this method's parameters; limit 100 with offset 200
   * becomes (200, 100).
   */
  @Override
  protected List<ProductoServicioSatDto> fetchPojos(final List<Filter> filters,
                                                    final List<Order> orders,
                                                    final int limit,
                                                    final int offset) {
    return this.getCompanyService().findProductosServicio(filters, orders, offset, limit );
  }

  /**
   * A new ProductoServicioCatalog is built for each download or import run.
   */
  @Override
  protected SatCatalog createImporter() {
    return new ProductoServicioCatalog(this.getCompanyService());
  }
}
