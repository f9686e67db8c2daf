/*
 * Shows the SAT hazardous-materials catalog as a filterable table and plugs its parsing, matching
 * and saving into CatalogPanel. Lines are mapped by position into MaterialPeligrosoSatDto.
 * Existing records are keyed by clave and rewritten only when one of their six other fields
 * differs. An empty table is filled through saveMaterialesPeligrosos in one call. All data access
 * goes through the panel's ConfigService.
 */
package com.belnovio.cofac.catalog.sat;

import com.belnovio.cofac.accountpicker.filter.FilterEntry;
import com.belnovio.cofac.dto.global.cfdi.MaterialPeligrosoSatDto;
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

public class HazardousMaterialCatalogPanel extends CatalogPanel<MaterialPeligrosoSatDto> {

    @Override
    public String getTitle() {
        return "SAT \u00bb Materiales Peligrosos";
    }

    @Override
    public String getDescription() {
        return "Listado de los materiales peligrosos del cat\u00e1logo del SAT";
    }

    @Override
    protected PojoTable createTable() {
        // Column property names must match MaterialPeligrosoSatDto's properties; the date columns
        // also carry a longer header text.
        return new PojoTable(MaterialPeligrosoSatDto.class, new PojoColumn[]{
                new DefaultPojoColumn("clave", "Clave"),
                new DefaultPojoColumn("descripcion", "Descripci\u00f3n"),
                new DefaultPojoColumn("clase", "Clase"),
                new DefaultPojoColumn("peligroSecundario", "Peligro Secundario"),
                new DefaultPojoColumn("nombreTecnico", "Nombre T\u00e9cnico"),
                new DefaultPojoColumn("inicioVigencia", "Inicio", "Inicio de la vigencia"),
                new DefaultPojoColumn("terminoVigencia", "T\u00e9rmio", "T\u00e9rmino de la vigencia")
        }, false, true);
    }

    @Override
    protected List<FilterEntry> createFilters() {
        List<FilterEntry> list = new ArrayList<>();
        list.add(new FilterEntry("Clave", new TextFilterProperty("e.clave", this)));
        list.add(new FilterEntry("Descripci\u00f3n", new TextFilterProperty("e.descripcion", this)));
        return list;
    }

    @Override
    protected int countRecords(List filters) {
        return this.getConfigService().countMaterialesPeligrosos(filters);
    }

    @Override
    protected List findRecords(List filters, List params, int first, int last) {
        return this.getConfigService().findMaterialesPeligrosos(filters, params, last, first);
    }

    @Override
    protected String getCatalogLabel() {
        return "Materiales Peligrosos";
    }

    @Override
    protected String getCatalogKey() {
        return "materialespeligrosos";
    }

    @Override
    protected int getExpectedRecordCount() {
        return 30987;
    }

    /**
     * Reads clave, descripcion, clase, peligroSecundario, nombreTecnico and the start date from
     * indexes 0 to 5, so a line needs at least six fields; both dates are parsed with
     * FormatUtils.SimpleDateFormat and converted to LocalDate.
     */
    protected MaterialPeligrosoSatDto parseHazardousMaterial(final String[] values) {
        try {
            MaterialPeligrosoSatDto entry = new MaterialPeligrosoSatDto();
            entry.setClave(values[0]);
            entry.setDescripcion(values[1]);
            entry.setClase(values[2]);
            entry.setPeligroSecundario(values[3]);
            entry.setNombreTecnico(values[4]);
            entry.setInicioVigencia(LocalDateUtils.toLocalDate(FormatUtils.parse(FormatUtils.SimpleDateFormat, values[5])));
            // A six-field line leaves terminoVigencia null; a seventh field becomes the end date
            // and anything after it is ignored.
            entry.setTerminoVigencia(values.length > 6 ? LocalDateUtils.toLocalDate(FormatUtils.parse(FormatUtils.SimpleDateFormat, values[6])) : null);
            return entry;
        } catch (RuntimeException exception) {
            System.err.print(values[0]);
            throw exception;
        }
    }

    @Override
    protected MaterialPeligrosoSatDto parseRecord(final String[] values) {
        return parseHazardousMaterial(values);
    }

    @Override
    protected Map<String, MaterialPeligrosoSatDto> loadExistingByKey() {
        return this.getConfigService()
                .findMaterialesPeligrosos(null, null, -1, -1)
                .stream()
                .collect(Collectors.toMap(item -> item.getClave(), Function.identity()));
    }

    @Override
    protected String keyOf(final MaterialPeligrosoSatDto record) {
        return record.getClave();
    }

    /**
     * Clave is skipped because records were matched on it; the six remaining fields are checked in
     * order and the first difference makes the record be saved.
     */
    @Override
    protected boolean isChanged(final MaterialPeligrosoSatDto current, final MaterialPeligrosoSatDto entry) {
        if (Helper.isDiff(current.getDescripcion(), entry.getDescripcion())) {
            return true;
        }
        if (Helper.isDiff(current.getClase(), entry.getClase())) {
            return true;
        }
        if (Helper.isDiff(current.getPeligroSecundario(), entry.getPeligroSecundario())) {
            return true;
        }
        if (Helper.isDiff(current.getNombreTecnico(), entry.getNombreTecnico())) {
            return true;
        }
        if (Helper.isDiff(current.getInicioVigencia(), entry.getInicioVigencia())) {
            return true;
        }
        if (Helper.isDiff(current.getTerminoVigencia(), entry.getTerminoVigencia())) {
            return true;
        }
        return false;
    }

    @Override
    protected void saveRecord(ConfigService configService, final MaterialPeligrosoSatDto entity) {
        configService.saveMaterialPeligroso(entity);
    }

    /**
     * Enables the single saveBatch call when countRecords(null) returns zero.
     */
    @Override
    protected boolean useBulkLoad() {
        return true;
    }

    @Override
    protected void saveBatch(ConfigService configService, List<MaterialPeligrosoSatDto> records) {
        configService.saveMaterialesPeligrosos(records);
    }
}
