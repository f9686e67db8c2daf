/*
 * Turns string rows into FraccionArancelariaSatDto objects and exposes them through the
 * Object-typed overrides, each of which casts and delegates to a typed method. loadIndex reads
 * every stored fraccion through DataAccess and keys it by clave, keyOf gives a parsed row the same
 * clave, and isChanged compares a stored copy with a parsed one field by field. save and saveAll
 * write single items or a list back through DataAccess.
 */
package com.belnovio.cofac.catalog;

import com.belnovio.cofac.dto.global.cfdi.FraccionArancelariaSatDto;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.querier.Helper;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Catalog of fracciones arancelarias keyed by clave alone.
 */
public class FraccionArancelariaCatalog extends CatalogBase {

    public FraccionArancelariaCatalog(DataAccess catalogService) {
        super(catalogService);
    }

    @Override
    public String getTitle() {
        return "Fracciones Arancelarias";
    }

    @Override
    public String getTableName() {
        return "fraccionesarancelarias";
    }

    @Override
    public int getRowCount() {
        // The count is a fixed constant; it is not computed from the table or from any parsed
        // rows.
        return 186472;
    }

    /**
     * Columns are clave, descripcion, umt, inicio and an optional termino. A four-column row
     * leaves terminoVigencia null, while a fifth column is parsed. Both dates go through
     * FormatUtils.SimpleDateFormat and are converted to LocalDate.
     */
    public FraccionArancelariaSatDto parseFraccion(String[] row) {
        // There is no try/catch here, so a row shorter than four columns throws
        // ArrayIndexOutOfBoundsException and a bad date propagates without the clave being
        // reported.
        var dto = new FraccionArancelariaSatDto();
        dto.setClave(row[0]);
        dto.setDescripcion(row[1]);
        dto.setUmt(row[2]);
        dto.setInicioVigencia(LocalDateUtils.toLocalDate(FormatUtils.parse(FormatUtils.SimpleDateFormat, row[3])));
        // For example, a five-column row has its row[4] parsed as termino, while a four-column row
        // skips parsing and stores null.
        dto.setTerminoVigencia(row.length > 4 ? LocalDateUtils.toLocalDateSafe(FormatUtils.parse(FormatUtils.SimpleDateFormat, row[4])) : null);
        return dto;
    }

    @Override
    public Map<String, FraccionArancelariaSatDto> loadIndex() {
        // The key must match keyOfFraccion; a repeated clave makes toMap throw
        // IllegalStateException.
        return super.catalogService.findFraccionesArancelarias(null, null, -1, -1).stream().collect(Collectors.toMap(dto -> dto.getClave(), Function.identity()));
    }

    /**
     * Clave alone identifies a fraccion, so two rows that differ only in umt or dates share one
     * key.
     */
    public String keyOfFraccion(FraccionArancelariaSatDto dto) {
        return dto.getClave();
    }

    /**
     * Every non-key field is compared, including both dates, and the first difference returns
     * true.
     */
    public boolean differsFraccion(FraccionArancelariaSatDto dto, FraccionArancelariaSatDto other) {
        if (Helper.isDiff(dto.getDescripcion(), other.getDescripcion())) {
            return true;
        }
        if (Helper.isDiff(dto.getUmt(), other.getUmt())) {
            return true;
        }
        if (Helper.isDiff(dto.getInicioVigencia(), other.getInicioVigencia())) {
            return true;
        }
        if (Helper.isDiff(dto.getTerminoVigencia(), other.getTerminoVigencia())) {
            return true;
        }
        return false;
    }

    public void saveFraccion(FraccionArancelariaSatDto item) {
        super.catalogService.saveFraccionArancelaria(item);
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public void saveAll(List itemList) {
        super.catalogService.saveFraccionesArancelarias(itemList);
    }

    @Override
    public void save(Object item) {
        // Passing any other DTO type fails here with ClassCastException before anything is saved.
        saveFraccion((FraccionArancelariaSatDto) item);
    }

    @Override
    public boolean isChanged(Object databaseItem, Object satItem) {
        // The stored copy goes first and the parsed row second, matching the parameter order of
        // differsFraccion.
        return differsFraccion((FraccionArancelariaSatDto) databaseItem, (FraccionArancelariaSatDto) satItem);
    }

    @Override
    public String keyOf(Object item) {
        return keyOfFraccion((FraccionArancelariaSatDto) item);
    }

    @Override
    public Object parseRow(String[] row) {
        return parseFraccion(row);
    }

}
