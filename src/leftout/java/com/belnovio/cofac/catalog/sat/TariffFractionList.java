/*
 * Lists the SAT tariff-fraction catalog in a PojoTable and fills the CatalogPanel hooks for it. It
 * counts and pages records through getCatalogService, offers filters on clave and descripcion,
 * parses text rows into FraccionArancelariaSatDto, indexes stored records by clave, detects
 * changed fields and saves through ConfigService. The Object-typed overrides at the end cast their
 * arguments and delegate to the typed helpers above them, so parsed rows and stored records meet
 * by clave.
 */
package com.belnovio.cofac.catalog.sat;

import com.belnovio.cofac.accountpicker.filter.FilterEntry;
import com.belnovio.cofac.dto.global.cfdi.FraccionArancelariaSatDto;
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

public class TariffFractionList extends CatalogPanel {
    @Override
    public String getTitle() {
        return "SAT » Fracciones Arancelarias";
    }

    @Override
    public String getDescription() {
        return "Listado de fracciones arancelarias del catálogo del SAT";
    }

    @Override
    protected PojoTable createTable() {
        // Five columns in display order; the two date columns take a third, longer label after the
        // short header.
        return new PojoTable(FraccionArancelariaSatDto.class, new PojoColumn[]{
                new DefaultPojoColumn("clave", "Clave"),
                new DefaultPojoColumn("descripcion", "Descripción"),
                new DefaultPojoColumn("umt", "UMT"),
                new DefaultPojoColumn("inicioVigencia", "Inicio", "Inicio de la vigencia"),
                new DefaultPojoColumn("terminoVigencia", "Térmio", "Término de la vigencia")
        }, false, true);
    }

    @Override
    protected List<FilterEntry> createFilters() {
        var list = new ArrayList<FilterEntry>();
        {
            // Only clave and descripcion get filter entries; umt and the validity dates cannot be
            // filtered here.
            list.add(new FilterEntry("Clave", new TextFilterProperty("e.clave", this)));
            list.add(new FilterEntry("Descripción", new TextFilterProperty("e.descripcion", this)));
        }
        return list;
    }

    @Override
    protected int count(List list) {
        return getCatalogService().countTariffFractions(list);
    }

    @Override
    protected List fetchPage(List list, List list1, int i, int i1) {
        return getCatalogService().findTariffFractions(list, list1, i1, i);
    }

    @Override
    protected String getCatalogLabel() {
        return "Fracciones Arancelarias";
    }

    @Override
    protected String getCatalogKey() {
        return "fraccionesarancelarias";
    }

    @Override
    protected int getExpectedRecordCount() {
        return 186472;
    }

    /**
     * Maps a row by position: 0 clave, 1 descripcion, 2 umt, 3 start date and an optional 4 end
     * date. A row with fewer than four values throws ArrayIndexOutOfBoundsException at the first
     * missing index; with exactly four values, terminoVigencia is left null.
     */
    protected FraccionArancelariaSatDto parseRow(String[] row) {
        var dto = new FraccionArancelariaSatDto();
        dto.setClave(row[0]);
        dto.setDescripcion(row[1]);
        dto.setUmt(row[2]);
        dto.setInicioVigencia(LocalDateUtils.toLocalDate(FormatUtils.parse(FormatUtils.SimpleDateFormat, row[3])));
        dto.setTerminoVigencia(row.length > 4 ? LocalDateUtils.toLocalDate(FormatUtils.parse(FormatUtils.SimpleDateFormat, row[4])) : null);
        return dto;
    }

    @Override
    protected Map<String, FraccionArancelariaSatDto> loadExistingByKey() {
        // Reads the whole stored catalog, passing null for both lists and -1 for both ints, then
        // indexes it by clave; Collectors.toMap throws IllegalStateException if two stored records
        // share a clave.
        return getCatalogService().findTariffFractions(null, null, -1, -1).stream()
                .collect(Collectors.toMap(FraccionArancelariaSatDto::getClave, Function.identity()));
    }

    protected String extractKey(FraccionArancelariaSatDto existing) {
        return existing.getClave();
    }

    /**
     * Checks the four non-key fields in order and returns true at the first one that Helper.isDiff
     * reports as different; clave is not compared because records are paired by it.
     */
    protected boolean isDifferent(FraccionArancelariaSatDto dto, FraccionArancelariaSatDto existing) {
        if (Helper.isDiff(dto.getDescripcion(), existing.getDescripcion())) return true;
        if (Helper.isDiff(dto.getUmt(), existing.getUmt())) return true;
        if (Helper.isDiff(dto.getInicioVigencia(), existing.getInicioVigencia())) return true;
        if (Helper.isDiff(dto.getTerminoVigencia(), existing.getTerminoVigencia())) return true;
        return false;
    }

    /**
     * Saves a single tariff fraction; saveRecord routes through here, while saveBatch hands a
     * whole list to saveTariffFractions.
     */
    protected void notifySelected(ConfigService configService, FraccionArancelariaSatDto row) {
        configService.saveTariffFraction(row);
    }

    @Override
    protected boolean useBulkLoad() {
        return true;
    }

    @Override
    protected void saveBatch(ConfigService configService, List batch) {
        configService.saveTariffFractions(batch);
    }

    /**
     * This override and the ones after it cast their Object arguments to
     * FraccionArancelariaSatDto, so a value of any other type ends in ClassCastException.
     */
    @Override
    protected void saveRecord(ConfigService configService, Object record) {
        notifySelected(configService, (FraccionArancelariaSatDto) record);
    }

    @Override
    protected boolean isChanged(Object dto, Object existing) {
        return isDifferent((FraccionArancelariaSatDto) dto, (FraccionArancelariaSatDto) existing);
    }

    @Override
    protected String keyOf(Object existing) {
        return extractKey((FraccionArancelariaSatDto) existing);
    }

    @Override
    protected Object parseRecord(String[] row) {
        return parseRow(row);
    }
}
