/*
 * Catalog panel for SAT municipios, built on CatalogPanel. For browsing it supplies columns, text
 * filters and count and paging queries. For import it parses field rows into MunicipioSatDto and
 * matches them to stored rows by clave plus estado. A match counts as changed only when
 * descripcion differs, and bulk loading is enabled with saveMunicipios taking whole record lists.
 */
package com.belnovio.cofac.catalog.sat;

import com.belnovio.cofac.dto.global.cfdi.MunicipioSatDto;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.view.filter.FilterEntry;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.querier.Helper;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class MunicipioCatalog extends CatalogPanel<MunicipioSatDto> {

    @Override
    public String getTitle() {
        return "SAT » Municipios";
    }

    @Override
    public String getDescription() {
        return "Listado de municipios del catálogo del SAT";
    }

    @Override
    protected PojoTable createTable() {
        return new PojoTable(MunicipioSatDto.class, new PojoColumn[]{
            new DefaultPojoColumn("clave", "Clave"),
            new DefaultPojoColumn("estado", "Estado"),
            new DefaultPojoColumn("descripcion", "Descripción"),
        }, false, true);
    }

    @Override
    protected List<FilterEntry> createFilters() {
        List<FilterEntry> filters = new ArrayList<>();
        filters.add(new FilterEntry("Clave", new TextFilterProperty("e.clave", this)));
        filters.add(new FilterEntry("Estado", new TextFilterProperty("e.estado", this)));
        filters.add(new FilterEntry("Descripción", new TextFilterProperty("e.descripcion", this)));
        return filters;
    }

    @Override
    protected int countRows(List filters) {
        return getCatalogService().countMunicipios(filters);
    }

    @Override
    protected List fetchRows(List filters, List sorts, int from, int to) {
        return getCatalogService().findMunicipios(filters, sorts, to, from);
    }

    @Override
    protected String getCatalogLabel() {
        return "Municipios";
    }

    @Override
    protected String getCatalogKey() {
        return "municipios";
    }

    @Override
    protected int getExpectedRecordCount() {
        return 20238;
    }

    @Override
    protected Map<String, MunicipioSatDto> loadExistingByKey() {
        return getCatalogService().findMunicipios(null, null, -1, -1)
                .stream()
                .collect(Collectors.toMap(dto -> dto.getClave() + "|" + dto.getEstado(), Function.identity()));
    }

    @Override
    protected String keyOf(MunicipioSatDto dto) {
        return dto.getClave() + "|" + dto.getEstado();
    }

    @Override
    protected boolean isChanged(MunicipioSatDto dto, MunicipioSatDto other) {
        if (Helper.isDiff(dto.getDescripcion(), other.getDescripcion())) {
            return true;
        }
        return false;
    }

    @Override
    protected MunicipioSatDto parseRow(String[] fields) {
        MunicipioSatDto dto = new MunicipioSatDto();
        dto.setClave(fields[0]);
        dto.setEstado(fields[1]);
        dto.setDescripcion(fields[2]);
        return dto;
    }

    @Override
    protected void writeRecord(ConfigService service, MunicipioSatDto dto) {
        service.saveMunicipio(dto);
    }

    @Override
    protected boolean useBulkLoad() {
        return true;
    }

    @Override
    protected void saveBatch(ConfigService service, List records) {
        service.saveMunicipios(records);
    }

}
