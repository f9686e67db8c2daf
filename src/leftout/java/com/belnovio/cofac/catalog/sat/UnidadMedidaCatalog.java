/*
 * Catalog panel for the SAT units-of-measure catalog. It lists five columns, with the validity
 * dates shown through FormatUtils.SimpleDateFormat, and filters by clave, nombre or descripcion.
 * Import rows carry five fields that become UnidadMedidaSatDto, with the dates read through
 * FormatUtils.SimpleDateFormatGuion. Rows are keyed by clave alone, a keyed match is changed when
 * any of the other four fields differs, and writeRecord stores records through saveUnidadMedida.
 */
package com.belnovio.cofac.catalog.sat;

import com.belnovio.cofac.dto.global.cfdi.UnidadMedidaSatDto;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.view.filter.FilterEntry;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.querier.Helper;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class UnidadMedidaCatalog extends CatalogPanel<UnidadMedidaSatDto> {

    @Override
    public String getTitle() {
        return "Global » Unidades de Medida";
    }

    @Override
    public String getDescription() {
        return "Listado de las unidades de medida del catálogo del SAT";
    }

    @Override
    protected PojoTable createTable() {
        return new PojoTable(UnidadMedidaSatDto.class, new PojoColumn[]{
            new DefaultPojoColumn("clave", "Clave"),
            new DefaultPojoColumn("nombre", "Nombre"),
            new DefaultPojoColumn("descripcion", "Descripcion"),
            new DefaultPojoColumn("inicioVigencia", "Inicio", "Inicio de vigencia", FormatUtils.SimpleDateFormat),
            new DefaultPojoColumn("terminoVigencia", "Término", "Término de vigencia", FormatUtils.SimpleDateFormat),
        }, false, true);
    }

    @Override
    protected List<FilterEntry> createFilters() {
        List<FilterEntry> filters = new ArrayList<>();
        filters.add(new FilterEntry("Clave", new TextFilterProperty("e.clave", this)));
        filters.add(new FilterEntry("Nombre", new TextFilterProperty("e.nombre", this)));
        filters.add(new FilterEntry("Descripcion", new TextFilterProperty("e.descripcion", this)));
        return filters;
    }

    @Override
    protected int countRows(List filters) {
        return getCatalogService().countUnidadesMedida(filters);
    }

    @Override
    protected List fetchRows(List filters, List sorts, int from, int to) {
        return getCatalogService().findUnidadesMedida(filters, sorts, to, from);
    }

    @Override
    protected String getCatalogLabel() {
        return "Códigos de Unidades de Medida";
    }

    @Override
    protected String getCatalogKey() {
        return "unidadesmedida";
    }

    @Override
    protected int getExpectedRecordCount() {
        return 45347;
    }

    @Override
    protected UnidadMedidaSatDto parseRow(String[] fields) {
        UnidadMedidaSatDto dto = new UnidadMedidaSatDto();
        dto.setClave(fields[0]);
        dto.setNombre(fields[1]);
        dto.setDescripcion(fields[2]);
        // The start date is parsed unconditionally. The end date stays null when the fifth field
        // is empty, so an open-ended unit never reaches the parser with blank text.
        dto.setInicioVigencia(FormatUtils.parse(FormatUtils.SimpleDateFormatGuion, fields[3]));
        dto.setTerminoVigencia(fields[4].length() > 0 ? FormatUtils.parse(FormatUtils.SimpleDateFormatGuion, fields[4]) : null);
        return dto;
    }

    @Override
    protected Map<String, UnidadMedidaSatDto> loadExistingByKey() {
        // Keyed by clave to match keyOf, which lets each parsed row look up its stored row
        // directly. A clave repeated among stored rows makes Collectors.toMap throw
        // IllegalStateException.
        return getCatalogService().findUnidadesMedida(null, null, -1, -1)
                .stream()
                .collect(Collectors.toMap(dto -> dto.getClave(), Function.identity()));
    }

    @Override
    protected String keyOf(UnidadMedidaSatDto dto) {
        return dto.getClave();
    }

    @Override
    protected boolean isChanged(UnidadMedidaSatDto dto, UnidadMedidaSatDto other) {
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

    @Override
    protected void writeRecord(ConfigService service, UnidadMedidaSatDto dto) {
        service.saveUnidadMedida(dto);
    }

}
