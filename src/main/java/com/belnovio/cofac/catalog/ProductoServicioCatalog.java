/*
 * Turns product and service catalogue rows into ProductoServicioSatDto objects, parsing their
 * validity dates. It connects them to DataAccess for single saves and for an index of stored rows
 * keyed by clave. Incoming rows go through parseRow and are matched by keyOf against loadIndex,
 * and isChanged decides whether save is needed. This class overrides neither saveAll nor
 * isCacheable, so those come from CatalogBase.
 */
package com.belnovio.cofac.catalog;

import com.belnovio.cofac.dto.global.cfdi.ProductoServicioSatDto;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.querier.Helper;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class ProductoServicioCatalog extends CatalogBase {

    public ProductoServicioCatalog(DataAccess catalogService) {
        super(catalogService);
    }

    @Override
    public String getTitle() {
        return "Productos y Servicios";
    }

    @Override
    public String getTableName() {
        return "productosservicios";
    }

    @Override
    public int getRowCount() {
        return 496680;
    }

    public ProductoServicioSatDto parseProductoServicio(String[] row) {
        var dto = new ProductoServicioSatDto();
        dto.setClave(row[0]);
        dto.setDescripcion(row[1]);
        // The start date is required and is parsed with the FormatUtils SimpleDateFormatGuion
        // pattern.
        dto.setInicioVigencia(FormatUtils.parse(FormatUtils.SimpleDateFormatGuion, row[2]));
        // An empty end-date column such as "" leaves terminoVigencia null. Any other text is
        // parsed with the same pattern as the start date.
        dto.setTerminoVigencia(row[3].length() > 0 ? FormatUtils.parse(FormatUtils.SimpleDateFormatGuion, row[3]) : null);
        // Trims similares, and a blank value becomes null.
        dto.setSimilares(StringUtils.trimToNull(row[4]));
        return dto;
    }

    @Override
    public Map<String, ProductoServicioSatDto> loadIndex() {
        // Collectors.toMap throws IllegalStateException if two stored rows share the same clave.
        return super.catalogService.findProductosServicio(null, null, -1, -1).stream()
                .collect(Collectors.toMap(dto -> dto.getClave(), Function.identity()));
    }

    public String keyOfProductoServicio(ProductoServicioSatDto dto) {
        return dto.getClave();
    }

    /**
     * Compares the four non-key fields and returns true at the first difference. Clave is the key
     * and is not compared.
     */
    public boolean differsProductoServicio(ProductoServicioSatDto dto, ProductoServicioSatDto other) {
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

    public void saveProductoServicio(ProductoServicioSatDto item) {
        super.catalogService.saveProductoServicio(item);
    }

    @Override
    public void save(Object item) {
        saveProductoServicio((ProductoServicioSatDto) item);
    }

    @Override
    public boolean isChanged(Object databaseItem, Object satItem) {
        return differsProductoServicio((ProductoServicioSatDto) databaseItem, (ProductoServicioSatDto) satItem);
    }

    @Override
    public String keyOf(Object item) {
        return keyOfProductoServicio((ProductoServicioSatDto) item);
    }

    @Override
    public Object parseRow(String[] row) {
        return parseProductoServicio(row);
    }

}
