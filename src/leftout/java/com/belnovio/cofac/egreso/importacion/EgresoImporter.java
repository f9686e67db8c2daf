/*
 * Imports expense invoices from XML files produced by a scanner: each file is parsed into a CFDI
 * model, turned into an expense DTO, checked, and then stored together with its raw XML.
 * importComprobantes loads the supplier list and several boolean parameters once, then walks every
 * group and file. Each file runs in its own try block, so a failure is logged, counted and
 * reported to the optional listener without stopping the remaining files. Version 2.2 documents go
 * through an approved-folio range check. Other versions need a fiscal stamp whose seal matches,
 * and can be checked against the SAT status service. The Result gathers the counts, the created
 * expenses and any suppliers not yet known.
 */
package com.belnovio.cofac.egreso.importacion;

import com.belnovio.cofac.accounting2.CfdiSatHelper;
import com.belnovio.cofac.accounting2.DocumentFileCache;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.egreso.ImportHandler;
import com.belnovio.cofac.egreso.ImportListener;
import com.belnovio.cofac.main.log.LogAppender;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.PartidaEgresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionEgresoDto;
import com.belnovio.cofac.dto.global.FoliosCfdEmitidoDto;
import com.belnovio.cofac.util.errors.ImportException;
import com.belnovio.certs.CfdiXml;
import com.belnovio.cfdi.SatUtil;
import com.belnovio.aux.error.SatGeneralError;
import com.belnovio.cfdi.model.cfd.LicenseManager;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.error.BelnovioRuntimeException;

import java.io.File;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class EgresoImporter implements ImportHandler {
    @org.springframework.beans.factory.annotation.Autowired
    private com.belnovio.cofac.report.ConfigService folioService;
    /**
     * Supplies the supplier list, the receiver RFC parameter and the duplicate checks for CFD and
     * CFDI documents.
     */
    @org.springframework.beans.factory.annotation.Autowired
    private com.belnovio.cofac.report.DataService personaService;
    /**
     * Stores the raw XML bytes, returning an id, and creates the expense from the DTO.
     */
    @org.springframework.beans.factory.annotation.Autowired
    private com.belnovio.cofac.report.CrudFacade egresoService;
    @org.springframework.beans.factory.annotation.Autowired
    private com.belnovio.cfdi.api.sat.SatCfdiValidador satService;

    /**
     * Throws ImportException only when the scanner yields no groups; single bad files never abort
     * the run. In the Result, imported counts successes plus duplicates and errors counts files
     * that failed with a general exception. When deleteFile is true, every processed file is
     * deleted whatever its outcome.
     */
    @Override
    public ImportModel.Result importComprobantes(ImportModel.Scanner scanner, final LogAppender logger, com.belnovio.cofac.dialogs2.CertificateDialog certificateDialog, boolean calculateSubtotal, ImportListener listener, boolean deleteFile) {
        List<ImportModel.Group> groups = scanner.scan(logger);
        if (groups.size() == 0) {
            throw new ImportException("No hay comprobantes para importar");
        }
        logger.append("Obteniendo listado de proveedores...");
        List<PersonaDto> proveedores = this.personaService.findPersonas(
                FilterFactory.toList(
                        FilterFactory.eq("e.proveedor", Boolean.TRUE)),
                null,
                -1,
                -1);
        // Keyed by RFC, so a later supplier with the same RFC replaces an earlier one; the map
        // only decides whether an emisor is new.
        Map<String, PersonaDto> proveedoresMap = new HashMap<>();
        final ImportModel.Result result = new ImportModel.Result();
        for (PersonaDto proveedore : proveedores) {
            proveedoresMap.put(proveedore.getRfc(), proveedore);
        }
        // Parameters are read once before the loop, so a change made during the import does not
        // affect files still pending.
        boolean verificarFolios = this.folioService.getBooleanParameter("__067__");
        boolean verificarSubtotal = this.folioService.getBooleanParameter("__068__");
        Calendar calendar = DateUtils.getCalendar();
        calendar.setTime(new Date());
        // If the import runs on the 10th, hace3DiasAtras is the 7th at the same time of day. It
        // only chooses which warning is logged for a document the SAT reports as invalid.
        calendar.add(Calendar.DAY_OF_YEAR, -3);
        Date hace3DiasAtras = calendar.getTime();

        // Every document's receiver RFC must equal this value; StringUtils.equals also treats two
        // nulls as equal.
        String miRFC = this.personaService.getParameter("__004__");
        boolean verificarSat = this.folioService.getBooleanParameter("__057__");

        int ok = 0;
        int error = 0;

        for (ImportModel.Group group : groups) {
            // The total counts files before they are processed, so it includes failures and
            // duplicates.
            result.setTotal(result.getTotal() + group.getFiles().size());
            for (File file : group.getFiles()) {
                // Declared outside the try so the catch blocks can report the emisor; it stays
                // null when reading or conversion fails, which the generic handler checks.
                FacturacionEgresoDto egresoDto = null;
                try {
                    logger.append("Leyendo archivo XML: " + file.getName());
                    LicenseManager cfdi = CfdiXml.readCfdi(file);

                    logger.append(
                            "Comprobante version " + cfdi.getVersion()
                                    + ", validando contenido...");
                    egresoDto = CfdiSatHelper.toExpenseDto(cfdi);
                    logger.append("Comprobante obtenido de: "
                            + StringUtils.trimToEmpty(egresoDto.getEmisor().getNombre())
                            + " (" + egresoDto.getEmisor().getRfc() + ")");
                    logger.append("No de Certificado: " + egresoDto.getNoCertificado());
                    logger.append("UUID: " + egresoDto.getUuid());

                    logger.append("Verificando su rfc contra el indicado en el comprobante...");
                    // A mismatch throws a plain RuntimeException, which the generic handler counts
                    // as an error.
                    if (!StringUtils.equals(miRFC, egresoDto.getReceptor().getRfc())) {
                        throw new RuntimeException("Su RFC '" + miRFC + "' no coincide con el RFC del receptor en el comprobante: " + egresoDto.getReceptor().getRfc());
                    }

                    //Folios viejos que ya aparecen como vigentes
                    if ("2.2".equals(cfdi.getVersion())) {
                        // Only version 2.2 documents take the folio path; the folio check itself
                        // also depends on a parameter.
                        if (verificarFolios) {
                            logger.append("Verificando que la serie/folio (" + StringUtils.trimToEmpty(egresoDto.getSerie()) + "/" + egresoDto.getFolio() + ") hayan sido aprobados por el SAT...");
                            // Looks up folio assignments by emisor RFC, approval number, approval
                            // year and trimmed serie; an empty list fails the file.
                            List<FoliosCfdEmitidoDto> folios = this.folioService.findFolios(egresoDto.getEmisor().getRfc(), egresoDto.getNoAprobacion(), egresoDto.getAnoAprobacion(), StringUtils.trimToEmpty(egresoDto.getSerie()));
                            if (folios.size() == 0) {
                                throw new RuntimeException("No se encontraron folios asignados con la siguiente información: " + System.getProperty("line.separator") +
                                        "RFC=" + egresoDto.getEmisor().getRfc() + System.getProperty("line.separator") +
                                        "NoAprobacion=" + egresoDto.getNoAprobacion() + System.getProperty("line.separator") +
                                        "AñoAprobacion=" + egresoDto.getAnoAprobacion() + System.getProperty("line.separator") +
                                        "Serie=" + StringUtils.trimToEmpty(egresoDto.getSerie()));
                            } else {
                                boolean mismoFolio = false;
                                // Folio "150" checked against ranges 1–99 and 100–200 matches the
                                // second, because both bounds are inclusive. A non-numeric folio
                                // makes parseInt throw, which ends as an ordinary error.
                                final int noFactura = Integer.parseInt(egresoDto.getFolio());
                                for (FoliosCfdEmitidoDto folio : folios) {
                                    if (noFactura >= folio.getFolioInicial() && noFactura <= folio.getFolioFinal()) {
                                        mismoFolio = true;
                                        break;
                                    }
                                }
                                if (!mismoFolio) {
                                    throw new RuntimeException("Se encontraron folios asignados pero ninguno coincide con el folio de la factura, los datos son: " + System.getProperty("line.separator") +
                                            "RFC=" + egresoDto.getEmisor().getRfc() + System.getProperty("line.separator") +
                                            "NoAprobacion=" + egresoDto.getNoAprobacion() + System.getProperty("line.separator") +
                                            "AñoAprobacion=" + egresoDto.getAnoAprobacion() + System.getProperty("line.separator") +
                                            "Serie=" + StringUtils.trimToEmpty(egresoDto.getSerie()));
                                }
                            }
                        }
                        // Version 2.2 documents are always marked Vigente, whether or not the
                        // folio check ran.
                        egresoDto.setStatus("Vigente");
                    } else {
                        if (cfdi.getComplemento().getTimbreFiscalDigital() == null) {
                            throw new RuntimeException("La factura digital no posee la información del timbrado");
                        }
                        logger.append(
                                "Comprobando sello del CFDI en el TFD...");
                        // The seal recorded in the fiscal stamp must equal the document's own
                        // seal; otherwise the file fails with "No coincide".
                        if (!cfdi.getComplemento().getTimbreFiscalDigital().getSelloCfd().equals(cfdi.getSello())) {
                            throw new RuntimeException(
                                    "No coincide");
                        }
                        //Verificar el estado del CFDI
                        if (verificarSat) {
                            logger.append(
                                    "Validando UUID contra el sitio del SAT...");
                            // The status query sends both RFCs, the total formatted with
                            // SatUtil.TOTAL_FORMAT, and the UUID taken from the stamp.
                            final Map<String, Object> satParams = new HashMap<>();
                            satParams
                                    .put(
                                            "rfcEmisor",
                                            cfdi.getEmisor().getRfc());
                            satParams
                                    .put(
                                            "rfcReceptor",
                                            cfdi.getReceptor().getRfc());
                            satParams
                                    .put(
                                            "total",
                                            FormatUtils.parse(
                                                    SatUtil.TOTAL_FORMAT,
                                                    cfdi
                                                            .getTotal()));
                            satParams
                                    .put(
                                            "uuid",
                                            cfdi.getComplemento().getTimbreFiscalDigital().getUuid());

                            final String estado = this.satService.queryStatus(
                                    satParams);
                            // A null answer is stored as "Invalido" and the file is still
                            // imported; the three-day cutoff only picks the logged message.
                            if (estado == null) {
                                if (DateUtils.gte(egresoDto.getFechaExpedicion(), hace3DiasAtras)) {
                                    logger.append("El CFDI es INVÁLIDO, pero fue generado en menos de 3 dias es posible que el SAT no lo haya recibido todavia");
                                } else {
                                    logger.append("El CFDI es INVÁLIDO, favor de notificar al SAT");
                                }
                                egresoDto.setStatus("Invalido");
                            } else {
                                logger.append(
                                        "El CFDI está "
                                                + estado + ", actualizando el sistema...");
                                // Any other answer is stored as the status; only "Cancelado" sets
                                // the cancellation date, to now, and every other status clears it.
                                egresoDto.setStatus(estado);
                                egresoDto.setFechaCancelacion("Cancelado".equals(estado) ? new Date() : null);
                            }
                        }
                    }
                    // Partidas of 100.00 and 50.50 sum to 150.50, so a subtotal of 150.50 passes
                    // and 150.00 fails the file.
                    if (verificarSubtotal) {
                        BigDecimal subtotal = NumericUtils.ZERO;
                        for (PartidaEgresoDto partida : (List<PartidaEgresoDto>) (List) egresoDto.getPartidas()) {
                            subtotal = NumericUtils.bgAdd(subtotal, partida.getImporte());
                        }
                        if (!NumericUtils.eq(subtotal, egresoDto.getSubtotal())) {
                            throw new RuntimeException("La sumatoria de importes en las partidas no coincide con el subtotal: " + FormatUtils.MillionFormatSixDigits.format(subtotal) + " != " + FormatUtils.MillionFormatSixDigits.format(egresoDto.getSubtotal()));
                        }
                    }

                    //Verificar si el sistema ya conoce este proveedor
                    if (!proveedoresMap.containsKey(egresoDto.getEmisor().getRfc())) {
                        // Recorded before the duplicate check and before storing, so an unknown
                        // supplier is listed even when its document is a duplicate or fails to
                        // store. A later document from the same RFC replaces the entry.
                        result.getNewSuppliers().put(egresoDto.getEmisor().getRfc(), egresoDto.getEmisor());
                    }
                    // Stays 0 until the XML is stored, so the catch below only calls
                    // printRecordById when storage actually happened.
                    int xmlId = 0;
                    Exception err = null;
                    try {
                        logger.append("Creando comprobante de egreso...");
                        //verificar si los comprobantes ya fueron importados
                        if ("CFD".equals(egresoDto.getModalidad())) {
                            // CFD documents are matched by persona RFC, serie and folio, all
                            // others by UUID; a match raises SatGeneralError.
                            if (this.personaService.existsCfd(egresoDto.getPersonaRfc(), egresoDto.getSerie(), egresoDto.getFolio())) {
                                throw new SatGeneralError("El CFD con folio '" + StringUtils.trimToEmpty(egresoDto.getSerie()) + egresoDto.getFolio() + "' ya fue importada");
                            }
                        } else {
                            if (this.personaService.existsCfdi(egresoDto.getUuid())) {
                                throw new SatGeneralError("El CFDI con '" + egresoDto.getUuid() + "' ya fue importada");
                            }
                        }
                        // The XML is stored first so that its id can be set on the DTO before the
                        // expense is created.
                        String xmlName = DocumentFileCache.joinName(egresoDto.getUuid(), "xml");
                        byte[] xmlBytes = FileUtils.readFileToByteArray(file);
                        xmlId = this.egresoService.updateBytesByKey(xmlName, xmlBytes);
                        egresoDto.setXmlId(xmlId);
                        EgresoDto egreso = this.egresoService.facturarEgreso(egresoDto);
                        result.getEgresos().add(egreso);
                    } catch (SatGeneralError ae) {
                        // Rethrown untouched so the outer handler treats it as a duplicate rather
                        // than an error.
                        throw ae;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // After the XML was stored, the id is passed to printRecordById. A failure
                        // there is only printed, so the original exception is the one rethrown.
                        if (xmlId > 0) {
                            try {
                                this.egresoService.printRecordById(xmlId);
                            } catch (Exception ex2) {
                                ex2.printStackTrace();
                            }
                        }
                        throw ex;
                    }
                    // Reached only after facturarEgreso returned, so ok counts stored expenses.
                    ok++;
                    if (listener != null) {
                        // CFDI documents are named by UUID in the listener message, all others by
                        // serie plus folio.
                        if ("CFDI".equals(egresoDto.getModalidad())) {
                            listener.onResult(group.getName(), "OK", "", "", "El CFDI '" + egresoDto.getUuid() + "' fue importado con éxito");
                        } else {
                            listener.onResult(group.getName(), "OK", "", "", "El CFD '" + StringUtils.trimToEmpty(egresoDto.getSerie()) + egresoDto.getFolio() + "' fue importado con éxito");
                        }
                    }
                } catch (BelnovioRuntimeException ex) {
                    // Logs the cancellation and counts the file neither as ok nor as error; the
                    // loop then moves on to the next file.
                    logger.append("PROCESO CANCELADO");
                } catch (SatGeneralError ae) {
                    // Duplicates count as imported but are reported to the listener with status
                    // "Error"; egresoDto is set here because the duplicate check runs after
                    // conversion.
                    logger.append("El CFDI ya fue importado");
                    ok++;
                    if (listener != null) {
                        listener.onResult(group.getName(), "Error", egresoDto.getEmisor().getNombre(), egresoDto.getEmisor().getRfc(), "El CFDI ya fue importado");
                    }
                } catch (Exception ex) {
                    // egresoDto may be null here, so the listener then receives blank supplier
                    // name and RFC.
                    ex.printStackTrace();
                    logger.append("ERROR. " + MonthNames.getMessage(ex));
                    error++;
                    if (listener != null) {
                        if (egresoDto == null) {
                            listener.onResult(group.getName(), "Error", "", "", MonthNames.getMessage(ex));
                        } else {
                            listener.onResult(group.getName(), "Error", egresoDto.getEmisor().getNombre(), egresoDto.getEmisor().getRfc(), MonthNames.getMessage(ex));
                        }
                    }
                } finally {
                    // Runs for every file, so failed and duplicate files are deleted too when
                    // deleteFile is set.
                    logger.append("TERMINADO");
                    logger.append("-------------------------------------------------------------------------------------------------------------------");
                    if (deleteFile) {
                        FileUtils.deleteQuietly(file);
                    }
                }
            }
        }

        // The three counts need not add up to the total, because cancelled files are counted in
        // neither ok nor error.
        result.setImported(ok);
        result.setErrors(error);
        return result;
    }
}
