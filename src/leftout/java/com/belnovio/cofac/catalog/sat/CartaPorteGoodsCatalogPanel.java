/*
 * Shows the SAT catalog of goods for Carta Porte as a filterable table, and gives the CatalogPanel
 * base what it needs to refresh that catalog from pipe-separated lines. Each line becomes a
 * ProductoServicioCartaPorteSatDto through parseRecord. Stored records are then matched by clave
 * and saved again only when a field differs. If the table is still empty, the whole list goes to
 * saveBatch instead. Counting, searching and saving all go through the panel's ConfigService.
 */
package com.belnovio.cofac.catalog.sat;

import com.belnovio.cofac.accountpicker.filter.FilterEntry;
import com.belnovio.cofac.dto.global.cfdi.ProductoServicioCartaPorteSatDto;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.querier.Helper;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class CartaPorteGoodsCatalogPanel extends CatalogPanel<ProductoServicioCartaPorteSatDto> {
    @Override
    public String getTitle() {
        return "SAT \u00bb Bienes/Mercanc\u00edas para Carta Porte";
    }

    @Override
    public String getDescription() {
        return "Listado de bienes y mercanc\u00edas del cat\u00e1logo de productos y servicios del SAT";
    }

    @Override
    protected PojoTable createTable() {
        // Each column is bound to the DTO property named in its first argument, so renaming a
        // property in ProductoServicioCartaPorteSatDto means changing the matching string here;
        // the third argument gives the date columns a longer header text.
        return new PojoTable(ProductoServicioCartaPorteSatDto.class, new PojoColumn[]{
                new DefaultPojoColumn("clave", "Clave"),
                new DefaultPojoColumn("descripcion", "Descripcion"),
                new DefaultPojoColumn("similares", "Similares"),
                new DefaultPojoColumn("peligroso", "Peligroso"),
                new DefaultPojoColumn("inicioVigencia", "Inicio", "Inicio de vigencia"),
                new DefaultPojoColumn("terminoVigencia", "T\u00e9rmino", "T\u00e9rmino de vigencia")
        }, false, true);
    }

    @Override
    protected List<FilterEntry> createFilters() {
        List<FilterEntry> list = new ArrayList<>();
        list.add(new FilterEntry("Clave", new TextFilterProperty("e.clave", this)));
        list.add(new FilterEntry("Descripcion", new TextFilterProperty("e.descripcion", this)));
        return list;
    }

    @Override
    protected int countRecords(List filters) {
        return this.getConfigService().countProductosServicios(filters);
    }

    @Override
    protected List findRecords(List filters, List params, int first, int last) {
        return this.getConfigService().findProductosServicios(filters, params, last, first);
    }

    @Override
    protected String getCatalogLabel() {
        return "Productos/Servicios para Carta Porte";
    }

    @Override
    protected String getCatalogKey() {
        return "productosservicioscartaporte";
    }

    @Override
    protected int getExpectedRecordCount() {
        return 323685;
    }

    /**
     * Maps one split line by position: clave, descripcion, similares, peligroso and the start date
     * come from indexes 0 to 4. A line with fewer than five fields throws
     * ArrayIndexOutOfBoundsException, which loadRecords reports with the line's 1-based number.
     * Both dates are parsed with FormatUtils.SimpleDateFormat and converted to LocalDate.
     */
    protected ProductoServicioCartaPorteSatDto parseCartaPorteGood(String[] values) {
        ProductoServicioCartaPorteSatDto entry = new ProductoServicioCartaPorteSatDto();
        entry.setClave(values[0]);
        entry.setDescripcion(values[1]);
        entry.setSimilares(values[2]);
        entry.setPeligroso(values[3]);
        entry.setInicioVigencia(LocalDateUtils.toLocalDate(FormatUtils.parse(FormatUtils.SimpleDateFormat, values[4])));
        // The end date is optional: a five-field line leaves terminoVigencia null, while a
        // six-field line parses values[5]; fields past index 5 are ignored.
        entry.setTerminoVigencia(values.length > 5 ? LocalDateUtils.toLocalDate(FormatUtils.parse(FormatUtils.SimpleDateFormat, values[5])) : null);
        return entry;
    }

    @Override
    protected ProductoServicioCartaPorteSatDto parseRecord(String[] values) {
        return parseCartaPorteGood(values);
    }

    @Override
    protected Map<String, ProductoServicioCartaPorteSatDto> loadExistingByKey() {
        // Builds the clave-to-record map that loadRecords uses for the incremental update, reading
        // stored records with null filters and parameters and -1 for both bounds; Collectors.toMap
        // throws IllegalStateException if two stored records share a clave.
        return this.getConfigService()
                .findProductosServicios(null, null, -1, -1)
                .stream()
                .collect(Collectors.toMap(item -> item.getClave(), Function.identity()));
    }

    @Override
    protected String keyOf(ProductoServicioCartaPorteSatDto record) {
        return record.getClave();
    }

    /**
     * Clave is not compared because both records were matched by it; the other five fields go
     * through Helper.isDiff and the first difference returns true, so an identical record is not
     * saved again.
     */
    @Override
    protected boolean isChanged(final ProductoServicioCartaPorteSatDto current, final ProductoServicioCartaPorteSatDto entry) {
        if (Helper.isDiff(current.getDescripcion(), entry.getDescripcion())) {
            return true;
        }
        if (Helper.isDiff(current.getSimilares(), entry.getSimilares())) {
            return true;
        }
        if (Helper.isDiff(current.getPeligroso(), entry.getPeligroso())) {
            return true;
        }
        if (Helper.isDiff(current.getInicioVigencia(), entry.getInicioVigencia())) {
            return true;
        }
        if (Helper.isDiff(current.getTerminoVigencia(), entry.getTerminoVigencia())) {
            return true;
        }
        return false;
    }

    @Override
    protected void saveRecord(ConfigService configService, final ProductoServicioCartaPorteSatDto entity) {
        configService.saveProductoServicio(entity);
    }

    /**
     * Returning true lets loadRecords pass the whole parsed list to saveBatch when
     * countRecords(null) is zero, rather than looking up and saving records one at a time.
     */
    @Override
    protected boolean useBulkLoad() {
        return true;
    }

    @Override
    protected void saveBatch(ConfigService configService, List<ProductoServicioCartaPorteSatDto> records) {
        configService.saveProductosServicios(records);
    }

}
