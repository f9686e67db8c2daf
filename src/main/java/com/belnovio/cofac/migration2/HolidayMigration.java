/*
 * Runs a system-wide database update: it reports progress through the listener, calls
 * addSeveranceFormulaUpdate, then builds eight 2018 holiday records with createHoliday and saves
 * each one through the system service. The per-company step is empty.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.fiscal.DiaFestivoDto;
import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;

import java.time.LocalDate;

import org.springframework.context.ApplicationContext;

public class HolidayMigration extends DatabaseUpdate {

    public HolidayMigration(final ApplicationContext context) {
        super(NumericUtils.newBg(2.9912), context);
    }

    @Override
    protected void applyGlobalChanges() {
        // The progress message goes out before the formula update starts, so the listener sees it
        // even if that step fails.
        getListener().onMessage("Actualizando fórmula para aguinaldo...");
        addSeveranceFormulaUpdate();
        // Dates are day/month/year, as "19/03/2018" shows. A string that does not match
        // LocalDateUtils.SimpleDateFormat makes LocalDate.parse throw.
        getSystemService().saveDiaFestivo(createHoliday("01/01/2018", "Año Nuevo"));
        getSystemService().saveDiaFestivo(createHoliday("05/02/2018", "Día de la Constitución Mexicana"));
        getSystemService().saveDiaFestivo(createHoliday("19/03/2018", "Natalicio de Benito Juárez"));
        getSystemService().saveDiaFestivo(createHoliday("01/05/2018", "Día del Trabajo"));
        getSystemService().saveDiaFestivo(createHoliday("16/09/2018", "Día de la Independencia de México"));
        getSystemService().saveDiaFestivo(createHoliday("19/11/2018", "Día de la Revolución Mexicana"));
        // Read day first, so this is 1 December, not 12 January.
        getSystemService().saveDiaFestivo(createHoliday("01/12/2018", "Transmisión del Poder Ejecutivo Federal"));
        getSystemService().saveDiaFestivo(createHoliday("25/12/2018", "Navidad"));
    }

    /**
     * Only fecha and motivo are set on the new holiday.
     */
    private DiaFestivoDto createHoliday(final String date, final String reason) {
        // A new DTO is built on each call, so each saveDiaFestivo call receives its own object.
        final DiaFestivoDto diaFestivoDto = new DiaFestivoDto();
        diaFestivoDto.setFecha(LocalDate.parse(date, LocalDateUtils.SimpleDateFormat));
        // The reason is stored as motivo unchanged, with no trimming or length check here.
        diaFestivoDto.setMotivo(reason);
        return diaFestivoDto;
    }

    /**
     * Left empty, so this update leaves each company schema untouched.
     */
    @Override
    protected void applyCompanyChanges(final EmpresaDto empresa, final String schema) {
    }

}
