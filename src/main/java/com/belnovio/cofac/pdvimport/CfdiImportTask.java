/*
 * Scheduled cron4j job that imports CFDI invoices from the tax portal for each active company,
 * covering the last N days. For each company it switches into that company's data context and
 * reads the portal credential, certificate, key and password from the catalogue. It then logs in
 * and fetches issued invoices, received invoices, or both. Invoices whose UUID is not stored yet
 * are downloaded, parsed, saved as XML and registered; invoices already stored only have their
 * status and cancellation date updated. A failure inside one company is written as an Error import
 * record and the loop moves on to the next company.
 */
package com.belnovio.cofac.pdvimport;

import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.support.CfdiStatusDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionEgresoDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionIngresoDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.RegistroImportacionDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.SatInvoiceSupport;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.aux.catalog.ComplementFilter;
import com.belnovio.aux.auX.AuX.records.CfdiPortalClient;
import com.belnovio.aux.auX.AuX.records.ScrapedInvoice;
import com.belnovio.certs.CertificateUtils;
import com.belnovio.certs.CfdiXml;
import com.belnovio.certs.DateRange;
import com.fasterxml.jackson.databind.ObjectMapper;

import it.sauronsoftware.cron4j.Task;
import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CfdiImportTask extends Task {
	
	@Autowired
	private AppContext companyContext;
	@Autowired
	private DataAccess coFacService;
	@Autowired
	private CatalogoDao satService;
	@Autowired
	private RecordService cfdiRepository;
	@Autowired
	private ObjectMapper objectMapper;
	
	/* (non-Javadoc)
	 * @see it.sauronsoftware.cron4j.Task#canBeStopped()
	 */
	@Override
	public boolean canBeStopped() {
		return true;
	}
	
	/* (non-Javadoc)
	 * @see it.sauronsoftware.cron4j.Task#execute(it.sauronsoftware.cron4j.TaskExecutionContext)
	 */
	@Override
	public void execute(final TaskExecutionContext arg0) {
		// This is the number of days to look back. A value of zero aborts the whole run before any
		// company is processed.
		final int days = coFacService.countByName("__1106__");
		if (days == 0) {
			throw new RuntimeException("El número de dias hacia atrás no está definido");
		}
		final String tipoDescargado = StringUtils.trimToNull(coFacService.findNameToken("__1107__"));
		if (tipoDescargado == null) {
			throw new RuntimeException("El tipo de descarga no está definido");
		}
		final Date hasta = new Date();
		final Calendar cal = DateUtils.getCalendar();
		cal.setTime(hasta);
		// desde keeps the current clock time. For example, with days=3 it is the same time of day
		// three calendar days earlier.
		cal.add(Calendar.DAY_OF_YEAR, -days); // Hace N días
		final Date desde = cal.getTime();
		final List<DateRange> intervalos = new ArrayList<>();
		// Truncating to midnight gives the start of the per-day intervals used for received
		// invoices. desde itself stays untruncated.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		final Date inicioIntervalos = cal.getTime();
		// Builds days+1 consecutive day ranges, each running from 00:00:00.000 to 23:59:59.999.
		// For example, days=2 gives three ranges, the last one being today. Adding 1 ms after each
		// end moves cal onto the next midnight.
		for (int i = 0; i <= days; i++) {
			final Date inicio = cal.getTime();
			cal.add(Calendar.DAY_OF_YEAR, 1);
			cal.add(Calendar.MILLISECOND, -1);
			final Date fin = cal.getTime();
			intervalos.add(new DateRange(inicio, fin, true));
			cal.add(Calendar.MILLISECOND, 1);
		}
		final boolean emitidos = "Emitidos".equals(tipoDescargado) || "TODO".equals(tipoDescargado);
		final boolean recibidos = "Recibidos".equals(tipoDescargado) || "TODO".equals(tipoDescargado);
		for (final EmpresaDto d : coFacService.listEmpresasActivas()) {
			CfdiPortalClient x = null;
			try {
				// From here until endIsolatedCall in finally, every catalogue and repository call
				// works on this company's data.
				companyContext.startIsolatedCall(d.getId()); //Cambiar al contexto de la empresa
				// A company is skipped without logging if it has no credential, its login type is
				// not "Con Fiel", it has no certificate, or its certificate fails isValid. The
				// finally block still runs for a skipped company.
				final String credencial = StringUtils.trimToNull(satService.nombrePorClave("__004__"));
				if (credencial == null) {
					continue;
				}
				final String tipoLogin = satService.nombrePorClave("__045__");
				if (!"Con Fiel".equals(tipoLogin)) {
					continue;
				}
				// 1. Leer el certificado
				final String strCertificado = StringUtils.trimToNull(satService.nombrePorClave("__041__"));
				if (strCertificado == null) {
					continue;
				}
				// The certificate is stored Base64-encoded and must be decoded and parsed before
				// its validity can be checked.
				final byte[] certBytes = Base64.getDecoder().decode(strCertificado);
				if (!CertificateUtils.isValid(CertificateUtils.readCertificate(certBytes))) {
					continue;
				}
				final String strKey = StringUtils.trimToNull(satService.nombrePorClave("__043__"));
				// The private key is also stored Base64-encoded. The key and the password go to
				// loginWithFiel together with the certificate.
				final byte[] challenge = Base64.getDecoder().decode(strKey);
				final String strPassword = StringUtils.trimToNull(satService.nombrePorClave("__044__"));
				final byte[] certificado = certBytes;
				final byte[] key = challenge;
				final String passwordFiel = strPassword;
				// cache de estatus existentes
				Map<String, CfdiStatusDto> ingresos = null;
				// This is a UUID-to-status map of issued invoices already stored for desde..hasta.
				// It decides whether each downloaded invoice counts as new or existing.
				if (emitidos) {
					ingresos = new HashMap<>();
					for (final CfdiStatusDto dcto: satService.findEstatusCfdi(desde, hasta)) {
						ingresos.put(dcto.getUuid(), dcto);
					}
				}
				Map<String, CfdiStatusDto> egresos = null;
				Map<String, PersonaDto> proveedores = null;
				if (recibidos) {
					egresos = new HashMap<>();
					proveedores = new HashMap<>();
					// Stored received invoices are looked up from midnight of the first day, which
					// matches the interval range searched on the portal later.
					for (final CfdiStatusDto dcto: satService.findEstatusCfdiEgreso(inicioIntervalos, hasta)) {
						egresos.put(dcto.getUuid(), dcto);
					}
					for (final PersonaDto dto: satService.findPersonas(CollectionUtils.toList(new Filter[] { FilterFactory.eq("e.proveedor", Boolean.TRUE) }), null, -1, -1)) {
						proveedores.put(dto.getRfc(), dto);
					}
				}
				// Iniciar sesión
				x = new CfdiPortalClient(credencial);
				x.loginWithFiel(certificado, key, passwordFiel);
				if (emitidos) {					
					x.loadEmisorPage(); // Solo una vez
					final List<ScrapedInvoice> invoices = x.searchByDateRangeFiltered(desde, hasta, null, ComplementFilter.DEFAULT.getName());
					final List<ScrapedInvoice> nuevos = new ArrayList<>(), existentes = new ArrayList<>();
					// Removing items from the front drains the search result, splitting it into
					// new and existing lists by whether the UUID is already stored.
					while (!invoices.isEmpty()) {
						final ScrapedInvoice cur = invoices.remove(0);
						if (ingresos.containsKey(cur.getUuid())) {
							existentes.add(cur);
						} else {
							nuevos.add(cur);
						}
					}
					// For each new invoice: a null download is skipped, a parse failure skips the
					// invoice, the XML is saved to get an id, and then the invoice is registered.
					// If registration throws, cancelCotizacionLegacy is called with that XML id,
					// and a failure of that call is only printed.
					for (int index = 0; index < nuevos.size(); index++) {
						final ScrapedInvoice current = nuevos.get(index);
						final byte[] xmlBytes = x.downloadXmlBytes(current);
						if (xmlBytes != null) {
							FacturacionIngresoDto dto = null;
							try {
								dto = SatInvoiceSupport.toIncomeDto(CfdiXml.readCfdi(xmlBytes), current, objectMapper);
							} catch (Exception e) {
								// Ignorar
								continue;
							}
							// A non-blank cancellation timestamp is parsed with the SAT timestamp
							// format and becomes the cancellation date.
							if (StringUtils.trimToNull(current.getCancellationTimestamp()) != null) {
								dto.setFechaCancelacion(FormatUtils.parse(FormatUtils.TimestampSatFormat, current.getCancellationTimestamp()));
							}
							final String nombre = current.getUuid() + ".xml";
							// The XML is saved before registration so the DTO already carries its
							// id.
							final int xmlId = cfdiRepository.saveArchivoConfiguracion(nombre, xmlBytes);
							dto.setXmlId(xmlId);
							try {
								cfdiRepository.timbrarIngreso(dto);
							} catch (Exception e) {
								e.printStackTrace();
								try {
									cfdiRepository.cancelCotizacionLegacy(xmlId);
								} catch (Exception e2) {
									e2.printStackTrace();
								}
							}
						}
						
					}
					if (existentes.size() > 0) {
						for (int index = 0; index < existentes.size(); index++) {
							final ScrapedInvoice current = existentes.get(index);							
							final CfdiStatusDto sdb = ingresos.get(current.getUuid());
							// An update happens only when the stored status differs from the
							// portal's. Status and cancellation date are written together, and
							// failures are ignored.
							if (!sdb.getStatus().equals(current.getDisplayStatus())) {
								Date fecha = null;
								if (StringUtils.trimToNull(current.getCancellationTimestamp()) != null) {
									fecha = FormatUtils.parse(FormatUtils.TimestampSatFormat, current.getCancellationTimestamp());
								}
								try {
									cfdiRepository.setIngresoFecha(sdb.getId(), current.getDisplayStatus(), fecha);
								} catch (Exception e) {
									// ignorar
								}
							}
						}
					}
				}
				// Received invoices follow the same flow as issued ones, except that the search
				// runs over the per-day intervals.
				if (recibidos) {
					x.loadReceptorPage();
					final List<ScrapedInvoice> invoices = x.searchReceptorByDateIntervals(intervalos, null, ComplementFilter.DEFAULT.getName());
					final List<ScrapedInvoice> nuevos = new ArrayList<>(), existentes = new ArrayList<>();
					while (!invoices.isEmpty()) {
						final ScrapedInvoice cur = invoices.remove(0);
						if (egresos.containsKey(cur.getUuid())) {
							existentes.add(cur);
						} else {
							nuevos.add(cur);
						}
					}
					for (int index = 0; index < nuevos.size(); index++) {
						final ScrapedInvoice current = nuevos.get(index);
						final byte[] xmlBytes = x.downloadXmlBytes(current);
						if (xmlBytes != null) {
							FacturacionEgresoDto dto = null;
							try {
								dto = SatInvoiceSupport.toExpenseDto(CfdiXml.readCfdi(xmlBytes), current, objectMapper);
							} catch (Exception e) {
								// Ignorar
								continue;
							}
							// Unlike issued invoices, new received invoices take the portal's
							// display status.
							dto.setStatus(current.getDisplayStatus());
							if (StringUtils.trimToNull(current.getCancellationTimestamp()) != null) {
								dto.setFechaCancelacion(FormatUtils.parse(FormatUtils.TimestampSatFormat, current.getCancellationTimestamp()));
							}
							final String nombre = current.getUuid() + ".xml";
							final int xmlId = cfdiRepository.saveArchivoConfiguracion(nombre, xmlBytes);
							dto.setXmlId(xmlId);
							try {
								cfdiRepository.timbrarEgreso(dto);
								// An Info import record naming the supplier is written only after
								// timbrarEgreso succeeds.
								RegistroImportacionDto registro = new RegistroImportacionDto();
								registro.setEmpresaId(d.getId());
								registro.setOrigen("SAT");
								registro.setNivel("Info");
								registro.setFecha(new Date());
								registro.setProveedorNombre(StringUtils.trimToEmpty(dto.getEmisor().getNombre()));
								registro.setProveedorRfc(dto.getEmisor().getRfc());
								registro.setMensaje("El CFDI '" + dto.getUuid() + "' fue importado con éxito");
								saveRegistro(registro);
							} catch (Exception e) {
								e.printStackTrace();
								// Ignorar
								try {
									cfdiRepository.cancelCotizacionLegacy(xmlId);
								} catch (Exception e2) {
									e2.printStackTrace();
								}
							}
						}
					}
					if (existentes.size() > 0) {
						for (int index = 0; index < existentes.size(); index++) {
							final ScrapedInvoice current = existentes.get(index);							
							final CfdiStatusDto sdb = egresos.get(current.getUuid());
							if (!sdb.getStatus().equals(current.getDisplayStatus())) {
								Date fecha = null;
								if (StringUtils.trimToNull(current.getCancellationTimestamp()) != null) {
									fecha = FormatUtils.parse(FormatUtils.TimestampSatFormat, current.getCancellationTimestamp());
								}
								// This update has no local catch. An exception here goes to the
								// outer catch, which writes an Error record and skips the rest of
								// this company.
								cfdiRepository.updateEgresoFecha(sdb.getId(), current.getDisplayStatus(), fecha);
							}
						}
					}
				}				
			} catch (Exception e) {
				// The Error record uses empty supplier name and RFC, and its message is built by
				// CatalogConstants.errorMessage.
				e.printStackTrace();
				RegistroImportacionDto dto = new RegistroImportacionDto();
				dto.setEmpresaId(d.getId());
				dto.setOrigen("SAT");
				dto.setNivel("Error");
				dto.setFecha(new Date());
				dto.setProveedorNombre("");
				dto.setProveedorRfc("");
				dto.setMensaje(CatalogConstants.errorMessage(e));
				saveRegistro(dto);
			} finally {
				// This also runs after a continue, so skipped companies still leave their context
				// before the next company starts.
				companyContext.endIsolatedCall(); // Remover el contexto de la empresa
				if (x != null) {
					x.close();
				}
			}
		}
	}

	/**
	 * Save failures are printed and swallowed, so logging a record cannot abort the import.
	 */
	private void saveRegistro(RegistroImportacionDto registro) {
		try {
			coFacService.saveRegistroImportacion(registro);
		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}

}
