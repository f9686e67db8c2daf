/*
 * Catalog panel for the SAT products and services catalog. It shows five columns, with the two
 * validity dates displayed through FormatUtils.SimpleDateFormat, and filters by clave or
 * descripcion. Import rows have five fields that are parsed into ProductoServicioSatDto, with the
 * dates read through FormatUtils.SimpleDateFormatGuion. Rows are keyed by clave alone and count as
 * changed when any non-key field differs, and writeRecord saves each record through
 * saveProductoServicio.
 */
package com.belnovio.cofac.catalog.sat;

import com.belnovio.cofac.dto.global.cfdi.ProductoServicioSatDto;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.view.filter.FilterEntry;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.querier.Helper;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class ProductoServicioCatalog extends CatalogPanel<ProductoServicioSatDto> {

    @Override
    public String getTitle() {
        return "SAT » Productos y Servicios";
    }

    @Override
    public String getDescription() {
        return "Listado de los productos y servicios del catálogo del SAT";
    }

    @Override
    protected PojoTable createTable() {
        // The column order differs from the field order parseRow reads: similares is shown third
        // but taken from the fifth field.
        return new PojoTable(ProductoServicioSatDto.class, new PojoColumn[]{
            new DefaultPojoColumn("clave", "Clave"),
            new DefaultPojoColumn("descripcion", "Descripcion"),
            new DefaultPojoColumn("similares", "Similares"),
            new DefaultPojoColumn("inicioVigencia", "Inicio", "Inicio de vigencia", FormatUtils.SimpleDateFormat),
            new DefaultPojoColumn("terminoVigencia", "Término", "Término de vigencia", FormatUtils.SimpleDateFormat),
        }, false, true);
    }

    @Override
    protected List<FilterEntry> createFilters() {
        List<FilterEntry> filters = new ArrayList<>();
        filters.add(new FilterEntry("Clave", new TextFilterProperty("e.clave", this)));
        filters.add(new FilterEntry("Descripcion", new TextFilterProperty("e.descripcion", this)));
        return filters;
    }

    @Override
    protected int countRows(List filters) {
        return getCatalogService().countProductosServicios(filters);
    }

    @Override
    protected List fetchRows(List filters, List sorts, int from, int to) {
        return getCatalogService().findProductosServicios(filters, sorts, to, from);
    }

    @Override
    protected String getCatalogLabel() {
         return "Productos y Servicios";
    }

    @Override
    protected String getCatalogKey() {
         return "productosservicios";
    }

    @Override
    protected int getExpectedRecordCount() {
         return 496680;
    }

    @Override
    protected ProductoServicioSatDto parseRow(String[] fields) {
        ProductoServicioSatDto dto = new ProductoServicioSatDto();
        dto.setClave(fields[0]);
        dto.setDescripcion(fields[1]);
        // The start date is always parsed, while the end date is optional. An empty fourth field
        // gives a null terminoVigencia instead of being passed to the parser.
        dto.setInicioVigencia(FormatUtils.parse(FormatUtils.SimpleDateFormatGuion, fields[2]));
        dto.setTerminoVigencia(fields[3].length() > 0 ? FormatUtils.parse(FormatUtils.SimpleDateFormatGuion, fields[3]) : null);
        // trimToNull turns an empty or whitespace-only fifth field into null, and trims
        // surrounding spaces from any other text.
        dto.setSimilares(StringUtils.trimToNull(fields[4]));
        return dto;
    }

    @Override
    protected Map<String, ProductoServicioSatDto> loadExistingByKey() {
        // Stored rows are keyed by clave, as in keyOf, so parsed and stored rows meet on the same
        // entry. Two stored rows with one clave make Collectors.toMap throw IllegalStateException.
        return getCatalogService().findProductosServicios(null, null, -1, -1)
                .stream()
                .collect(Collectors.toMap(dto -> dto.getClave(), Function.identity()));
    }

    @Override
    protected String keyOf(ProductoServicioSatDto dto) {
        return dto.getClave();
    }

    @Override
    protected boolean isChanged(ProductoServicioSatDto dto, ProductoServicioSatDto other) {
        if (Helper.isDiff(dto.getDescripcion(), other.getDescripcion())) {
            return true;
        }
        if (Helper.isDiff(dto.getInicioVigencia(), other.getInicioVigencia())) {
            return true;
        }
        if (Helper.isDiff(dto.getTerminoVigencia(), other.getTerminoVigencia())) {
            return true;
        }
        if (Helper.isDiff(dto.getSimilares(), other.getSimilares())) {
            return true;
        }
        return false;
    }

    @Override
    protected void writeRecord(ConfigService service, ProductoServicioSatDto dto) {
        service.saveProductoServicio(dto);
    }

}
