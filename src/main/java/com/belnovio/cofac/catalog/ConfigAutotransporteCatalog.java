/*
 * Turns truck-configuration catalogue rows into ConfigAutotransporteSatDto objects, converting
 * their validity dates to LocalDate. It also connects them to DataAccess for single and bulk saves
 * and for an index of stored rows keyed by clave. Incoming rows go through parseRow and are
 * matched by keyOf against loadIndex. isChanged decides whether save is needed. The Object-typed
 * overrides cast and delegate to the typed methods. A row that fails to parse has its clave
 * printed to stderr before the exception propagates.
 */
package com.belnovio.cofac.catalog;

import com.belnovio.cofac.dto.global.cfdi.ConfigAutotransporteSatDto;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.querier.Helper;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ConfigAutotransporteCatalog extends CatalogBase {

    public ConfigAutotransporteCatalog(DataAccess catalogService) {
        super(catalogService);
    }

    @Override
    public String getTitle() {
        return "Configuraciones de Autotransporte";
    }

    @Override
    public String getTableName() {
        return "configsautotransportes";
    }

    @Override
    public int getRowCount() {
        return 764;
    }

    public ConfigAutotransporteSatDto parseConfigAutotransporte(String[] row) {
        try {
            var dto = new ConfigAutotransporteSatDto();
            dto.setClave(row[0]);
            dto.setDescripcion(row[1]);
            dto.setEjes(row[2]);
            dto.setLlantas(row[3]);
            dto.setRemolque(row[4]);
            // Column 5 is required. It is parsed with the FormatUtils SimpleDateFormat pattern and
            // then turned into a LocalDate by LocalDateUtils.toLocalDate.
            dto.setInicioVigencia(LocalDateUtils.toLocalDate(FormatUtils.parse(FormatUtils.SimpleDateFormat, row[5])));
            // Column 6 is optional. A six-column row leaves terminoVigencia null, while a seventh
            // column goes through toLocalDateSafe rather than toLocalDate.
            dto.setTerminoVigencia(row.length > 6 ? LocalDateUtils.toLocalDateSafe(FormatUtils.parse(FormatUtils.SimpleDateFormat, row[6])) : null);
            return dto;
        } catch (RuntimeException e) {
            // report the key of the row that failed to parse
            System.err.print(row[0]);
            // Rethrowing the same exception means one bad row still stops the parse. The key is
            // printed with print, not println, so it runs straight into whatever stderr prints
            // next.
            throw e;
        }
    }

    @Override
    public Map<String, ConfigAutotransporteSatDto> loadIndex() {
        // Collectors.toMap throws IllegalStateException if two stored rows share the same clave.
        return super.catalogService.findConfigsAutotransporte(null, null, -1, -1).stream().collect(Collectors.toMap(dto -> dto.getClave(), Function.identity()));
    }

    public String keyOfConfigAutotransporte(ConfigAutotransporteSatDto dto) {
        return dto.getClave();
    }

    /**
     * Compares the six non-key fields, both dates included, and returns true at the first one
     * Helper.isDiff reports as different. Clave is the key and is not compared.
     */
    public boolean differsConfigAutotransporte(ConfigAutotransporteSatDto dto, ConfigAutotransporteSatDto other) {
        if (Helper.isDiff(dto.getDescripcion(), other.getDescripcion())) {
            return true;
        }
        if (Helper.isDiff(dto.getEjes(), other.getEjes())) {
            return true;
        }
        if (Helper.isDiff(dto.getLlantas(), other.getLlantas())) {
            return true;
        }
        if (Helper.isDiff(dto.getRemolque(), other.getRemolque())) {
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

    public void saveConfigAutotransporte(ConfigAutotransporteSatDto item) {
        super.catalogService.saveConfigAutotransporte(item);
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public void saveAll(List itemList) {
        super.catalogService.saveConfigsAutotransporte(itemList);
    }

    @Override
    public void save(Object item) {
        saveConfigAutotransporte((ConfigAutotransporteSatDto) item);
    }

    @Override
    public boolean isChanged(Object databaseItem, Object satItem) {
        return differsConfigAutotransporte((ConfigAutotransporteSatDto) databaseItem, (ConfigAutotransporteSatDto) satItem);
    }

    @Override
    public String keyOf(Object item) {
        return keyOfConfigAutotransporte((ConfigAutotransporteSatDto) item);
    }

    @Override
    public Object parseRow(String[] row) {
        return parseConfigAutotransporte(row);
    }

}
