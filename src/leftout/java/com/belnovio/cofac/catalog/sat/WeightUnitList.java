/*
 * Lists the SAT weight-unit catalog in a PojoTable and fills the CatalogPanel hooks for it. It
 * counts and pages records through getCatalogService, offers filters on clave and nombre, parses
 * text rows into UnidadPesoSatDto, indexes stored records by clave, detects changed fields and
 * saves through ConfigService. The Object-typed overrides near the end only cast and call the
 * typed helpers, which keeps the per-field logic in one typed place.
 */
package com.belnovio.cofac.catalog.sat;

import com.belnovio.cofac.accountpicker.filter.FilterEntry;
import com.belnovio.cofac.dto.global.cfdi.UnidadPesoSatDto;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.querier.Helper;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class WeightUnitList extends CatalogPanel {
    @Override
    public String getTitle() {
        return "SAT » Unidades de Peso";
    }

    @Override
    public String getDescription() {
        return "Listado de unidades de peso del catálogo del SAT";
    }

    @Override
    protected PojoTable createTable() {
        // Seven columns in display order; only the two date columns carry a third, longer label.
        return new PojoTable(UnidadPesoSatDto.class, new PojoColumn[]{
                new DefaultPojoColumn("clave", "Clave"),
                new DefaultPojoColumn("nombre", "Nombre"),
                new DefaultPojoColumn("descripcion", "Descripcion"),
                new DefaultPojoColumn("simbolo", "Símbolo"),
                new DefaultPojoColumn("bandera", "Bandera"),
                new DefaultPojoColumn("inicioVigencia", "Inicio", "Inicio de vigencia"),
                new DefaultPojoColumn("terminoVigencia", "Término", "Término de vigencia")
        }, false, true);
    }

    @Override
    protected List<FilterEntry> createFilters() {
        var list = new ArrayList<FilterEntry>();
        {
            // Only clave and nombre are filterable; descripcion, simbolo, bandera and the dates
            // have no filter entry.
            list.add(new FilterEntry("Clave", new TextFilterProperty("e.clave", this)));
            list.add(new FilterEntry("Nombre", new TextFilterProperty("e.nombre", this)));
        }
        return list;
    }

    @Override
    protected int count(List list) {
        return getCatalogService().countWeightUnits(list);
    }

    @Override
    protected List fetchPage(List list, List list1, int i, int i1) {
        return getCatalogService().findWeightUnits(list, list1, i1, i);
    }

    @Override
    protected String getCatalogLabel() {
        return "Unidades de Peso";
    }

    @Override
    protected String getCatalogKey() {
        return "unidadespeso";
    }

    @Override
    protected int getExpectedRecordCount() {
        return 9552;
    }

    /**
     * Maps a row by position: 0 clave, 1 nombre, 2 descripcion, 3 simbolo, 4 bandera, 5 start date
     * and an optional 6 end date. A row needs at least six values or an
     * ArrayIndexOutOfBoundsException is thrown; a six-value row leaves terminoVigencia null, and a
     * seven-value row parses row[6] with the same format as row[5].
     */
    protected UnidadPesoSatDto parseRow(String[] row) {
        var dto = new UnidadPesoSatDto();
        dto.setClave(row[0]);
        dto.setNombre(row[1]);
        dto.setDescripcion(row[2]);
        dto.setSimbolo(row[3]);
        dto.setBandera(row[4]);
        dto.setInicioVigencia(LocalDateUtils.toLocalDate(FormatUtils.parse(FormatUtils.SimpleDateFormat, row[5])));
        dto.setTerminoVigencia(row.length > 6 ? LocalDateUtils.toLocalDate(FormatUtils.parse(FormatUtils.SimpleDateFormat, row[6])) : null);
        return dto;
    }

    @Override
    protected Map<String, UnidadPesoSatDto> loadExistingByKey() {
        // Reads every stored weight unit, passing null for both lists and -1 for both ints, and
        // keys them by clave; Collectors.toMap throws IllegalStateException on a duplicate clave.
        return getCatalogService().findWeightUnits(null, null, -1, -1).stream()
                .collect(Collectors.toMap(UnidadPesoSatDto::getClave, Function.identity()));
    }

    protected String extractKey(UnidadPesoSatDto existing) {
        return existing.getClave();
    }

    /**
     * Checks the six non-key fields in order, from nombre to terminoVigencia, and returns true at
     * the first difference Helper.isDiff reports; two units with equal fields but different clave
     * are never compared here, since pairing happens by clave.
     */
    protected boolean isDifferent(UnidadPesoSatDto dto, UnidadPesoSatDto existing) {
        if (Helper.isDiff(dto.getNombre(), existing.getNombre())) return true;
        if (Helper.isDiff(dto.getDescripcion(), existing.getDescripcion())) return true;
        if (Helper.isDiff(dto.getSimbolo(), existing.getSimbolo())) return true;
        if (Helper.isDiff(dto.getBandera(), existing.getBandera())) return true;
        if (Helper.isDiff(dto.getInicioVigencia(), existing.getInicioVigencia())) return true;
        if (Helper.isDiff(dto.getTerminoVigencia(), existing.getTerminoVigencia())) return true;
        return false;
    }

    /**
     * Saves one weight unit; single records come through saveRecord, while batches go through
     * saveWeightUnits.
     */
    protected void notifySelected(ConfigService configService, UnidadPesoSatDto row) {
        configService.saveWeightUnit(row);
    }

    @Override
    protected boolean useBulkLoad() {
        return true;
    }

    @Override
    protected void saveBatch(ConfigService configService, List batch) {
        configService.saveWeightUnits(batch);
    }

    /**
     * Casts to UnidadPesoSatDto; keyOf and isChanged below cast the same way, so any other type
     * ends in ClassCastException.
     */
    @Override
    protected void saveRecord(ConfigService configService, Object record) {
        notifySelected(configService, (UnidadPesoSatDto) record);
    }

    @Override
    protected boolean isChanged(Object dto, Object existing) {
        return isDifferent((UnidadPesoSatDto) dto, (UnidadPesoSatDto) existing);
    }

    @Override
    protected String keyOf(Object existing) {
        return extractKey((UnidadPesoSatDto) existing);
    }

    @Override
    protected Object parseRecord(String[] row) {
        return parseRow(row);
    }
}
