/*
 * Converts carta porte product and service catalog rows between split text fields and
 * ProductoServicioCartaPorteSatDto objects, with DataAccess behind it. parseRow builds a DTO from
 * five or six fields. loadIndex turns the list DataAccess returns into a map keyed by clave, and
 * keyOf returns that clave for any DTO, so parsed and stored rows line up. isChanged compares the
 * other fields, and save and saveAll pass one DTO or a list to DataAccess.
 */
package com.belnovio.cofac.catalog;

import com.belnovio.cofac.dto.global.cfdi.ProductoServicioCartaPorteSatDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.querier.Helper;
import com.belnovio.cofac.report.DataAccess;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ProductoServicioCartaPorteCatalog extends CatalogBase<ProductoServicioCartaPorteSatDto> {
    public ProductoServicioCartaPorteCatalog(final DataAccess catalogService) {
        super(catalogService);
    }

    @Override
    public String getTitle() {
        return "Productos/Servicios para Carta Porte";
    }

    @Override
    public String getTableName() {
        return "productosservicioscartaporte";
    }

    @Override
    public int getRowCount() {
        // A fixed figure; it is not counted from the table or from the input.
        return 323685;
    }

    @Override
    public ProductoServicioCartaPorteSatDto parseRow(final String[] fields) {
        // Indices 0 to 4 are read unconditionally, so fewer than five fields throws
        // ArrayIndexOutOfBoundsException. There is no catch here, so any parse failure propagates
        // without the row's clave being reported.
        final ProductoServicioCartaPorteSatDto item = new ProductoServicioCartaPorteSatDto();
        item.setClave(fields[0]);
        item.setDescripcion(fields[1]);
        item.setSimilares(fields[2]);
        item.setPeligroso(fields[3]);
        // A five-field row ends at this start date and gets a null terminoVigencia below, while a
        // sixth field is parsed as the end date.
        item.setInicioVigencia(LocalDateUtils.toLocalDate(FormatUtils.parse(FormatUtils.SimpleDateFormat, fields[4])));
        // the end date column is optional
        item.setTerminoVigencia(fields.length > 5
                ? LocalDateUtils.toLocalDateSafe(FormatUtils.parse(FormatUtils.SimpleDateFormat, fields[5])) : null);
        return item;
    }

    @Override
    public Map<String, ProductoServicioCartaPorteSatDto> loadIndex() {
        // Keyed by clave, the same value keyOf returns. A duplicate clave among the stored rows
        // makes toMap throw IllegalStateException.
        return catalogService.findProductosServicioCartaPorte(null, null, -1, -1)
                .stream().collect(Collectors.toMap((e) -> e.getClave(), Function.identity()));
    }

    @Override
    public String keyOf(final ProductoServicioCartaPorteSatDto productoServicioCartaPorte) {
        return productoServicioCartaPorte.getClave();
    }

    /**
     * Compares every field except clave, the map key from loadIndex and keyOf. It returns true at
     * the first difference and false only when all five fields agree.
     */
    @Override
    public boolean isChanged(final ProductoServicioCartaPorteSatDto entity,
        final ProductoServicioCartaPorteSatDto newEntity) {
        if (Helper.isDiff(entity.getDescripcion(), newEntity.getDescripcion())) {
            return true;
        }
        if (Helper.isDiff(entity.getSimilares(), newEntity.getSimilares())) {
            return true;
        }
        if (Helper.isDiff(entity.getPeligroso(), newEntity.getPeligroso())) {
            return true;
        }
        if (Helper.isDiff(entity.getInicioVigencia(), newEntity.getInicioVigencia())) {
            return true;
        }
        if (Helper.isDiff(entity.getTerminoVigencia(), newEntity.getTerminoVigencia())) {
            return true;
        }
        return false;
    }

    @Override
    public void save(final ProductoServicioCartaPorteSatDto item) {
        // Stores a single DTO, while saveAll below hands a whole list to DataAccess in one call.
        catalogService.saveProductoServicioCartaPorte(item);
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public void saveAll(final List<ProductoServicioCartaPorteSatDto> productosServiciosCartaPorte) {
        catalogService.saveProductosServicioCartaPorte(productosServiciosCartaPorte);
    }
}
