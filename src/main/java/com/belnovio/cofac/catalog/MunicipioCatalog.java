/*
 * Turns municipio catalogue rows into MunicipioSatDto objects and connects them to DataAccess for
 * single and bulk saves and for a lookup index of stored rows. The key joins clave and estado with
 * "|", so loadIndex and keyOfMunicipio have to agree on that format. The Object-typed overrides
 * cast and delegate to the typed methods, so any other DTO type fails with ClassCastException.
 */
package com.belnovio.cofac.catalog;

import com.belnovio.cofac.dto.global.cfdi.MunicipioSatDto;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.querier.Helper;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class MunicipioCatalog extends CatalogBase {

    public MunicipioCatalog(DataAccess catalogService) {
        super(catalogService);
    }

    @Override
    public String getTitle() {
        return "Municipios";
    }

    @Override
    public String getTableName() {
        return "municipios";
    }

    @Override
    public int getRowCount() {
        return 20238;
    }

    @Override
    public Map<String, MunicipioSatDto> loadIndex() {
        // Mirrors keyOfMunicipio. For example, clave "001" in estado "JAL" gives "001|JAL", so one
        // clave may repeat across estados. A repeated pair makes toMap throw
        // IllegalStateException.
        return super.catalogService.findMunicipios(null, null, -1, -1).stream().collect(Collectors.toMap(dto -> dto.getClave() + "|" + dto.getEstado(), Function.identity()));
    }

    public String keyOfMunicipio(MunicipioSatDto dto) {
        return dto.getClave() + "|" + dto.getEstado();
    }

    /**
     * Only descripcion is compared, since clave and estado form the key.
     */
    public boolean differsMunicipio(MunicipioSatDto dto, MunicipioSatDto other) {
        if (Helper.isDiff(dto.getDescripcion(), other.getDescripcion())) {
            return true;
        }
        return false;
    }

    /**
     * Expects at least three columns in the order clave, estado, descripcion, all copied as given.
     */
    public MunicipioSatDto parseMunicipio(String[] cols) {
        var dto = new MunicipioSatDto();
        dto.setClave(cols[0]);
        dto.setEstado(cols[1]);
        dto.setDescripcion(cols[2]);
        return dto;
    }

    public void saveMunicipio(MunicipioSatDto item) {
        super.catalogService.saveMunicipio(item);
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public void saveAll(List itemList) {
        super.catalogService.saveMunicipios(itemList);
    }

    @Override
    public void save(Object item) {
        saveMunicipio((MunicipioSatDto) item);
    }

    @Override
    public boolean isChanged(Object databaseItem, Object satItem) {
        return differsMunicipio((MunicipioSatDto) databaseItem, (MunicipioSatDto) satItem);
    }

    @Override
    public String keyOf(Object item) {
        return keyOfMunicipio((MunicipioSatDto) item);
    }

    @Override
    public Object parseRow(String[] cols) {
        return parseMunicipio(cols);
    }

}
