/*
 * Pulls yearly fiscal tables from the application service as delimited text, parses each row into
 * a DTO and writes the results through DataAccess, sending progress text to the Notifier. The
 * imports follow three patterns. The first adds only remote rows with no exact stored match
 * (subsidio empleo, ISR anual, ISR retenciones). The second deletes the year's stored rows and
 * reloads them (subsidio 2024, salario mínimo, ISR provisiones, días festivos). The third just
 * saves what arrives (UMA, UMI). downloadCatalog fetches a zip over HTTP, collects the lines of
 * its .txt entries and passes them to importCatalogRecords, which parses them with the SatCatalog
 * and bulk-saves or upserts them by key.
 */
package com.belnovio.cofac.util2;

import com.belnovio.cofac.facade2.AppService;
import com.belnovio.cofac.catalog.SatCatalog;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.Con.callbacks.Notifier;
import com.belnovio.cofac.dto.global.UmaDto;
import com.belnovio.cofac.dto.global.fiscal.DiaFestivoDto;
import com.belnovio.cofac.dto.global.fiscal.IsrAnualDto;
import com.belnovio.cofac.dto.global.fiscal.IsrProvisionesDto;
import com.belnovio.cofac.dto.global.fiscal.IsrRetencionesDto;
import com.belnovio.cofac.dto.global.fiscal.SalarioMinimoDto;
import com.belnovio.cofac.dto.global.fiscal.SubsidioEmpleo2024Dto;
import com.belnovio.cofac.dto.global.fiscal.SubsidioEmpleoDto;
import com.belnovio.cofac.dto.global.fiscal.UmiDto;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Month;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClients;

/**
 * Holds only static methods and no fields, so no state is shared between calls and each import can
 * run on its own.
 */
public class CofacCatalogSync {

  /**
   * Expects rows like "periodicidad:anio:limInf:limSup:subsidio" separated by '|'. Stored rows are
   * never updated or deleted here; a remote row is saved only when no stored row with the same
   * periodicity has all three equal amounts.
   */
  public static void importSubsidioEmpleo(final DataAccess dataAccess, final AppService appService, final int year, final Notifier notifier) {
    try {
      notifier.onMessage("Consultando con el servicio de cofac...");
      final String content = appService.getSubsidioEmpleoTable(year);
      // StringUtils.split treats adjacent separators as one, so empty rows such as a trailing "||"
      // produce no entry.
      final String[] rows = StringUtils.split(content, '|');
      final List<SubsidioEmpleoDto> currentEntries = dataAccess.findSubsidiosEmpleo(CollectionUtils.toList(FilterFactory.eq("e.anio", year)), null, -1, -1);
      // Groups stored rows by periodicity so each remote row is compared only against stored rows
      // of the same periodicity.
      final var currentByPeriodicidad = new HashMap<String, List<SubsidioEmpleoDto>>();
      for (final var se : currentEntries) {
        var list = currentByPeriodicidad.get(se.getPeriodicidad());
        if (list == null) {
          list = new ArrayList<SubsidioEmpleoDto>();
          currentByPeriodicidad.put(se.getPeriodicidad(), list);
        }
        list.add(se);
      }
      final var remoteEntries = new ArrayList<SubsidioEmpleoDto>();
      for (final String row : rows) {
        // A row with fewer than five non-empty ':' fields throws ArrayIndexOutOfBoundsException,
        // which the RuntimeException catch rethrows unchanged.
        final String[] fields = StringUtils.split(row, ':');
        final var se = new SubsidioEmpleoDto();
        se.setPeriodicidad(StringUtils.trimToEmpty(fields[0]));
        // The year stored on each row comes from the response, not from the year argument.
        se.setAnio(Integer.parseInt(fields[1]));
        se.setLimiteInferior(NumericUtils.newBg(StringUtils.trimToEmpty(fields[2])));
        se.setLimiteSuperior(NumericUtils.newBg(StringUtils.trimToEmpty(fields[3])));
        se.setSubsidio(NumericUtils.newBg(StringUtils.trimToEmpty(fields[4])));
        remoteEntries.add(se);
      }
      final List<SubsidioEmpleoDto> entriesToSave = new ArrayList<SubsidioEmpleoDto>();
      for (final var credit : remoteEntries) {
        // Despite its name, this holds the stored rows for the periodicity; null means none are
        // stored, so the remote row counts as new.
        final var remoteEntries2 = currentByPeriodicidad.get(credit.getPeriodicidad());
        if (remoteEntries2 == null) {
          entriesToSave.add(credit);
          continue;
        }
        var exists = false;
        // A match needs equal lower bound, upper bound and subsidy. For example, stored (0, 100,
        // 10) against remote (0, 100, 11) fails on the subsidy, so the remote row is saved as an
        // additional row beside the old one.
        for (final var estado : remoteEntries2) {
          if (!NumericUtils.eq(estado.getLimiteInferior(), credit.getLimiteInferior()))
            continue;
          if (!NumericUtils.eq(estado.getLimiteSuperior(), credit.getLimiteSuperior()))
            continue;
          if (!NumericUtils.eq(estado.getSubsidio(), credit.getSubsidio()))
            continue;
          exists = true;
          break;
        }
        if (!exists) {
          entriesToSave.add(credit);
        }
      }
      // Progress is reported one based. With three entries to save, the messages read 1/3, 2/3 and
      // 3/3.
      if (entriesToSave.size() > 0) {
        var count = 1;
        for (final var credit : entriesToSave) {
          notifier.onMessage("Cargando nuevas entradas " + count + "/" + entriesToSave.size());
          dataAccess.saveSubsidioEmpleo(credit);
          count++;
        }
      }
    } catch (final RuntimeException ex) {
      // Unchecked exceptions pass through untouched and checked ones are wrapped, so callers of
      // every import only see RuntimeException.
      throw ex;
    } catch (final Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Expects rows "anio:desde:hasta:topeMensual:porcientoUma" separated by '|'. Every row is parsed
   * before anything is deleted, so a malformed response throws while the stored rows for the year
   * are still in place. After that, all stored rows for the year are replaced by the remote ones.
   */
  public static void importSubsidioEmpleo2024(final DataAccess dataAccess, final AppService appService, final int year, final Notifier notifier) {
    try {
      notifier.onMessage("Consultando con el servicio de cofac...");
      final String content = appService.getSubsidioEmpleo2024Table(year);
      final String[] rows = StringUtils.split(content, '|');
      final List<SubsidioEmpleo2024Dto> currentEntries = dataAccess.findSubsidiosEmpleo2024(CollectionUtils.toList(FilterFactory.eq("e.anio", year)), null, -1, -1);
      final var remoteEntries = new ArrayList<SubsidioEmpleo2024Dto>();
      for (final String row : rows) {
        final String[] fields = StringUtils.split(row, ':');
        final var se = new SubsidioEmpleo2024Dto();
        se.setAnio(Integer.parseInt(fields[0]));
        // Dates must match LocalDateUtils.SimpleDateFormat; any other form throws
        // DateTimeParseException before any delete runs.
        se.setDesde(LocalDate.parse(fields[1], LocalDateUtils.SimpleDateFormat));
        se.setHasta(LocalDate.parse(fields[2], LocalDateUtils.SimpleDateFormat));
        se.setTopeMensual(NumericUtils.newBg(StringUtils.trimToEmpty(fields[3])));
        se.setPorcientoUma(NumericUtils.newBg(StringUtils.trimToEmpty(fields[4])));
        remoteEntries.add(se);
      }
      // Deletion uses the ids from the query made before parsing, so only rows that existed at
      // that point are removed.
      for (final var se : currentEntries) {
        dataAccess.deleteSubsidioEmpleo2024(se.getId());
      }
      for (final var se : remoteEntries) {
        dataAccess.saveSubsidioEmpleo2024(se);
      }
    } catch (final RuntimeException ex) {
      throw ex;
    } catch (final Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Here rows are separated by ';' and fields by '|', the reverse of the subsidy and ISR tables.
   * Each row must have exactly five fields: zona, año, desde, hasta and salario.
   */
  public static void importSalarioMinimo(final DataAccess dataAccess, final AppService appService, final int year, final Notifier notifier) {
    try {
      notifier.onMessage("Consultando con el servicio de cofac...");
      final String content = appService.getSalarioMinimoTable(year);
      final String[] rows = StringUtils.split(content, ';');
      final var remoteSalarios = new ArrayList<SalarioMinimoDto>();
      for (final String row : rows) {
        final String[] fields = StringUtils.split(row, '|');
        if (fields.length != 5)
          throw new RuntimeException("El formato de respuesta es inválido");
        final SalarioMinimoDto se = new SalarioMinimoDto();
        se.setZona(StringUtils.trimToEmpty(fields[0]));
        se.setAnio(Integer.parseInt(fields[1]));
        // The dates are read with a date-time pattern into LocalDate, so the time part of the text
        // is parsed but not kept.
        se.setDesde(LocalDate.parse(fields[2], LocalDateUtils.FullDateTimeSecsFormat));
        se.setHasta(LocalDate.parse(fields[3], LocalDateUtils.FullDateTimeSecsFormat));
        se.setSalario(NumericUtils.newBg(StringUtils.trimToEmpty(fields[4])));
        remoteSalarios.add(se);
      }
      // Reached only after every row has passed the five-field check and parsed, so a bad response
      // never deletes the stored salaries.
      notifier.onMessage("Eliminando salarios actuales...");
      List<SalarioMinimoDto> salariosActuales = dataAccess.findSalariosMinimos(CollectionUtils.toList(FilterFactory.eq("e.anio", year)), null, -1, -1);
      for (final var se : salariosActuales) {
        dataAccess.deleteSalarioMinimo(se.getId());
      }
      notifier.onMessage("Cargando salarios obtenidos...");
      for (final var se : remoteSalarios) {
        dataAccess.saveSalarioMinimo(se);
      }
    } catch (final RuntimeException ex) {
      throw ex;
    } catch (final Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * The annual table has no periodicity, so each remote row is compared against every stored row
   * of the year. It is saved only if no stored row matches all four amounts.
   */
  public static void importIsrAnual(final DataAccess dataAccess, final AppService appService, final int year, final Notifier notifier) {
    try {
      notifier.onMessage("Consultando con el servicio de cofac...");
      final String content = appService.getIsrAnualTable(year);
      final String[] rows = StringUtils.split(content, '|');
      notifier.onMessage("Comparando con información actual...");
      final List<IsrAnualDto> currentRate = dataAccess.findIsrAnuales(CollectionUtils.toList(FilterFactory.eq("e.anio", year)), null, -1, -1);
      final var remoteIsr = new ArrayList<IsrAnualDto>();
      for (final String row : rows) {
        final String[] fields = StringUtils.split(row, ':');
        final IsrAnualDto se = new IsrAnualDto();
        se.setAnio(Integer.parseInt(fields[0]));
        se.setLimiteInferior(NumericUtils.newBg(StringUtils.trimToEmpty(fields[1])));
        se.setLimiteSuperior(NumericUtils.newBg(StringUtils.trimToEmpty(fields[2])));
        se.setCuotaFija(NumericUtils.newBg(StringUtils.trimToEmpty(fields[3])));
        se.setPorcentajeExcedente(NumericUtils.newBg(StringUtils.trimToEmpty(fields[4])));
        remoteIsr.add(se);
      }
      final List<IsrAnualDto> entriesToSave = new ArrayList<IsrAnualDto>();
      for (final var newEntry : remoteIsr) {
        var exists = false;
        for (final var currentEntry : currentRate) {
          if (!NumericUtils.eq(currentEntry.getLimiteInferior(), newEntry.getLimiteInferior()))
            continue;
          if (!NumericUtils.eq(currentEntry.getLimiteSuperior(), newEntry.getLimiteSuperior()))
            continue;
          if (!NumericUtils.eq(currentEntry.getCuotaFija(), newEntry.getCuotaFija()))
            continue;
          if (!NumericUtils.eq(currentEntry.getPorcentajeExcedente(), newEntry.getPorcentajeExcedente()))
            continue;
          exists = true;
          break;
        }
        if (!exists) {
          entriesToSave.add(newEntry);
        }
      }
      if (entriesToSave.size() > 0) {
        var count = 1;
        for (final var se : entriesToSave) {
          notifier.onMessage("Cargando nuevas entradas " + count + "/" + entriesToSave.size());
          dataAccess.saveIsrAnual(se);
          count++;
        }
      }
    } catch (final RuntimeException ex) {
      throw ex;
    } catch (final Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Expects rows "aplicaPara:periodicidad:anio:limInf:limSup:cuotaFija:porcentaje". The stored
   * provisions for the year are deleted before the response is parsed. Every parsed row is then
   * saved without any comparison.
   */
  public static void importIsrProvisiones(final DataAccess dataAccess, final AppService appService, final int year, final Notifier notifier) {
    try {
      notifier.onMessage("Consultando con el servicio de cofac...");
      final String content = appService.getIsrProvisionesTable(year);
      final String[] rows = StringUtils.split(content, '|');
      notifier.onMessage("Comparando con información actual...");
      final List<IsrProvisionesDto> provisions = dataAccess.findIsrProvisiones(CollectionUtils.toList(FilterFactory.eq("e.anio", year)), null, -1, -1);
      for (final var retencion : provisions) {
        dataAccess.deleteIsrProvision(retencion.getId());
      }
      final List<IsrProvisionesDto> provisionesRemotas = new ArrayList<IsrProvisionesDto>();
      for (final String row : rows) {
        final String[] fields = StringUtils.split(row, ':');
        final IsrProvisionesDto se = new IsrProvisionesDto();
        se.setAplicaPara(StringUtils.trimToEmpty(fields[0]));
        se.setPeriodicidad(StringUtils.trimToEmpty(fields[1]));
        se.setAnio(Integer.parseInt(fields[2]));
        se.setLimiteInferior(NumericUtils.newBg(StringUtils.trimToEmpty(fields[3])));
        se.setLimiteSuperior(NumericUtils.newBg(StringUtils.trimToEmpty(fields[4])));
        se.setCuotaFija(NumericUtils.newBg(StringUtils.trimToEmpty(fields[5])));
        se.setPorcentajeExcedente(NumericUtils.newBg(StringUtils.trimToEmpty(fields[6])));
        provisionesRemotas.add(se);
      }

      // The counter runs over all remote rows, since every one of them is saved.
      var count = 1;
      for (final IsrProvisionesDto se : provisionesRemotas) {
        notifier.onMessage("Cargando nuevas entradas " + count + "/" + provisionesRemotas.size());
        dataAccess.saveIsrProvision(se);
        count++;
      }
    } catch (final RuntimeException ex) {
      throw ex;
    } catch (final Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Works like importSubsidioEmpleo. Rows are
   * "periodicidad:anio:limInf:limSup:cuotaFija:porcentaje", and a match needs all four amounts
   * equal within the same periodicity.
   */
  public static void importIsrRetenciones(final DataAccess dataAccess, final AppService appService, final int year, final Notifier notifier) {
    try {
      notifier.onMessage("Consultando con el servicio de cofac...");
      final String content = appService.getIsrRetencionesTable(year);
      final String[] rows = StringUtils.split(content, '|');
      notifier.onMessage("Comparando con información actual...");
      final List<IsrRetencionesDto> currentRetenciones = dataAccess.findIsrRetenciones(CollectionUtils.toList(FilterFactory.eq("e.anio", year)), null, -1, -1);
      // Maps each periodicity to its stored rows; rows of a periodicity absent from the map are
      // all treated as new.
      final var ret = new HashMap<String, List<IsrRetencionesDto>>();
      for (final var retencion : currentRetenciones) {
        var list = ret.get(retencion.getPeriodicidad());
        if (list == null) {
          list = new ArrayList<IsrRetencionesDto>();
          ret.put(retencion.getPeriodicidad(), list);
        }
        list.add(retencion);
      }
      final var remoteRetenciones = new ArrayList<IsrRetencionesDto>();
      for (final String row : rows) {
        final String[] fields = StringUtils.split(row, ':');
        final var se = new IsrRetencionesDto();
        se.setPeriodicidad(StringUtils.trimToEmpty(fields[0]));
        se.setAnio(Integer.parseInt(fields[1]));
        se.setLimiteInferior(NumericUtils.newBg(StringUtils.trimToEmpty(fields[2])));
        se.setLimiteSuperior(NumericUtils.newBg(StringUtils.trimToEmpty(fields[3])));
        se.setCuotaFija(NumericUtils.newBg(StringUtils.trimToEmpty(fields[4])));
        se.setPorcentajeExcedente(NumericUtils.newBg(StringUtils.trimToEmpty(fields[5])));
        remoteRetenciones.add(se);
      }
      final List<IsrRetencionesDto> retencionesToSave = new ArrayList<IsrRetencionesDto>();
      for (final var retencion : remoteRetenciones) {
        final var remoteEntries = ret.get(retencion.getPeriodicidad());
        if (remoteEntries == null) {
          retencionesToSave.add(retencion);
          continue;
        }
        var exists = false;
        for (final var estado : remoteEntries) {
          if (!NumericUtils.eq(estado.getLimiteInferior(), retencion.getLimiteInferior()))
            continue;
          if (!NumericUtils.eq(estado.getLimiteSuperior(), retencion.getLimiteSuperior()))
            continue;
          if (!NumericUtils.eq(estado.getCuotaFija(), retencion.getCuotaFija()))
            continue;
          if (!NumericUtils.eq(estado.getPorcentajeExcedente(), retencion.getPorcentajeExcedente()))
            continue;
          exists = true;
          break;
        }
        if (!exists) {
          retencionesToSave.add(retencion);
        }
      }
      if (retencionesToSave.size() > 0) {
        var count = 1;
        for (final var retencion : retencionesToSave) {
          notifier.onMessage("Cargando nuevas entradas " + count + "/" + retencionesToSave.size());
          dataAccess.saveIsrRetencion(retencion);
          count++;
        }
      }
    } catch (final RuntimeException ex) {
      throw ex;
    } catch (final Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * The response is a single record "id|diario|mensual|anual" rather than a list. The id is taken
   * from the text, and the year argument is used only in the service request.
   */
  public static void importUma(final DataAccess dataAccess, final AppService appService, final int year, final Notifier notifier) {
    try {
      notifier.onMessage("Consultando con el servicio de cofac...");
      final String content = appService.getUmaTable(year);
      final String[] fields = StringUtils.split(content, '|');
      if (fields.length != 4)
        throw new RuntimeException("Invalid format from server");
      final UmaDto uma = new UmaDto();
      uma.setId(Integer.parseInt(fields[0]));
      uma.setDiario(NumericUtils.newBg(StringUtils.trimToEmpty(fields[1])));
      uma.setMensual(NumericUtils.newBg(StringUtils.trimToEmpty(fields[2])));
      uma.setAnual(NumericUtils.newBg(StringUtils.trimToEmpty(fields[3])));
      notifier.onMessage("Actualizando UMA...");
      dataAccess.saveUma(uma);
    } catch (final RuntimeException ex) {
      throw ex;
    } catch (final Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Rows "id|valor" are separated by ';'. Each row is saved as soon as it is parsed, so a
   * malformed row stops the loop after the earlier rows have already been written.
   */
  public static void importUmi(final DataAccess dataAccess, final AppService appService, final int year, final Notifier notifier) {
    try {
      notifier.onMessage("Consultando con el servicio de cofac...");
      final String content = appService.getUmiTable(year);
      final String[] rows = StringUtils.split(content, ';');
      for (final String row : rows) {
        final String[] fields = StringUtils.split(row, '|');
        if (fields.length != 2)
          throw new RuntimeException("Invalid format from server");
        final UmiDto uma = new UmiDto();
        uma.setId(Integer.parseInt(fields[0]));
        uma.setValor(NumericUtils.newBg(StringUtils.trimToEmpty(fields[1])));
        notifier.onMessage("Actualizando UMI...");
        dataAccess.saveUmi(uma);
      }
    } catch (final RuntimeException ex) {
      throw ex;
    } catch (final Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Rows "fecha|motivo" are separated by ';'. The motive is stored as received, without trimming.
   * All rows are parsed before the holidays from January 1 to December 31 of the year are deleted.
   */
  public static void importDiasFestivos(final DataAccess dataAccess, final AppService appService, final int year, final Notifier notifier) {
    try {
      notifier.onMessage("Consultando con el servicio de cofac...");
      final String content = appService.getDiaFestivoTable(year);
      final String[] rows = StringUtils.split(content, ';');
      final var remoteDiasFestivos = new ArrayList<DiaFestivoDto>();
      for (final String row : rows) {
        final String[] fields = StringUtils.split(row, '|');
        if (fields.length != 2)
          throw new RuntimeException("Invalid format from server");
        final DiaFestivoDto df = new DiaFestivoDto();
        df.setFecha(LocalDate.parse(fields[0], LocalDateUtils.SimpleDateFormat));
        df.setMotivo(fields[1]);
        remoteDiasFestivos.add(df);
      }
      notifier.onMessage("Eliminando dias festivos actuales...");
      // The delete covers the whole calendar year of the argument, whatever dates the remote rows
      // carry.
      dataAccess.deleteDiasFestivosBetween(LocalDate.of(year, Month.JANUARY, 1), LocalDate.of(year, Month.DECEMBER, 31));
      notifier.onMessage("Cargando dias festivos obtenidos...");
      for (final var df : remoteDiasFestivos) {
        try {
          dataAccess.saveDiaFestivo(df);
        } catch (final Exception ex) {
          // holidays that fail to save are skipped
        }
      }
    } catch (final RuntimeException ex) {
      throw ex;
    } catch (final Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  @SneakyThrows
  public static <T> void downloadCatalog(final AppService appService, final SatCatalog<T> catalog, final Notifier notifier) {
    // One 16 KiB buffer is reused for the download loop and for reading each zip entry.
    final int bufferSize = 16 * 1024;
    final var buffer = new byte[bufferSize];
    notifier.onMessage("Descargando " + catalog.getTitle() + " ...");
    final HttpGet get = new HttpGet(appService.findCompanyName(catalog.getTableName() + ".zip"));
    try (final var httpclient = HttpClients.custom().build();) {
      try (final var response = httpclient.execute(get); final var content = response.getEntity().getContent();) {
        // The total is the catalog's row count, while onCount inside the loop receives the bytes
        // read so far; after the loop the count is set to the row count.
        notifier.onTotal(catalog.getRowCount());
        int readed = 0, totalReaded = 0;
        final var output = new ByteArrayOutputStream();
        while ((readed = content.read(buffer, 0, bufferSize)) != -1) {
          output.write(buffer, 0, readed);
          totalReaded += readed;
          notifier.onCount(totalReaded);
        }
        notifier.onCount(catalog.getRowCount());
        notifier.onMessage("Leyendo contenido...");
        // The zip is read from the in-memory copy, so the HTTP stream is no longer needed while
        // the entries are read.
        final var zis = new ZipInputStream(new ByteArrayInputStream(output.toByteArray()));
        ZipEntry entry = null;
        final var entries = new ArrayList<String>();
        // Lines from every non-directory ".txt" entry are appended to one list in the order the
        // entries appear in the zip. Other entries are skipped without being read.
        while ((entry = zis.getNextEntry()) != null) {
          if (entry.isDirectory())
            continue;
          if (!entry.getName().endsWith(".txt"))
            continue;
          try (final var bout = new ByteArrayOutputStream();) {
            while ((readed = zis.read(buffer)) != -1) {
              bout.write(buffer, 0, readed);
            }
            try (final var inputStream = new ByteArrayInputStream(bout.toByteArray());) {
              // The bytes are decoded as UTF-8.
              try (final var reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));) {
                String line = null;
                while ((line = reader.readLine()) != null) {
                  entries.add(line);
                }
              }
            }
          }
        }
        // Also reached when the zip holds only empty .txt files, since only lines are counted.
        if (entries.size() == 0)
          throw new RuntimeException("El archivo zip no contenia el catálogo del SAT especificado");
        importCatalogRecords(entries, catalog, notifier);
      }
    }
  }

  /**
   * Parses every line before any save, so one bad line aborts the import with its one-based number
   * and nothing is written. After that, an empty index of a cacheable catalog gets a single bulk
   * saveAll. Otherwise each row is looked up by key and saved if it is new or changed.
   */
  public static <T> void importCatalogRecords(final List<String> input, final SatCatalog<T> catalog, final Notifier notifier) {
    notifier.onTotal(input.size());
    final List<T> catalogRows = new ArrayList<T>();
    for (var i = 0; i < input.size(); i++) {
      try {
        // splitPreserveAllTokens keeps empty fields in place, so "a||c" yields ["a", "", "c"] and
        // the column positions parseRow relies on stay intact.
        final var catalogRow = catalog.parseRow(StringUtils.splitPreserveAllTokens(input.get(i), '|'));
        catalogRows.add(catalogRow);
      } catch (final Exception ex) {
        throw new RuntimeException("Error al obtener el registro " + (i + 1) + ": " + CatalogConstants.errorMessage(ex));
      }
    }
    // The index maps each stored key to its row; keys not found in the input stay in the map and
    // are never deleted.
    final Map<String, T> map = catalog.loadIndex();
    if (catalog.isCacheable() && map.size() == 0) {
      notifier.onMessage("Cargando registros " + Integer.toString(catalogRows.size()) + " (puede tardar algunos minutos)");
      catalog.saveAll(catalogRows);
    } else {
      notifier.onMessage("Buscando registros actuales...");
      // Matches catalogRows.size() because every line either parsed or threw above.
      final var count = Integer.toString(input.size());
      for (var i = 0; i < catalogRows.size(); i++) {
        notifier.onCount(i + 1);
        notifier.onMessage("Procesando registros " + Integer.toString(i + 1) + "/" + count);
        final var catalogRow = catalogRows.get(i);
        // Removing rather than reading the key means a key repeated in the input finds null the
        // second time and is saved again as new.
        final var oldRow = map.remove(catalog.keyOf(catalogRow));
        if (oldRow == null) {
          catalog.save(catalogRow);
        } else if (catalog.isChanged(oldRow, catalogRow)) {
          catalog.save(catalogRow);
        }
      }
    }
  }

}
