/*
 * Shows the SAT autotransport configuration catalog in a table by filling in the CatalogPanel
 * hooks. It defines seven columns and two text filters, and sends count and page queries through
 * the company service with the current filters. It also makes a new ConfigAutotransporteCatalog
 * whenever an importer is needed.
 */
package com.belnovio.cofac.Con.satcatalog;

import com.belnovio.cofac.catalog.ConfigAutotransporteCatalog;
import com.belnovio.cofac.catalog.SatCatalog;
import com.belnovio.cofac.dto.global.cfdi.ConfigAutotransporteSatDto;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.util.ArrayList;
import java.util.List;

/**
 * Catalog panel for autotransport configurations. It uses the base toolbar, with no add, edit or
 * delete here.
 */
public class ConfigAutotransportePanel extends CatalogPanel<ConfigAutotransporteSatDto> {

  @Override
  public String getTitle() {
    // The title files this panel under SAT, while CodigoPostalPanel and UnidadMedidaPanel use
    // Global.
    return "SAT » Config Autotransportes";
  }

  @Override
  public String getDescription() {
    return "Listado de las configuraciones de autotransporte del catálogo del SAT";
  }

  @Override
  protected PojoTable createTable() {
    // The vigencia dates get no CellRendererFactory date renderer here, unlike
    // ProductoServicioPanel and UnidadMedidaPanel, so they show with the table's default
    // rendering.
    return new PojoTable(ConfigAutotransporteSatDto.class, new PojoColumn[] {
        new DefaultPojoColumn("clave", "Clave"),
        new DefaultPojoColumn("descripcion", "Descripción"),
        new DefaultPojoColumn("ejes", "Ejes"),
        new DefaultPojoColumn("llantas", "Llantas"),
        new DefaultPojoColumn("remolque", "Remolque", "0 indica que no, 1 indica que si, 0,1 puede ser cualquiera"),
        new DefaultPojoColumn("inicioVigencia", "Inicio", "Inicio de la vigencia"),
        new DefaultPojoColumn("terminoVigencia", "Térmio", "Término de la vigencia")
    }, false, true);
  }

  @Override
  protected List<FilterPropertyWrapper> createSearchOptions() {
    // Each filter path is the query alias "e" plus the field name, not the column title shown to
    // the user.
    final List<FilterPropertyWrapper> options = new ArrayList<>();
    // Clave and descripción are the only search options.
    options.add(new FilterPropertyWrapper("Clave", new TextFilterProperty("e.clave", this)));
    options.add(new FilterPropertyWrapper("Descripción", new TextFilterProperty("e.descripcion", this)));
    return options;
  }

  /**
   * Counts the rows that match the current filters through the company service, while fetchPojos
   * below loads one limited, offset slice of them.
   */
  @Override
  protected int countPojos(final List<Filter> filters) {
    return this.getCompanyService().countConfigsAutotransporte(filters);
  }

  @Override
  protected List<ConfigAutotransporteSatDto> fetchPojos(final List<Filter> filters,
                                                        final List<Order> orders,
                                                        final int limit,
                                                        final int offset) {
    // The catalog signature is offset then limit, so the parameters are swapped on the way
    // through.
    return this.getCompanyService().findConfigsAutotransporte(filters, orders, offset, limit );
  }

  @Override
  protected SatCatalog createImporter() {
    // One new importer per download or file import.
    return new ConfigAutotransporteCatalog(this.getCompanyService());
  }
}
