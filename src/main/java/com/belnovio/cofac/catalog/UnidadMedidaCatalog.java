/*
 * Turns unit-of-measure catalogue rows into UnidadMedidaSatDto objects, parsing their validity
 * dates. It connects them to DataAccess for single saves and for an index of stored rows keyed by
 * clave. Incoming rows go through parseRow and are matched by keyOf against loadIndex, and
 * isChanged decides whether save is needed. saveAll and isCacheable are not overridden here, so
 * they come from CatalogBase.
 */
package com.belnovio.cofac.catalog;

import com.belnovio.cofac.dto.global.cfdi.UnidadMedidaSatDto;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.querier.Helper;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class UnidadMedidaCatalog extends CatalogBase {

    public UnidadMedidaCatalog(DataAccess catalogService) {
        super(catalogService);
    }

    @Override
    public String getTitle() {
        return "Códigos de Unidades de Medida";
    }

    @Override
    public String getTableName() {
        return "unidadesmedida";
    }

    @Override
    public int getRowCount() {
        return 45347;
    }

    /**
     * Expects at least five columns in the order clave, nombre, descripcion, inicioVigencia,
     * terminoVigencia.
     */
    public UnidadMedidaSatDto parseUnidadMedida(String[] row) {
        var dto = new UnidadMedidaSatDto();
        dto.setClave(row[0]);
        dto.setNombre(row[1]);
        dto.setDescripcion(row[2]);
        // The start date is required and is parsed with the FormatUtils SimpleDateFormatGuion
        // pattern.
        dto.setInicioVigencia(FormatUtils.parse(FormatUtils.SimpleDateFormatGuion, row[3]));
        // An empty end-date column leaves terminoVigencia null. Otherwise it is parsed like the
        // start date.
        dto.setTerminoVigencia(row[4].length() > 0 ? FormatUtils.parse(FormatUtils.SimpleDateFormatGuion, row[4]) : null);
        return dto;
    }

    @Override
    public Map<String, UnidadMedidaSatDto> loadIndex() {
        // Collectors.toMap throws IllegalStateException if two stored rows share the same clave.
        return super.catalogService.findUnidadesMedida(null, null, -1, -1).stream()
                .collect(Collectors.toMap(dto -> dto.getClave(), Function.identity()));
    }

    public String keyOfUnidadMedida(UnidadMedidaSatDto dto) {
        return dto.getClave();
    }

    /**
     * Compares nombre, descripcion and both dates, returning true at the first difference. Clave
     * is the key and is not compared.
     */
    public boolean differsUnidadMedida(UnidadMedidaSatDto dto, UnidadMedidaSatDto other) {
        if (Helper.isDiff(dto.getNombre(), other.getNombre())) {
            return true;
        }
        if (Helper.isDiff(dto.getDescripcion(), other.getDescripcion())) {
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

    public void saveUnidadMedida(UnidadMedidaSatDto item) {
        super.catalogService.saveUnidadMedida(item);
    }

    @Override
    public void save(Object item) {
        saveUnidadMedida((UnidadMedidaSatDto) item);
    }

    @Override
    public boolean isChanged(Object databaseItem, Object satItem) {
        return differsUnidadMedida((UnidadMedidaSatDto) databaseItem, (UnidadMedidaSatDto) satItem);
    }

    @Override
    public String keyOf(Object item) {
        return keyOfUnidadMedida((UnidadMedidaSatDto) item);
    }

    @Override
    public Object parseRow(String[] row) {
        return parseUnidadMedida(row);
    }

}
