/*
 * Turns localidad catalogue rows into LocalidadSatDto objects and connects them to DataAccess for
 * single and bulk saves and for a lookup index of stored rows. The key joins clave and estado, so
 * loadIndex and keyOfLocalidad must build it identically for incoming rows to find their stored
 * counterparts. The Object-typed overrides cast and delegate to the typed methods.
 */
package com.belnovio.cofac.catalog;

import com.belnovio.cofac.dto.global.cfdi.LocalidadSatDto;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.querier.Helper;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class LocalidadCatalog extends CatalogBase {

    public LocalidadCatalog(DataAccess catalogService) {
        super(catalogService);
    }

    @Override
    public String getTitle() {
        return "Localidades";
    }

    @Override
    public String getTableName() {
        return "localidades";
    }

    @Override
    public int getRowCount() {
        return 6651;
    }

    /**
     * Expects at least three columns in the order clave, estado, descripcion. All three are stored
     * exactly as given.
     */
    public LocalidadSatDto parseLocalidad(String[] row) {
        var dto = new LocalidadSatDto();
        dto.setClave(row[0]);
        dto.setEstado(row[1]);
        dto.setDescripcion(row[2]);
        return dto;
    }

    @Override
    public Map<String, LocalidadSatDto> loadIndex() {
        // Builds the same key as keyOfLocalidad. For example, clave "01" in estado "AGU" gives
        // "01|AGU", so one clave may repeat across estados. A repeated pair makes toMap throw
        // IllegalStateException.
        return super.catalogService.findLocalidades(null, null, -1, -1).stream().collect(Collectors.toMap(dto -> dto.getClave() + "|" + dto.getEstado(), Function.identity()));
    }

    public String keyOfLocalidad(LocalidadSatDto dto) {
        return dto.getClave() + "|" + dto.getEstado();
    }

    /**
     * Only descripcion is compared, since clave and estado form the key.
     */
    public boolean differsLocalidad(LocalidadSatDto dto, LocalidadSatDto other) {
        if (Helper.isDiff(dto.getDescripcion(), other.getDescripcion())) {
            return true;
        }
        return false;
    }

    public void saveLocalidad(LocalidadSatDto item) {
        super.catalogService.saveLocalidad(item);
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public void saveAll(List itemList) {
        super.catalogService.saveLocalidades(itemList);
    }

    @Override
    public void save(Object item) {
        saveLocalidad((LocalidadSatDto) item);
    }

    @Override
    public boolean isChanged(Object databaseItem, Object satItem) {
        return differsLocalidad((LocalidadSatDto) databaseItem, (LocalidadSatDto) satItem);
    }

    @Override
    public String keyOf(Object item) {
        return keyOfLocalidad((LocalidadSatDto) item);
    }

    @Override
    public Object parseRow(String[] row) {
        return parseLocalidad(row);
    }
}
