/*
 * Turns postal-code catalogue rows into CodigoPostalSatDto objects and connects them to DataAccess
 * for single and bulk saves and for an index of stored rows keyed by codigo. Incoming rows go
 * through parseRow and are matched by keyOf against the map from loadIndex. isChanged decides
 * whether an entry needs save. The Object-typed overrides cast to CodigoPostalSatDto and delegate
 * to the typed methods, so any other type fails with ClassCastException.
 */
package com.belnovio.cofac.catalog;

import com.belnovio.cofac.dto.global.cfdi.CodigoPostalSatDto;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.querier.Helper;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class CodigoPostalCatalog extends CatalogBase {

    public CodigoPostalCatalog(DataAccess catalogService) {
        super(catalogService);
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public String getTitle() {
        return "Códigos Postales";
    }

    @Override
    public String getTableName() {
        return "codigospostales-2025";
    }

    @Override
    public int getRowCount() {
        return 183139;
    }

    /**
     * Needs at least seven columns: codigo, then the estado, municipio and localidad claves, then
     * eff, dhv and dhi. Each of the last three must parse as an integer, or NumberFormatException
     * is thrown.
     */
    public CodigoPostalSatDto parseCodigoPostal(String[] row) {
        CodigoPostalSatDto dto = new CodigoPostalSatDto();
        dto.setCodigo(row[0]);
        dto.setClaveEstado(row[1]);
        dto.setClaveMunicipio(row[2]);
        dto.setClaveLocalidad(row[3]);
        dto.setEff(Integer.parseInt(row[4]));
        dto.setDhv(Integer.parseInt(row[5]));
        dto.setDhi(Integer.parseInt(row[6]));
        return dto;
    }

    @Override
    public void saveAll(List itemList) {
        super.catalogService.saveCodigosPostales(itemList);
    }

    @Override
    public Map<String, CodigoPostalSatDto> loadIndex() {
        // Collectors.toMap throws IllegalStateException if two stored rows share the same codigo.
        return super.catalogService.findCodigosPostales(null, null, -1, -1).stream()
                .collect(Collectors.toMap(dto -> dto.getCodigo(), Function.identity()));
    }

    public String keyOfCodigoPostal(CodigoPostalSatDto dto) {
        return dto.getCodigo();
    }

    /**
     * Checks the six non-key fields in order and returns true at the first mismatch. Codigo itself
     * is the key and is never compared.
     */
    public boolean differsCodigoPostal(CodigoPostalSatDto dto, CodigoPostalSatDto other) {
        if (Helper.isDiff(dto.getClaveEstado(), other.getClaveEstado())) {
            return true;
        }
        if (Helper.isDiff(dto.getClaveMunicipio(), other.getClaveMunicipio())) {
            return true;
        }
        if (Helper.isDiff(dto.getClaveLocalidad(), other.getClaveLocalidad())) {
            return true;
        }
        if (dto.getEff() != other.getEff()) {
            return true;
        }
        if (dto.getDhv() != other.getDhv()) {
            return true;
        }
        if (dto.getDhi() != other.getDhi()) {
            return true;
        }
        return false;
    }

    public void saveCodigoPostal(CodigoPostalSatDto item) {
        super.catalogService.saveCodigoPostal(item);
    }

    @Override
    public void save(Object item) {
        saveCodigoPostal((CodigoPostalSatDto) item);
    }

    @Override
    public boolean isChanged(Object databaseItem, Object satItem) {
        return differsCodigoPostal((CodigoPostalSatDto) databaseItem, (CodigoPostalSatDto) satItem);
    }

    @Override
    public String keyOf(Object item) {
        return keyOfCodigoPostal((CodigoPostalSatDto) item);
    }

    @Override
    public Object parseRow(String[] row) {
        return parseCodigoPostal(row);
    }

}
