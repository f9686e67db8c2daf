/*
 * Imports supplier invoice XML files found by a FileBundleLoader as expense records and returns a
 * ReportData summary. importInvoices first loads all suppliers into a map keyed by RFC and reads
 * its setting flags. It then takes each file through parsing, conversion to a
 * FacturacionEgresoDto, a receiver RFC check, version-specific folio or stamp checks, an optional
 * SAT status query, a line-total check, a duplicate check, XML storage and expense creation. Each
 * file's failure is caught, so the loop goes on to the next file, and each step reports progress
 * through the Notifier. When a StringCallback is given, it gets a result for each file that
 * reaches a handler that calls it.
 */
package com.belnovio.cofac.jobs;

import com.belnovio.cofac.Con.callbacks.Notifier;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.SatInvoiceSupport;
import com.belnovio.cofac.util2.ReportCache;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.PartidaEgresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionEgresoDto;
import com.belnovio.cofac.dto.global.FoliosCfdEmitidoDto;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.report.data.FileBundle;
import com.belnovio.cofac.report.data.FileBundleLoader;
import com.belnovio.cofac.report.data.ReportData;
import com.belnovio.cofac.facade2.DataSourceFactory;
import com.belnovio.cofac.facade2.StringCallback;
import com.belnovio.cofac.util.exception.CofacException;
import com.belnovio.cfdi.sat.CfdiStatusQuery;
import com.belnovio.aux.base.NodeAccessors;
import com.belnovio.aux.error.SatGeneralError;
import com.belnovio.certs.CfdiXml;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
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
import org.springframework.beans.factory.annotation.Autowired;

public class CfdiImporter implements DataSourceFactory {
	@Autowired
	private DataAccess settings;
	@Autowired
	private CatalogoDao personaService;
	@Autowired
	private RecordService egresoService;
	@Autowired
	private CfdiStatusQuery satService;
	@Override
	public ReportData importInvoices(final FileBundleLoader loader, final Notifier notifier, final StringCallback callback,
			final boolean deleteAfter) {
		// An empty list stops the whole import with a CofacException before any supplier query
		// runs.
		final List<FileBundle> bundles = loader.findFiles(notifier);
		if (bundles.size() == 0)
			throw new CofacException("No hay comprobantes para importar");
		notifier.onMessage("Obteniendo listado de proveedores...");
		final List<PersonaDto> personas = personaService.findPersonas(
				CollectionUtils.toList(new Filter[] { FilterFactory.eq("e.proveedor", Boolean.TRUE) }), null, -1, -1);
		// If two suppliers share an RFC, the later one in the list wins; the map is used only to
		// tell known suppliers from new emitters.
		final Map<String, PersonaDto> personasByRfc = new HashMap<String, PersonaDto>();
		final ReportData report = new ReportData();
		for (final PersonaDto persona : personas)
			personasByRfc.put(persona.getRfc(), persona);
		// Each flag is true when a setting with that key exists; they are read once, so every file
		// in this run sees the same settings.
		boolean check_folio = settings.existsByName("__067__");
		boolean check_partidas = settings.existsByName("__068__");
		// validationOverride is now minus three days; for example, a run on the 10th at 09:00
		// gives the 7th at 09:00.
		final Calendar calendar = DateUtils.getCalendar();
		calendar.setTime(new Date());
		calendar.add(Calendar.DAY_OF_YEAR, -3);
		final Date validationOverride = calendar.getTime();
		// Every invoice's receiver RFC must equal this value exactly, because StringUtils.equals
		// compares without trimming or case folding.
		final String rfcDigital = personaService.nombrePorClave("__004__");
		final boolean check_sat = settings.existsByName("__057__");
		int importadas = 0, error = 0;
		for (final FileBundle bundle : bundles) {
			// The total grows by the whole bundle before its files are processed, so it also
			// counts files that later fail.
			report.setTotalCount(report.getTotalCount() + bundle.getFiles().size());
			for (final File file : bundle.getFiles()) {
				// Declared outside the try so the catch blocks can name the emitter; it stays null
				// if reading or converting the XML failed.
				FacturacionEgresoDto cfdDto = null;
				try {
					notifier.onMessage("Leyendo archivo XML: " + file.getName());
					final NodeAccessors cfdi = CfdiXml.readCfdi(file);
					notifier.onMessage("Comprobante version " + cfdi.getVersion() + ", validando contenido...");
					cfdDto = SatInvoiceSupport.toExpenseDto(cfdi, null, null);
					notifier.onMessage("Comprobante obtenido de: " + StringUtils.trimToEmpty(cfdDto.getEmisor().getNombre())
							+ " (" + cfdDto.getEmisor().getRfc() + ")");
					notifier.onMessage("No de Certificado: " + cfdDto.getNoCertificado());
					notifier.onMessage("UUID: " + cfdDto.getUuid());
					notifier.onMessage("Verificando su rfc contra el indicado en el comprobante...");
					if (!StringUtils.equals(rfcDigital, cfdDto.getReceptor().getRfc()))
						throw new RuntimeException("Su RFC '" + rfcDigital
								+ "' no coincide con el RFC del receptor en el comprobante: "
								+ cfdDto.getReceptor().getRfc());
					// Version 2.2 documents take the approved-folio path and are marked Vigente
					// without a SAT query; every other version must carry a stamp.
					if ("2.2".equals(cfdi.getVersion())) {
						if (check_folio) {
							notifier.onMessage("Verificando que la serie/folio (" + StringUtils.trimToEmpty(cfdDto.getSerie()) + "/" + cfdDto.getFolio()
									+ ") hayan sido aprobados por el SAT...");
							final List<FoliosCfdEmitidoDto> folios = settings.findFoliosCfdEmitidosByRange(cfdDto.getEmisor().getRfc(),
									cfdDto.getNoAprobacion(), cfdDto.getAnoAprobacion(),
									StringUtils.trimToEmpty(cfdDto.getSerie()));
							if (folios.size() == 0)
								throw new RuntimeException(
										"No se encontraron folios asignados con la siguiente información: "
												+ System.getProperty("line.separator") + "RFC="
												+ cfdDto.getEmisor().getRfc() + System.getProperty("line.separator")
												+ "NoAprobacion=" + cfdDto.getNoAprobacion()
												+ System.getProperty("line.separator") + "AñoAprobacion="
												+ cfdDto.getAnoAprobacion() + System.getProperty("line.separator")
												+ "Serie=" + StringUtils.trimToEmpty(cfdDto.getSerie()));
							boolean valid = false;
							// A non-numeric folio throws NumberFormatException, which reaches the
							// generic catch and counts as an error.
							int folio = Integer.parseInt(cfdDto.getFolio());
							for (final FoliosCfdEmitidoDto fol : folios) {
								// Ranges are inclusive at both ends: folio 150 passes a range 100
								// to 150.
								if (folio >= fol.getFolioInicial() && folio <= fol.getFolioFinal()) {
									valid = true;
									break;
								}
							}
							if (!valid)
								throw new RuntimeException(
										"Se encontraron folios asignados pero ninguno coincide con el folio de la factura, los datos son: "
												+ System.getProperty("line.separator") + "RFC="
												+ cfdDto.getEmisor().getRfc() + System.getProperty("line.separator")
												+ "NoAprobacion=" + cfdDto.getNoAprobacion()
												+ System.getProperty("line.separator") + "AñoAprobacion="
												+ cfdDto.getAnoAprobacion() + System.getProperty("line.separator")
												+ "Serie=" + StringUtils.trimToEmpty(cfdDto.getSerie()));
						}
						cfdDto.setStatus("Vigente");
					} else {
						if (cfdi.getComplemento().getTimbre() == null)
							throw new RuntimeException("La factura digital no posee la información del timbrado");
						notifier.onMessage("Comprobando sello del CFDI en el TFD...");
						// The seal recorded inside the stamp must equal the document's own seal.
						if (!cfdi.getComplemento().getTimbre().getSelloCfd()
								.equals(cfdi.getSello())) {
							throw new RuntimeException("No coincide");
						}
						if (check_sat) {
							notifier.onMessage("Validando UUID contra el sitio del SAT...");
							final String status = satService.queryStatus(cfdi).getEstado();
							// A null estado is stored as Invalido and only produces a message, so
							// the file still goes on to import.
							if (status == null) {
								if (DateUtils.gte(cfdDto.getFechaExpedicion(), validationOverride))
									notifier.onMessage(
											"El CFDI es INVÁLIDO, pero fue generado en menos de 3 dias es posible que el SAT no lo haya recibido todavia");
								else
									notifier.onMessage("El CFDI es INVÁLIDO, favor de notificar al SAT");
								cfdDto.setStatus("Invalido");
							} else {
								notifier.onMessage("El CFDI está " + status + ", actualizando el sistema...");
								cfdDto.setStatus(status);
								// Only the exact text Cancelado sets a cancellation date of now;
								// any other status clears it.
								cfdDto.setFechaCancelacion("Cancelado".equals(status) ? new Date() : null);
							}
						}
					}
					if (check_partidas) {
						BigDecimal subtotal = NumericUtils.ZERO;
						// The raw double cast lets the partidas be read as PartidaEgresoDto. For
						// example, items of 100.00 and 50.50 sum to 150.50, which must equal the
						// subtotal or the file fails.
						for (final PartidaEgresoDto partida : (List<PartidaEgresoDto>) (List) cfdDto.getPartidas()) {
							subtotal = NumericUtils.bgAdd(subtotal, partida.getImporte());
						}
						if (!NumericUtils.eq(subtotal, cfdDto.getSubtotal())) {
							throw new RuntimeException("La sumatoria de importes en las partidas no coincide con el subtotal: " +
						FormatUtils.MillionFormatSixDigits.format(subtotal) + " != " + FormatUtils.MillionFormatSixDigits.format(cfdDto.getSubtotal()));
						}
					}
					// New emitters are collected in the report keyed by RFC, so repeated invoices
					// from one emitter add a single entry. This runs before the duplicate check,
					// so it also happens for files that were already imported.
					if (!personasByRfc.containsKey(cfdDto.getEmisor().getRfc()))
						report.getPersonas().put(cfdDto.getEmisor().getRfc(), cfdDto.getEmisor());
					int xmlId = 0;
					EgresoDto dto = null;
					try {
						notifier.onMessage("Creando comprobante de egreso...");
						// Duplicates are found by persona RFC, serie and folio for CFD, and by
						// UUID otherwise. A match throws SatGeneralError, which is rethrown
						// without the XML removal below.
						if ("CFD".equals(cfdDto.getModalidad())) {
							if (personaService.validarPorTresClaves(cfdDto.getPersonaRfc(),
									cfdDto.getSerie(), cfdDto.getFolio()))
								throw new SatGeneralError("El CFD con folio '" + StringUtils.trimToEmpty(cfdDto.getSerie())
										+ cfdDto.getFolio() + "' ya fue importada");
						} else {
							if (personaService.validarPorClave(cfdDto.getUuid()))
								throw new SatGeneralError("El CFDI con '" + cfdDto.getUuid() + "' ya fue importada");
						}
						final String name = ReportCache.xmlFileName(cfdDto.getUuid());
						// xmlId stays 0 until the XML bytes are saved, so the catch calls
						// cancelCotizacionLegacy only when a positive id came back.
						xmlId = egresoService.saveArchivoConfiguracion(name, FileUtils.readFileToByteArray(file));
						cfdDto.setXmlId(xmlId);
						// The expense is added to the report only after timbrarEgreso returns.
						dto = egresoService.timbrarEgreso(cfdDto);
						report.getExpenses().add(dto);
					} catch (final SatGeneralError e1) {
						throw e1;
					} catch (Exception e) {
						e.printStackTrace();
						if (xmlId > 0)
							try {
								egresoService.cancelCotizacionLegacy(xmlId);
							} catch (final Exception e1) {
								e1.printStackTrace();
							}
						// Rethrown so the outer generic catch counts the file as an error.
						throw e;
					}
					importadas++;
					// The success text names the UUID for CFDI and the serie plus folio otherwise.
					if (callback != null)
						if ("CFDI".equals(cfdDto.getModalidad()))
							callback.handle(bundle.getName(), "OK", "", "",
									"El CFDI '" + cfdDto.getUuid() + "' fue importado con éxito");
						else
							callback.handle(bundle.getName(), "OK", "", "",
									"El CFD '" + StringUtils.trimToEmpty(cfdDto.getSerie()) + cfdDto.getFolio()
											+ "' fue importado con éxito");
				} catch (final BelnovioRuntimeException e) {
					// This case counts as neither imported nor error, and no callback is sent.
					notifier.onMessage("PROCESO CANCELADO");
				} catch (final SatGeneralError e) {
					notifier.onMessage("El CFDI ya fue importado");
					// Already-imported files count toward importadas, while the callback receives
					// the Error status.
					importadas++;
					if (callback != null)
						callback.handle(bundle.getName(), "Error", cfdDto.getEmisor().getNombre(),
								cfdDto.getEmisor().getRfc(), "El CFDI ya fue importado");
				} catch (Exception e) {
					e.printStackTrace();
					notifier.onMessage("ERROR. " + CatalogConstants.errorMessage(e));
					error++;
					if (callback != null) {
						if (cfdDto == null)
							callback.handle(bundle.getName(), "Error", "", "", CatalogConstants.errorMessage(e));
						else
							callback.handle(bundle.getName(), "Error", cfdDto.getEmisor().getNombre(),
									cfdDto.getEmisor().getRfc(), CatalogConstants.errorMessage(e));
					}
				} finally {
					// Runs for every file whatever the outcome; with deleteAfter the source file
					// is removed even when its import failed.
					notifier.onMessage("TERMINADO");
					notifier.onMessage(
							"-------------------------------------------------------------------------------------------------------------------");
					if (deleteAfter)
						FileUtils.deleteQuietly(file);
				}
			}
		}
		report.setProcessedCount(importadas);
		report.setErrorCount(error);
		return report;
	}
}
