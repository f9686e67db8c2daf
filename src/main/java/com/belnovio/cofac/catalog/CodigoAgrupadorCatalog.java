/*
 * Turns rows of the grouping-code catalogue into CodigoAgrupadorSatDto objects and connects them
 * to DataAccess for single and bulk saves and for an index of stored rows keyed by cuenta. A
 * caller can parse each incoming row with parseRow, look it up by keyOf in the map from loadIndex,
 * ask isChanged whether the stored copy differs, and save it. The Object-typed overrides only cast
 * and delegate to the typed methods, so passing another DTO type fails with ClassCastException.
 */
package com.belnovio.cofac.catalog;

import com.belnovio.cofac.dto.global.cfdi.CodigoAgrupadorSatDto;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.querier.Helper;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class CodigoAgrupadorCatalog extends CatalogBase {

    public CodigoAgrupadorCatalog(DataAccess catalogService) {
        super(catalogService);
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public String getTitle() {
        return "Códigos Agrupadores";
    }

    @Override
    public String getTableName() {
        return "codigosagrupadores";
    }

    @Override
    public int getRowCount() {
        return 9267;
    }

    /**
     * Expects at least four columns in the order nivel, cuenta, nombre, subcuentaDe. A non-numeric
     * nivel makes parseInt throw NumberFormatException, and a blank subcuentaDe such as "  " is
     * stored as null.
     */
    public CodigoAgrupadorSatDto parseCodigoAgrupador(String[] row) {
        var dto = new CodigoAgrupadorSatDto();
        dto.setNivel(Integer.parseInt(row[0]));
        dto.setCuenta(row[1]);
        dto.setNombre(row[2]);
        dto.setSubcuentaDe(StringUtils.trimToNull(row[3]));
        return dto;
    }

    @Override
    public void saveAll(List itemList) {
        super.catalogService.saveCodigosAgrupador(itemList);
    }

    @Override
    public Map<String, CodigoAgrupadorSatDto> loadIndex() {
        // Collectors.toMap throws IllegalStateException if two stored rows share the same cuenta.
        return super.catalogService.findCodigosAgrupador(null, null, -1, -1).stream()
                .collect(Collectors.toMap(dto -> dto.getCuenta(), Function.identity()));
    }

    public String keyOfCodigoAgrupador(CodigoAgrupadorSatDto dto) {
        return dto.getCuenta();
    }

    /**
     * Cuenta is not compared because it is the key used by keyOf and loadIndex. The first field
     * that differs returns true.
     */
    public boolean differsCodigoAgrupador(CodigoAgrupadorSatDto dto, CodigoAgrupadorSatDto other) {
        if (Helper.isDiff(dto.getNombre(), other.getNombre())) {
            return true;
        }
        if (Helper.isDiff(dto.getSubcuentaDe(), other.getSubcuentaDe())) {
            return true;
        }
        if (dto.getNivel() != other.getNivel()) {
            return true;
        }
        return false;
    }

    public void saveCodigoAgrupador(CodigoAgrupadorSatDto item) {
        super.catalogService.saveCodigoAgrupador(item);
    }

    @Override
    public void save(Object item) {
        saveCodigoAgrupador((CodigoAgrupadorSatDto) item);
    }

    @Override
    public boolean isChanged(Object databaseItem, Object satItem) {
        return differsCodigoAgrupador((CodigoAgrupadorSatDto) databaseItem, (CodigoAgrupadorSatDto) satItem);
    }

    @Override
    public String keyOf(Object item) {
        return keyOfCodigoAgrupador((CodigoAgrupadorSatDto) item);
    }

    @Override
    public Object parseRow(String[] row) {
        return parseCodigoAgrupador(row);
    }

}
