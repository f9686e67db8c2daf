/*
 * Pulls yearly fiscal tables from the remote service as delimited text, parses each record into a
 * DTO and writes it to local storage through ConfigService, logging progress through LogAppender.
 * Every method is static and independent, shares no state and follows the same path: fetch, parse,
 * reconcile with what is stored, persist. Subsidio, ISR anual and ISR retenciones insert only rows
 * not already stored for the year. Salarios mínimos, ISR provisiones and días festivos delete the
 * year's rows and insert the fetched ones. UMA and UMI pass each record to a save call. Runtime
 * exceptions propagate unchanged and checked ones are wrapped in RuntimeException.
 */
package com.belnovio.cofac.accounting2;

import com.belnovio.cofac.service.CfdiServices;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.dto.global.UmaDto;
import com.belnovio.cofac.dto.global.fiscal.DiaFestivoDto;
import com.belnovio.cofac.dto.global.fiscal.IsrAnualDto;
import com.belnovio.cofac.dto.global.fiscal.IsrProvisionesDto;
import com.belnovio.cofac.dto.global.fiscal.IsrRetencionesDto;
import com.belnovio.cofac.dto.global.fiscal.SalarioMinimoDto;
import com.belnovio.cofac.dto.global.fiscal.SubsidioEmpleoDto;
import com.belnovio.cofac.dto.global.fiscal.UmiDto;
import com.belnovio.cofac.main.log.LogAppender;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;

import java.time.LocalDate;
import java.time.Month;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Clase para sincronización de datos fiscales obtenidos del servicio de cofac.
 */
public class FiscalDataSync{
    /**
     * Sincroniza los subsidios al empleo
     * @param service Servicio de datos locales
     * @param year año a consultar
     */
    public static void syncSubsidioEmpleo(final ConfigService service, final CfdiServices cfdiService, final int year, final LogAppender logger){
        try{
            logger.append("Consultando con el servicio de cofac...");
            // Rows are separated by '|' and fields by ':'. StringUtils.split merges adjacent
            // separators, so an empty field yields no token and later fields shift left instead of
            // arriving blank.
            String[] entries = StringUtils.split(cfdiService.getSubsidioEmpleo(year), '|');
            // Only stored rows whose anio equals the year argument are loaded, so rows of other
            // years never take part in the comparison.
            final List<SubsidioEmpleoDto> list = service.findSubsidiosEmpleo(FilterFactory.toList(
                    new Filter[]{FilterFactory.eq("e.anio", year)}), null, -1, -1);
            // Stored rows are grouped by periodicidad so each incoming row is compared only with
            // stored rows of its own periodicidad. Incoming keys are trimmed but stored keys are
            // used as read, so a match needs exact string equality.
            final var entriesByPeriodicidad = new HashMap<String, List<SubsidioEmpleoDto>>();
                for (var item : list) {
                    var list2 = entriesByPeriodicidad.get(item.getPeriodicidad());
                    if (list2 == null) {
                        list2 = new ArrayList<>();
                        entriesByPeriodicidad.put(item.getPeriodicidad(), list2);
                    }
                    list2.add(item);
                }
                List<SubsidioEmpleoDto> newEntries = new ArrayList<>();
                for (String row: entries) {
                    // Expects five fields: periodicidad, anio, lower limit, upper limit and
                    // subsidio. Fewer fields throw ArrayIndexOutOfBoundsException and extra fields
                    // are ignored.
                    String[] items = StringUtils.split(row, ':');
                    SubsidioEmpleoDto dto = new SubsidioEmpleoDto();
                    dto.setPeriodicidad(StringUtils.trimToEmpty(items[0]));
                    // anio is not trimmed, so surrounding spaces make Integer.parseInt throw
                    // NumberFormatException. It is also not checked against the year argument.
                    dto.setAnio(Integer.parseInt(items[1]));
                    dto.setLimiteInferior(NumericUtils.newBg(StringUtils.trimToEmpty(items[2])));
                    dto.setLimiteSuperior(NumericUtils.newBg(StringUtils.trimToEmpty(items[3])));
                    dto.setSubsidio(NumericUtils.newBg(StringUtils.trimToEmpty(items[4])));
                    newEntries.add(dto);
                }
                List<SubsidioEmpleoDto> toAdd = new ArrayList<>();
                // An incoming row is skipped when some stored row of the same periodicidad has
                // equal lower limit, upper limit and subsidio; otherwise it is queued. Stored rows
                // are never updated or removed. Example: with stored P 0.01–100.00 subsidio 10, an
                // incoming P 0.01–100.00 subsidio 10 is skipped, while subsidio 12 is inserted
                // next to the old row.
                mainLoop:
                for (var newEntry : newEntries) {
                    var currentEntries = entriesByPeriodicidad.get(newEntry.getPeriodicidad());
                    // No stored row shares this periodicidad, so the row is queued without any
                    // comparison.
                    if (currentEntries == null) {
                        toAdd.add(newEntry);
                        continue;
                    }
                    for (var existingEntry : currentEntries) {
                        if (NumericUtils.eq(existingEntry.getLimiteInferior(), newEntry.getLimiteInferior())
                                && NumericUtils.eq(existingEntry.getLimiteSuperior(), newEntry.getLimiteSuperior())
                                && NumericUtils.eq(existingEntry.getSubsidio(), newEntry.getSubsidio())) {
                            // Moves on to the next incoming row, bypassing the toAdd call below.
                            continue mainLoop;
                        }
                    }
                    toAdd.add(newEntry);
                }
                if (toAdd.size() > 0) {
                    int i = 1;
                    for (var item : toAdd) {
                        // The counter runs from 1 to n, so three new rows log 1/3, 2/3 and 3/3.
                        logger.append("Cargando nuevas entradas " + i + "/" + toAdd.size());
                        service.insertSubsidioEmpleo(item);
                        i++;
                    }
                }
        }catch(RuntimeException e){
            // Runtime exceptions, including the parse and index errors above, are rethrown as they
            // are so they are not wrapped again by the clause below.
            throw e;
        }  catch (Exception e) {
            // Any checked exception is wrapped, so callers only have to deal with unchecked ones.
            throw new RuntimeException(e);
        }
    }
    /**
     * Replaces the year's stored minimum wages with the service's list. Records are separated by
     * ';' and fields by '|' (zona, anio, desde, hasta, salario). Every record is parsed before
     * anything is deleted, so a malformed record throws while the stored rows are still in place.
     */
    public static void syncSalarioMinimo(final ConfigService service, final CfdiServices cfdiService, final int year, final LogAppender logger){
        try{
            logger.append("Consultando con el servicio de cofac...");
            String[] entries = StringUtils.split(cfdiService.getSalariosMinimos(year), ';');
            List<SalarioMinimoDto> items = new ArrayList<>();
            for(String item : entries){
                final String[] fields = StringUtils.split(item, '|');
                // Any field count other than five throws a RuntimeException with no message, which
                // the first catch rethrows unchanged.
                if(fields.length!=5) throw new RuntimeException();
                final SalarioMinimoDto dto = new SalarioMinimoDto();
                dto.setZona(StringUtils.trimToEmpty(fields[0]));
                dto.setAnio(Integer.parseInt(fields[1]));
                // desde and hasta share the full date-time-with-seconds pattern and are parsed
                // without trimming.
                dto.setDesde(FormatUtils.parse(FormatUtils.FullDateTimeSecsFormat, fields[2]));
                dto.setHasta(FormatUtils.parse(FormatUtils.FullDateTimeSecsFormat, fields[3]));
                dto.setSalario(NumericUtils.newBg(StringUtils.trimToEmpty(fields[4])));
                items.add(dto);
            }
            logger.append("Eliminando salarios actuales...");
            // Stored rows of the year are deleted one id at a time and then the parsed list is
            // inserted. An empty response therefore leaves the year with no rows.
            final List<SalarioMinimoDto> list = service.findSalariosMinimos(FilterFactory.toList(
                    new Filter[]{FilterFactory.eq("e.anio", year)}), null, -1, -1);
            for(var item : list){
                service.deleteSalarioMinimo(item.getId());
            }
            logger.append("Cargando salarios obtenidos...");
            for(var item : items){
                service.insertSalarioMinimo(item);
            }
        }catch(RuntimeException e){
            throw e;
        }  catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sincroniza los datos de ISR anual
     * @param service Servicio de datos locales
     * @param year año a consultar
     *
     */
    public static void syncIsrAnual(final ConfigService service, final CfdiServices cfdiService, final int year, final LogAppender logger){
        try{
            logger.append("Consultando con el servicio de cofac...");
            // Same separators as the subsidio data, with five fields per row: anio, lower limit,
            // upper limit, cuota fija and porcentaje excedente.
            String[] entries = StringUtils.split(cfdiService.getIsrAnual(year), '|');
            logger.append("Comparando con información actual...");
            final List<IsrAnualDto> list = service.findIsrAnual(FilterFactory.toList(
                    new Filter[]{FilterFactory.eq("e.anio", year)}), null, -1, -1);
            List<IsrAnualDto> newEntries = new ArrayList<>();
            for (String row: entries) {
                String[] items = StringUtils.split(row, ':');
                IsrAnualDto dto = new IsrAnualDto();
                dto.setAnio(Integer.parseInt(items[0]));
                dto.setLimiteInferior(NumericUtils.newBg(StringUtils.trimToEmpty(items[1])));
                dto.setLimiteSuperior(NumericUtils.newBg(StringUtils.trimToEmpty(items[2])));
                dto.setCuotaFija(NumericUtils.newBg(StringUtils.trimToEmpty(items[3])));
                dto.setPorcentajeExcedente(NumericUtils.newBg(StringUtils.trimToEmpty(items[4])));
                newEntries.add(dto);
            }
            List<IsrAnualDto> toAdd = new ArrayList<>();
            // No grouping is done here. Each incoming row is checked against every stored row of
            // the year on all four amounts, and any match skips it, so the work grows with
            // incoming times stored rows.
            mainLoop:
            for(var newEntry : newEntries){
                for(var storedEntry : list){
                    if(NumericUtils.eq(storedEntry.getLimiteInferior(), newEntry.getLimiteInferior())
                            && NumericUtils.eq(storedEntry.getLimiteSuperior(), newEntry.getLimiteSuperior())
                            && NumericUtils.eq(storedEntry.getCuotaFija(), newEntry.getCuotaFija())
                            && NumericUtils.eq(storedEntry.getPorcentajeExcedente(), newEntry.getPorcentajeExcedente()))
                        continue mainLoop;
                }
                toAdd.add(newEntry);
            }
            if(toAdd.size()>0){
                int i = 1;
                for(var item : toAdd){
                    logger.append("Cargando nuevas entradas "+i+"/"+toAdd.size());
                    service.insertIsrAnual(item);
                    i++;
                }
            }
        }catch(RuntimeException e){
            throw e;
        }  catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletes every stored provision row of the year and then inserts every parsed row, with no
     * comparison. Rows use '|' and fields use ':', seven fields each: aplicaPara, periodicidad,
     * anio, lower limit, upper limit, cuota fija and porcentaje excedente.
     */
    public static void syncIsrProvisiones(final ConfigService service, final CfdiServices cfdiService, final int year, final LogAppender logger){
        try{
            logger.append("Consultando con el servicio de cofac...");
            String[] entries = StringUtils.split(cfdiService.getIsrProvisiones(year), '|');
            logger.append("Comparando con información actual...");
            final List<IsrProvisionesDto> list = service.findIsrProvisiones(FilterFactory.toList(
                    new Filter[]{FilterFactory.eq("e.anio", year)}), null, -1, -1);
            for(var item: list){
                service.deleteIsrProvisiones(item.getId());
            }
            List<IsrProvisionesDto> newEntries = new ArrayList<>();
            for (String row: entries) {
                String[] items = StringUtils.split(row, ':');
                IsrProvisionesDto dto = new IsrProvisionesDto();
                dto.setAplicaPara(StringUtils.trimToEmpty(items[0]));
                dto.setPeriodicidad(StringUtils.trimToEmpty(items[1]));
                dto.setAnio(Integer.parseInt(items[2]));
                dto.setLimiteInferior(NumericUtils.newBg(StringUtils.trimToEmpty(items[3])));
                dto.setLimiteSuperior(NumericUtils.newBg(StringUtils.trimToEmpty(items[4])));
                dto.setCuotaFija(NumericUtils.newBg(StringUtils.trimToEmpty(items[5])));
                dto.setPorcentajeExcedente(NumericUtils.newBg(StringUtils.trimToEmpty(items[6])));
                newEntries.add(dto);
            }
            int i = 1;
            for(var item : newEntries){
                logger.append("Cargando nuevas entradas "+i+"/"+newEntries.size());
                service.insertIsrProvisiones(item);
                i++;
            }
        }catch(RuntimeException e){
            throw e;
        }  catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Inserts withholding brackets not yet stored for the year. It groups by periodicidad as the
     * subsidio sync does but matches on lower limit, upper limit, cuota fija and porcentaje
     * excedente. Each row has six fields, with periodicidad first and anio second.
     */
    public static void syncIsrRetenciones(final ConfigService service, final CfdiServices cfdiService, final int year, final LogAppender logger){
        try{
            logger.append("Consultando con el servicio de cofac...");
            String[] entries = StringUtils.split(cfdiService.getIsrRetenciones(year), '|');
            logger.append("Comparando con información actual...");
            final List<IsrRetencionesDto> list = service.findIsrRetenciones(FilterFactory.toList(
                    new Filter[]{FilterFactory.eq("e.anio", year)}), null, -1, -1);
            final var entriesByPeriodicidad = new HashMap<String, List<IsrRetencionesDto>>();
            for (var item : list) {
                var list2 = entriesByPeriodicidad.get(item.getPeriodicidad());
                if (list2 == null) {
                    list2 = new ArrayList<>();
                    entriesByPeriodicidad.put(item.getPeriodicidad(), list2);
                }
                list2.add(item);
            }
            List<IsrRetencionesDto> newEntries = new ArrayList<>();
            for (String row: entries) {
                String[] items = StringUtils.split(row, ':');
                IsrRetencionesDto dto = new IsrRetencionesDto();
                dto.setPeriodicidad(StringUtils.trimToEmpty(items[0]));
                dto.setAnio(Integer.parseInt(items[1]));
                dto.setLimiteInferior(NumericUtils.newBg(StringUtils.trimToEmpty(items[2])));
                dto.setLimiteSuperior(NumericUtils.newBg(StringUtils.trimToEmpty(items[3])));
                dto.setCuotaFija(NumericUtils.newBg(StringUtils.trimToEmpty(items[4])));
                dto.setPorcentajeExcedente(NumericUtils.newBg(StringUtils.trimToEmpty(items[5])));
                newEntries.add(dto);
            }
            List<IsrRetencionesDto> toAdd = new ArrayList<>();
            mainLoop:
            for (var newEntry : newEntries) {
                // A periodicidad with no stored rows sends every incoming row for it straight to
                // toAdd.
                var currentEntries = entriesByPeriodicidad.get(newEntry.getPeriodicidad());
                if (currentEntries == null) {
                    toAdd.add(newEntry);
                    continue;
                }
                for (var existingEntry : currentEntries) {
                    if (NumericUtils.eq(existingEntry.getLimiteInferior(), newEntry.getLimiteInferior())
                            && NumericUtils.eq(existingEntry.getLimiteSuperior(), newEntry.getLimiteSuperior())
                            && NumericUtils.eq(existingEntry.getCuotaFija(), newEntry.getCuotaFija())
                            && NumericUtils.eq(existingEntry.getPorcentajeExcedente(), newEntry.getPorcentajeExcedente())) {
                        continue mainLoop;
                    }
                }
                toAdd.add(newEntry);
            }
            if(toAdd.size()>0){
                int i=1;
                for(var item : toAdd){
                    logger.append("Cargando nuevas entradas "+i+"/"+toAdd.size());
                    service.insertIsrRetenciones(item);
                    i++;
                }
            }
        }catch(RuntimeException e){
            throw e;
        }  catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Expects a single record of four '|' fields: id, diario, mensual and anual. The id comes from
     * the response; the year argument is only used to request it.
     */
    public static void syncUma(final ConfigService service, final CfdiServices cfdiService, final int year, final LogAppender logger){
        try{
            logger.append("Consultando con el servicio de cofac...");
            String[] entries = StringUtils.split(cfdiService.getUma(year), '|');
            // Any other count throws, including the zero tokens of an empty response.
            if(entries.length!=4) throw new RuntimeException("Invalid format from server");
            final UmaDto dto = new UmaDto();
            dto.setId(Integer.parseInt(entries[0]));
            dto.setDiario(NumericUtils.newBg(StringUtils.trimToEmpty(entries[1])));
            dto.setMensual(NumericUtils.newBg(StringUtils.trimToEmpty(entries[2])));
            dto.setAnual(NumericUtils.newBg(StringUtils.trimToEmpty(entries[3])));
            logger.append("Actualizando UMA...");
            service.saveUma(dto);
        }catch(RuntimeException e){
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Records are separated by ';', each an id|valor pair. Each one is passed to saveUmi as soon
     * as it is parsed, so a malformed record stops the loop after the earlier records were already
     * saved.
     */
    public static void syncUmi(final ConfigService service, final CfdiServices cfdiService, final int year, final LogAppender logger){
        try{
            logger.append("Consultando con el servicio de cofac...");
            String[] entries = StringUtils.split(cfdiService.getUmi(year), ';');
            for(String item : entries){
                String[] values = StringUtils.split(item, '|');
                if(values.length!=2) throw new RuntimeException("Invalid format from server");
                final UmiDto dto = new UmiDto();
                dto.setId(Integer.parseInt(values[0]));
                dto.setValor(NumericUtils.newBg(StringUtils.trimToEmpty(values[1])));
                // Logged once per record, so n records log this message n times.
                logger.append("Actualizando UMI...");
                service.saveUmi(dto);
            }
        }catch(RuntimeException e){
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Parses every fecha|motivo record first, then deletes the stored holidays in the range and
     * inserts the parsed ones.
     */
    public static void syncDiasFestivos(final ConfigService service, final CfdiServices cfdiService, final int year, final LogAppender logger){
        try{
            logger.append("Consultando con el servicio de cofac...");
            String[] entries = StringUtils.split(cfdiService.getDiasFestivos(year), ';');
            List<DiaFestivoDto> items = new ArrayList<>();
            for(String item : entries){
                String[] values = StringUtils.split(item, '|');
                if(values.length!=2) throw new RuntimeException("Invalid format from server");
                // fecha uses FormatUtils.SimpleDateFormat. motivo is stored as received, without
                // trimming.
                Date fecha =FormatUtils.parse(FormatUtils.SimpleDateFormat, values[0]);
                String motivo = values[1];
                final DiaFestivoDto dto = new DiaFestivoDto();
                dto.setFecha(fecha);
                dto.setMotivo(motivo);
                items.add(dto);
            }
            logger.append("Eliminando dias festivos actuales...");
            // The range comes from the year argument, not from the parsed dates. A returned date
            // outside that year is still inserted, but stored dates outside it are not removed.
            service.deleteDiasFestivos(LocalDate.of(year, Month.JANUARY, 1), LocalDate.of(year, Month.DECEMBER, 31));
            logger.append("Cargando dias festivos obtenidos...");
            for(var item : items){
                // Failures are caught per row, so a rejected insert does not stop the remaining
                // ones, and nothing is logged for it.
                try{
                    service.insertDiaFestivo(item);
                }catch(Exception ignored){
                    // los días que no se puedan guardar se omiten
                }
            }
        }catch(RuntimeException e){
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
