/*
 * Turns colonia catalogue rows into ColoniaSatDto objects and connects them to DataAccess for
 * single and bulk saves and for a lookup index of stored rows. Unlike single-field catalogues, the
 * key joins clave and codigoPostal. For that reason loadIndex and keyOfColonia must build it the
 * same way, or no incoming row would find its stored match. The Object-typed overrides cast and
 * delegate to the typed methods.
 */
package com.belnovio.cofac.catalog;

import com.belnovio.cofac.dto.global.cfdi.ColoniaSatDto;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.querier.Helper;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ColoniaCatalog extends CatalogBase {

    public ColoniaCatalog(DataAccess catalogService) {
        super(catalogService);
    }

    @Override
    public String getTitle() {
        return "Colonias";
    }

    @Override
    public String getTableName() {
        return "colonias";
    }

    @Override
    public int getRowCount() {
        return 1341488;
    }

    public ColoniaSatDto parseColonia(String[] row) {
        var dto = new ColoniaSatDto();
        dto.setClave(row[0]);
        dto.setCodigoPostal(row[1]);
        dto.setNombre(row[2]);
        return dto;
    }

    @Override
    public Map<String, ColoniaSatDto> loadIndex() {
        // The key must match keyOfColonia character for character. For example, clave "0001" with
        // codigoPostal "01000" gives "0001|01000" in both places, so one clave may recur under
        // different postal codes. A repeated pair makes toMap throw IllegalStateException.
        return super.catalogService.findColonias(null, null, -1, -1).stream().collect(Collectors.toMap(dto -> dto.getClave() + "|" + dto.getCodigoPostal(), Function.identity()));
    }

    public String keyOfColonia(ColoniaSatDto dto) {
        return dto.getClave() + "|" + dto.getCodigoPostal();
    }

    /**
     * Only nombre is compared, since clave and codigoPostal together form the key.
     */
    public boolean differsColonia(ColoniaSatDto dto, ColoniaSatDto other) {
        if (Helper.isDiff(dto.getNombre(), other.getNombre())) {
            return true;
        }
        return false;
    }

    public void saveColonia(ColoniaSatDto item) {
        super.catalogService.saveColonia(item);
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public void saveAll(List itemList) {
        super.catalogService.saveColonias(itemList);
    }

    @Override
    public void save(Object item) {
        saveColonia((ColoniaSatDto) item);
    }

    @Override
    public boolean isChanged(Object databaseItem, Object satItem) {
        return differsColonia((ColoniaSatDto) databaseItem, (ColoniaSatDto) satItem);
    }

    @Override
    public String keyOf(Object item) {
        return keyOfColonia((ColoniaSatDto) item);
    }

    @Override
    public Object parseRow(String[] row) {
        return parseColonia(row);
    }
}
