/*
 * Converts between the application's invoice records and the CFDI 4.0 object model, in both
 * directions. buildCfdi reads a loosely typed argument map and builds a Comprobante: header,
 * emisor, receptor, concepts and document taxes, then each complement the arguments ask for. Those
 * complements are implocal, donatarias, nómina 1.2, pagos 2.0, INE, leyendas fiscales, carta porte
 * and addenda. It signs the result last, so the seal covers every node. toIngresoDto and
 * toEgresoDto go the other way and read a stamped Comprobante into ingreso or egreso DTOs.
 * readNominas merges payroll complements, and the build*ImpuestosJson helpers turn each tax node
 * back into the keyed JSON that buildCfdi parses again.
 */
package com.belnovio.cofac.cfdi;

import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.aux.catalog.BankCatalog;
import com.belnovio.aux.catalog.GeographyCatalog;
import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.DispositionTypeCatalog;
import com.belnovio.aux.catalog.PayrollConceptCatalog;
import com.belnovio.catalog.PackagingTypeCatalog;
import com.belnovio.aux.catalog.TaxTypeCatalog;
import com.belnovio.aux.catalog.MesesSat;
import com.belnovio.aux.catalog.PaymentCatalog;
import com.belnovio.aux.catalog.TaxObjectType;
import com.belnovio.aux.catalog.CountryCodes2;
import com.belnovio.catalog.VehicleType;
import com.belnovio.aux.catalog.PeriodicidadSat;
import com.belnovio.aux.catalog.PeriodicityCatalog;
import com.belnovio.aux.catalog.TaxRegimeCatalog;
import com.belnovio.aux.catalog.PerceptionTypeCatalog2;
import com.belnovio.aux.catalog.RiesgoClaseRegistry;
import com.belnovio.aux.catalog.SpeiCatalog;
import com.belnovio.aux.catalog.ContractTypeCatalog;
import com.belnovio.aux.catalog.TaxFactor;
import com.belnovio.catalog.OperatorRole;
import com.belnovio.aux.catalog.OvertimeTypeCatalog;
import com.belnovio.aux.catalog.CatalogoTipoIncapacidad;
import com.belnovio.aux.catalog.WorkdayTypeCatalog;
import com.belnovio.aux.catalog.PayrollTypeCatalog;
import com.belnovio.aux.catalog.OtherPaymentTypeCatalog;
import com.belnovio.aux.catalog.PerceptionTypeCatalog;
import com.belnovio.aux.catalog.RelationTypeCatalog;
import com.belnovio.aux.catalog.MovementTypes;
import com.belnovio.aux.catalog.ExpenseTypeCatalog;
import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.certs.CfdiXml;
import com.belnovio.certs.ConstantsHolder;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.cfdi.SatUtil;
import com.belnovio.aux.auX.AUx.impuestos.ComplementoConceptoCFDI;
import com.belnovio.aux.cartaporte31.Autotransporte;
import com.belnovio.aux.cartaporte31.CantidadTransporta;
import com.belnovio.aux.cartaporte31.CartaPorte;
import com.belnovio.aux.cartaporte31.Domicilio;
import com.belnovio.aux.cartaporte31.FiguraTransporte;
import com.belnovio.aux.cartaporte31.IdentificacionVehicular;
import com.belnovio.aux.cartaporte31.Mercancia;
import com.belnovio.aux.cartaporte31.Mercancias;
import com.belnovio.aux.cartaporte31.PartesTransporte;
import com.belnovio.aux.cartaporte31.DocumentacionAduanera;
import com.belnovio.catalog.CustomsDocumentTypes;
import com.belnovio.aux.cartaporte31.Remolque;
import com.belnovio.aux.cartaporte31.Remolques;
import com.belnovio.aux.cartaporte31.Seguros;
import com.belnovio.aux.cartaporte31.TipoFigura;
import com.belnovio.aux.cartaporte31.Ubicacion;
import com.belnovio.aux.cartaporte31.Ubicaciones;
import com.belnovio.aux.auX.AUx.Aux.donatarias.Donatarias;
import com.belnovio.cfdi.model.complement.xml.implocal.ImpuestosLocales;
import com.belnovio.cfdi.model.complement.xml.implocal.RetencionLocal;
import com.belnovio.cfdi.model.complement.xml.implocal.TrasladoLocal;
import com.belnovio.aux.auX.AUx.Aux.ine11.Ine11;
import com.belnovio.aux.auX.AUx.Aux.ine11.EntidadIne11;
import com.belnovio.cfdi.xml.ext.complemento.leyendas.Leyenda;
import com.belnovio.cfdi.xml.ext.complemento.leyendas.LeyendasFiscales;
import com.belnovio.aux.cfdi.nomina12.complementos.CompensacionSaldosAFavor;
import com.belnovio.aux.cfdi.nomina12.complementos.Deduccion;
import com.belnovio.aux.cfdi.nomina12.complementos.Deducciones;
import com.belnovio.aux.cfdi.nomina12.complementos.HorasExtra;
import com.belnovio.aux.cfdi.nomina12.complementos.Incapacidad;
import com.belnovio.aux.cfdi.nomina12.complementos.Nomina12;
import com.belnovio.aux.cfdi.nomina12.complementos.ReceptorNomina12;
import com.belnovio.aux.cfdi.nomina12.complementos.OtroPago;
import com.belnovio.aux.cfdi.nomina12.complementos.Percepcion;
import com.belnovio.aux.cfdi.nomina12.complementos.Percepciones;
import com.belnovio.aux.cfdi.nomina12.complementos.Separacion;
import com.belnovio.aux.cfdi.nomina12.complementos.SubsidioAlEmpleo;
import com.belnovio.cfdi.pagos20.DoctoRelacionado;
import com.belnovio.cfdi.pagos20.DoctoRelacionadoImpuestos20;
import com.belnovio.cfdi.pagos20.ImpuestosPagos20;
import com.belnovio.cfdi.pagos20.Pago20;
import com.belnovio.cfdi.pagos20.Pagos20;
import com.belnovio.cfdi.pagos20.DoctoRelacionadoRetencion20;
import com.belnovio.cfdi.pagos20.PagoRetencion20;
import com.belnovio.cfdi.pagos20.TotalesPagos20;
import com.belnovio.cfdi.pagos20.DoctoRelacionadoImpuestoTrasladoDR;
import com.belnovio.cfdi.pagos20.PagoImpuestoTrasladoP;
import com.belnovio.aux.auX.AUx.impuestos.Addenda;
import com.belnovio.aux.auX.AUx.impuestos.CfdiRelacionadosCFDI;
import com.belnovio.aux.auX.AUx.impuestos.Complemento;
import com.belnovio.aux.auX.AUx.impuestos.Comprobante;
import com.belnovio.aux.auX.AUx.impuestos.ConceptoCFDI40;
import com.belnovio.aux.auX.AUx.impuestos.ConceptoImpuestosCfdi40;
import com.belnovio.aux.auX.AUx.impuestos.ConceptoImpuestoRetencion;
import com.belnovio.aux.auX.AUx.impuestos.ConceptoImpuestoTrasladoCFDI40;
import com.belnovio.aux.auX.AUx.impuestos.Emisor;
import com.belnovio.aux.auX.AUx.impuestos.ImpuestosCFDI40;
import com.belnovio.aux.auX.AUx.impuestos.InformacionGlobal;
import com.belnovio.aux.auX.AUx.impuestos.ReceptorCFDI40;
import com.belnovio.aux.auX.AUx.impuestos.Retencion;
import com.belnovio.aux.auX.AUx.impuestos.TrasladoCFDI40;
import com.belnovio.aux.cfdi.school.SchoolComplement;
import com.belnovio.aux.auX.AUx.Aux.cartaporte30.CartaPorte30;
import com.belnovio.aux.base.GenericNode;
import com.belnovio.cofac.cartaporte.CartaPorteBuilder;
import com.belnovio.cofac.cartaporte.CartaPorteBuilder2;
import com.belnovio.cofac.config.PropertyStore;
import com.belnovio.cofac.payroll.PayrollEmployeeService;
import com.belnovio.cofac.payroll.PayrollEntryService;
import com.belnovio.cofac.cfdi.repository.CodigoPostalSatRepository;
import com.belnovio.cofac.cfdi.repository.ColoniaSatRepository;
import com.belnovio.cofac.util2.CurpGenerator;
import com.belnovio.cofac.util2.VentaJsonUtils;
import java.time.LocalDate;
import java.time.Month;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.certs.CertificateUtils;
import com.belnovio.cofac.dto.common.DomicilioBaseDto;
import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaEgresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.empresa.cfdi.donataria.DonatariaDto;
import com.belnovio.cofac.dto.empresa.cfdi.iedu.IeduDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.MovimientoPagoEgresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.MovimientoPagoIngresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoEgresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoIngresoDto;
import com.belnovio.cofac.dto.empresa.nominas.CompensacionNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.DeduccionDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EventoSalarioDto;
import com.belnovio.cofac.dto.empresa.nominas.HoraExtraDto;
import com.belnovio.cofac.dto.empresa.nominas.IncapacidadDto;
import com.belnovio.cofac.dto.empresa.nominas.NominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PercepcionDto;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionEgresoDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionIngresoDto;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20Extra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20FiguraExtra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20MercanciaCantidadExtra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20MercanciaExtra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20TransporteExtra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20UbicacionExtra;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.dto.global.cfdi.CodigoPostalSatDto;
import com.belnovio.cofac.dto.global.cfdi.ColoniaSatDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NumericUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.util.Assert;

public class CfdiMapper {

	/**
	 * Everything is read from args. "dto", "monMap" and "extra" are used without null checks, and
	 * "extra" must hold "rf" and "rf_rec" or org.json throws. The map is also written to: building
	 * a carta porte stores "_return_cartaporte_", "_return_cartaporte_props_" and
	 * "_return_cartaporte_arres_", so callers must pass a mutable map. Each complement is attached
	 * only when its args key ("donat", "nomina", "pagos") or its extra key ("global", "ine",
	 * "leyendasFiscales", "cartaPorte", "addenda") is present.
	 */
	public static Comprobante buildCfdi(Map<String, Object> args) {
		// NoCertificado and Certificado are copied exactly as given. The Sello computed at the
		// very end with pkey only verifies when these describe the certificate that belongs to
		// pkey, because readers of the XML check the seal against Certificado.
		String certSerie = (String) args.get("certSerie");
		String certBase64 = (String) args.get("certBase64");
		// A null pkey is accepted. Every node is still built, but the signing step at the end is
		// skipped and Sello stays unset on the returned Comprobante.
		PrivateKey pkey = (PrivateKey) args.get("pkey");
		// eCxt supplies the IEDU and payroll DAOs. gCxt supplies the Jackson mapper and the postal
		// and colonia repositories used by carta porte. Each is dereferenced only inside the
		// branch that needs it, so either may be absent when that branch is not taken.
		EmpresaDataContext eCxt = (EmpresaDataContext) args.get("eCxt");
		GlobalDataContext gCxt = (GlobalDataContext) args.get("gCxt");
		IngresoDto dto = (IngresoDto) args.get("dto");
		PersonaDto persona = (PersonaDto) args.get("persona");
		// partidas is iterated without a null check, so it must be non-null. An empty list
		// produces a Comprobante with an empty Conceptos list. impuestos is read only for the
		// ingreso and egreso types, where it must also be non-null.
		List<PartidaIngresoDto> partidas = ((List<PartidaIngresoDto>) args.get("partidas"));
		List<CfdiImpuestoDto> impuestos = ((List<CfdiImpuestoDto>) args.get("impuestos"));
		List<CfdiRelacionadoDto> relaciones = ((List<CfdiRelacionadoDto>) args.get("relaciones"));
		// sucursal is read only by the nómina branch, to choose the federal entity.
		// domicilioReceptor is needed for every comprobante, because its postal code becomes
		// Receptor.DomicilioFiscal.
		SucursalDto sucursal = (SucursalDto) args.get("sucursal");
		DomicilioFiscalDto domicilioReceptor = (DomicilioFiscalDto) args.get("domicilioReceptor");
		Map<String, MonedaDto> monMap = (Map<String, MonedaDto>) args.get("monMap");
		// The invoice currency must exist in monMap, because its decimal count formats every
		// amount below.
		MonedaDto moneda = monMap.get(dto.getMoneda());
		JSONObject xDatos = (JSONObject) args.get("extra");
		// The root declares only the xsi and cfdi namespaces. Each complement registers its own
		// prefix, URI and schema location in the branch that attaches it, so a namespace is added
		// only when its complement is built.
		Comprobante c = new Comprobante();
		c.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance", null);
		c.addNamespace("cfdi", "http://www.sat.gob.mx/cfd/4", "http://www.sat.gob.mx/sitio_internet/cfd/4/cfdv40.xsd");
		// Blank serie and folio become null through trimToNull, so no empty attribute is set.
		// toIngresoDto reads them back with trimToEmpty, and that empty string turns into null
		// again on the next build.
		c.setSerie(StringUtils.trimToNull(dto.getSerie()));
		c.setFolio(StringUtils.trimToNull(dto.getFolio()));
		c.setFecha(SatUtil.formatTimestampSat(dto.getFechaExpedicion(), "Fecha de Expedición"));
		c.setNoCertificado(certSerie);
		c.setCertificado(certBase64);
		// The DTO keeps the catalog description of the type, such as "ingreso", and the XML gets
		// the catalog name. Later checks use both forms. The concept loop compares
		// c.getTipoDeComprobante() with MovementTypes.pago.getName(), while the document-tax block
		// compares dto.getTipoComprobante() with the literal descriptions "ingreso" and "egreso".
		c.setTipoDeComprobante(SatUtil.toCatalogName(MovementTypes.catalog, dto.getTipoComprobante(), "Tipo de Comprobante"));
		c.setExportacion(SatUtil.toCatalogName(DispositionTypeCatalog.catalog, dto.getExportacion(), "Exportación"));
		// A null label is passed wherever the value may be absent, as for FormaPago, MetodoPago
		// and the optional amounts below. Every field that must be present is passed with a label
		// naming it.
		c.setFormaPago(SatUtil.toCatalogName(PaymentFormCatalog.catalog, dto.getFormaPago(), null));
		c.setMetodoPago(SatUtil.toCatalogName(PaymentCatalog.REGISTRY, dto.getMetodoPago(), null));
		c.setCondicionesDePago(SatUtil.optionalText(dto.getCondicionesPago()));
		c.setLugarExpedicion(SatUtil.requiredText(dto.getLugarExpedicion(), "Lugar de Expedición"));
		// Moneda is written trimmed, but monMap above is keyed with the untrimmed dto.getMoneda(),
		// so the stored currency code must match a monMap key exactly.
		c.setMoneda(StringUtils.trimToNull(dto.getMoneda()));
		// formatPositiveAmount can yield null, which is why the pago section falls back to "1"
		// after calling it. Here no fallback is applied, so a null result leaves TipoCambio unset.
		c.setTipoCambio(SatUtil.formatPositiveAmount(dto.getTipoCambio()));
		// SubTotal, Descuento, Total and every concept and document tax amount below are formatted
		// to moneda.getNoDecimales(), the decimal count of the invoice currency. Related payment
		// documents and mercancía values use the decimal count of their own currencies instead.
		c.setSubTotal(SatUtil.formatDecimals(moneda.getNoDecimales(), dto.getSubtotal(), "SubTotal"));
		c.setDescuento(SatUtil.formatDecimals(moneda.getNoDecimales(), SatUtil.optionalAmount(dto.getDescuento()), null));
		c.setTotal(SatUtil.formatDecimals(moneda.getNoDecimales(), dto.getTotal(), "Total"));
		c.setConfirmacion(SatUtil.optionalText(dto.getConfirmacion()));
		if (relaciones != null && relaciones.size() > 0) {
			c.setCfdiRelacionados(new ArrayList<>());
			// Relations are grouped by their grupo number, and the groups are emitted in ascending
			// order. Within a group, UUIDs are ordered by the expedition date of the related CFDI.
			// Only the first entry's TipoRelacion is used for the whole group.
			List<Integer> grupos = relaciones.stream().map(m -> m.getGrupo()).distinct().sorted().collect(Collectors.toList());
			for (Integer g : grupos) {
				// Sorting calls compareTo on getDestinoFechaExpedicion, so every relation must
				// carry that date, or the sort throws a NullPointerException before any group is
				// written.
				List<CfdiRelacionadoDto> arrRelacion = relaciones.stream().filter(m -> g.intValue() == m.getGrupo()).sorted((a, b) -> a.getDestinoFechaExpedicion().compareTo(b.getDestinoFechaExpedicion())).collect(Collectors.toList());
				CfdiRelacionadosCFDI r = new CfdiRelacionadosCFDI();
				// arrRelacion always has at least one element, because every group number was
				// collected from the same list. get(0) therefore cannot fail, and its TipoRelacion
				// stands for the whole group.
				r.setTipoRelacion(SatUtil.toCatalogName(RelationTypeCatalog.catalog, arrRelacion.get(0).getTipoRelacion(), "Comprobante.CfdiRelacionados.TipoRelacion"));
				// UUIDs are copied as stored. Both readers uppercase them when reading a CFDI
				// back, so relations imported from XML hold uppercase UUIDs.
				r.setUuids(arrRelacion.stream().map(m -> m.getDestinoUuid()).collect(Collectors.toList()));
				c.getCfdiRelacionados().add(r);
			}
		}
		c.setEmisor(new Emisor());
		// The emisor's RFC and name come from args, not from the DTO. Both names, emisor and
		// receptor, are uppercased before they are written, and requiredText checks that they are
		// present.
		c.getEmisor().setRfc(SatUtil.requiredText((String) args.get("rfc"), "Emisor.Rfc"));
		c.getEmisor().setNombre(StringUtils.upperCase(SatUtil.requiredText((String) args.get("nombre"), "Emisor.Nombre")));
		c.getEmisor().setRegimenFiscal(SatUtil.toCatalogName(TaxRegimeCatalog.catalog, xDatos.getString("rf"), "Emisor.Régimen Fiscal"));
		c.getEmisor().setFacAtrAdquirente(null);
		c.setReceptor(new ReceptorCFDI40());
		c.getReceptor().setRfc(SatUtil.requiredText(dto.getPersonaRfc(), "Receptor.RFC"));
		c.getReceptor().setNombre(StringUtils.upperCase(SatUtil.requiredText(dto.getPersonaNombre(), "Receptor.Nombre")));
		// Only the postal code of domicilioReceptor is used. CFDI 4.0 carries the receptor's
		// postal code, not a full address, in DomicilioFiscal.
		c.getReceptor().setDomicilioFiscal(SatUtil.requiredText(domicilioReceptor.getCodigoPostal(), "Receptor.Código Postal"));
		c.getReceptor().setRegimenFiscal(SatUtil.toCatalogName(TaxRegimeCatalog.catalog, xDatos.getString("rf_rec"), "Receptor.Régimen Fiscal"));
		// UsoCfdi is the DTO's uso mapped to its catalog name. toIngresoDto and toEgresoDto
		// reverse this with DescriptionCatalog.findKey on ExpenseTypeCatalog.
		c.getReceptor().setUsoCfdi(SatUtil.toCatalogName(ExpenseTypeCatalog.catalog, dto.getUso(), "Receptor.Uso"));
		// The generic foreign RFC. Only in this case are residence and foreign tax id read from
		// persona, so persona is used nowhere else.
		if ("XEXX010101000".equals(dto.getPersonaRfc())) {
			c.getReceptor().setResidenciaFiscal(SatUtil.toCatalogName(CountryCodes2.allCountries, persona.getPaisResidencia(), "Receptor.PaisResidencia"));
			// NumRegIdTrib is optional even for a foreign receptor, while ResidenciaFiscal is
			// required and must match the catalog of all countries.
			c.getReceptor().setNumRegIdTrib(SatUtil.optionalText(persona.getIdentificacionFiscal()));
		}
		// Informacion global
		if (xDatos.has("global")) {
			// The global object needs "periodicidad", "meses" and "anio", and getString or getInt
			// throws when one is missing. anio is read as a JSON int and written back with
			// Integer.toString. toIngresoDto stores the same three keys.
			JSONObject i = xDatos.getJSONObject("global");
			c.setInformacionGlobal(new InformacionGlobal());
			c.getInformacionGlobal().setPeriodicidad(SatUtil.toCatalogName(PeriodicidadSat.catalog, i.getString("periodicidad"), "Comprobante.InformacionGlobal.Periodicidad"));
			c.getInformacionGlobal().setMeses(SatUtil.toCatalogName(MesesSat.catalog, i.getString("meses"), "Comprobante.InformacionGlobal.Meses"));
			c.getInformacionGlobal().setAnio(Integer.toString(i.getInt("anio")));
		}
		// Conceptos
		c.setConceptos(new ArrayList<>());
		// Each PartidaIngresoDto becomes one ConceptoCFDI40, in list order. As the labels show,
		// setBase receives ClaveProdServ and setRate receives ClaveUnidad. setAmount carries the
		// concept's Descuento and setFactor the inmueblePredial value. The readers map these back
		// through getBase, getRate, getAmount and getFactor.
		for (PartidaIngresoDto a : partidas) {
			ConceptoCFDI40 concepto = new ConceptoCFDI40();
			concepto.setBase(SatUtil.requiredText(a.getCodigoSat(), "Concepto.ClaveProdServ"));
			concepto.setRate(SatUtil.requiredText(a.getUnidadSat(), "Concepto.ClaveUnidad"));
			// Cantidad uses the shared DECIMAL_FORMAT, not the currency's decimal count, because a
			// quantity is not a money amount.
			concepto.setCantidad(SatUtil.DECIMAL_FORMAT.format(a.getCantidad()));
			concepto.setUnidad(SatUtil.optionalText(a.getUnidad()));
			concepto.setNoIdentificacion(SatUtil.optionalText(a.getCodigo()));
			// Descripcion is required, while Unidad and NoIdentificacion are optional and are left
			// out when blank.
			concepto.setDescripcion(SatUtil.requiredText(a.getDescripcion(), "Concepto.Descripción"));
			// Para este tipo de comprobante el valor unitario va sin decimales
			if (!c.getTipoDeComprobante().equals(MovementTypes.pago.getName())) {
				// Types other than pago go through requiredAmount, not through the currency-based
				// formatter that Importe uses below.
				concepto.setValorUnitario(SatUtil.requiredAmount(a.getCostoUnitario(), "Concepto.ValorUnitario"));
			} else {
				concepto.setValorUnitario(SatUtil.formatDecimals(0, a.getCostoUnitario(), "Concepto.ValorUnitario"));
			}
			// Importe and the concept's Descuento follow the invoice currency's decimals. A
			// missing discount passes through optionalAmount and is formatted with a null label.
			concepto.setImporte(SatUtil.formatDecimals(moneda.getNoDecimales(), a.getImporte(), "Concepto.Importe"));
			concepto.setAmount(SatUtil.formatDecimals(moneda.getNoDecimales(), SatUtil.optionalAmount(a.getDescuento()), null));
			// ObjetoImp is required on every concept, and the DTO value must be found in
			// TaxObjectType.catalog.
			concepto.setObjetoImp(SatUtil.toCatalogName(TaxObjectType.catalog, a.getObjetoImpuesto(), "Concepto.ObjetoImpuesto"));
			concepto.setFactor(SatUtil.optionalText(a.getInmueblePredial()));
			// ComplementoConcepto starts null and is created only for an IEDU concept further
			// down. Impuestos starts as an empty node so the loop can add to it without checks.
			concepto.setComplementoConcepto(null);
			concepto.setImpuestos(new ConceptoImpuestosCfdi40());
			// Local taxes are left out of the concept, because they go to the implocal complement,
			// and so are entries whose base is not greater than zero. Retenciones are always
			// written as Tasa. The stored percentage is divided by 100 for TasaOCuota; 16 becomes
			// 0.16.
			for (CfdiImpuestoDto b : TaxUtils.parseTaxListJson(a.getImpuestos()).stream().filter(m -> !m.isLocal() && NumericUtils.gtZero(m.getBase())).collect(Collectors.toList())) {
				// isRetencionType is tested first. Every other tipo therefore falls into the
				// traslado branch, whether it is a Tasa traslado or an exento.
				if (CfdiReportUtils.isRetencionType(b.getTipo())) {
					if (concepto.getImpuestos().getRetenciones() == null) {
						concepto.getImpuestos().setRetenciones(new ArrayList<>());
					}
					ConceptoImpuestoRetencion r = new ConceptoImpuestoRetencion();
					r.setBase(SatUtil.formatDecimals(moneda.getNoDecimales(), b.getBase(), "Concepto.Impuestos.Base"));
					r.setImpuesto(SatUtil.toCatalogName(TaxTypeCatalog.catalog, b.getSiglas(), "Concepto.Impuestos.Impuesto"));
					r.setTipoFactor(TaxFactor.RATE.getName());
					// Importe is the stored valor, not recomputed from base and rate. For example,
					// a retención of 10.6667 percent on a base of 1000 gets TasaOCuota formatted
					// from 0.106667, and its Importe is whatever valor the DTO holds.
					r.setTasaOCuota(SatUtil.formatTasa(NumericUtils.bgDivide(b.getPorcentaje(), NumericUtils.ONE_HUNDRED), "Concepto.Impuestos.TasaCuota"));
					r.setImporte(SatUtil.formatDecimals(moneda.getNoDecimales(), b.getValor(), "Concepto.Impuestos.Importe"));
					concepto.getImpuestos().getRetenciones().add(r);
				} else {
					if (concepto.getImpuestos().getTraslados() == null) {
						concepto.getImpuestos().setTraslados(new ArrayList<>());
					}
					ConceptoImpuestoTrasladoCFDI40 r = new ConceptoImpuestoTrasladoCFDI40();
					r.setBase(SatUtil.formatDecimals(moneda.getNoDecimales(), b.getBase(), "Concepto.Impuestos.Base"));
					r.setImpuesto(SatUtil.toCatalogName(TaxTypeCatalog.catalog, b.getSiglas(), "Concepto.Impuestos.Impuesto"));
					// Within traslados, isTrasladoOrRetension selects Tasa, which gets TasaOCuota
					// and Importe. Anything else becomes Exento, which carries only Base and
					// Impuesto.
					if (CfdiReportUtils.isTrasladoOrRetension(b.getTipo())) {
						r.setTipoFactor(TaxFactor.RATE.getName());
						r.setTasaOCuota(SatUtil.formatTasa(NumericUtils.bgDivide(b.getPorcentaje(), NumericUtils.ONE_HUNDRED), "Impuestos.Traslados.TasaOCuota"));
						r.setImporte(SatUtil.formatDecimals(moneda.getNoDecimales(), b.getValor(), "Impuestos.Traslados.Importe"));
					} else {
						r.setTipoFactor(TaxFactor.EXEMPT.getName());
					}
					concepto.getImpuestos().getTraslados().add(r);
				}
			}
			// When no tax survives the filter, the Impuestos node is removed, so the concept
			// carries no empty element.
			if (concepto.getImpuestos().getTraslados() == null && concepto.getImpuestos().getRetenciones() == null) {
				concepto.setImpuestos(null);
			}
			// IEDU
			if (a.getIeduId() > 0) {
				IeduDto iedu = eCxt.ieduDao().findById(a.getIeduId());
				c.addNamespace("iedu", "http://www.sat.gob.mx/iedu", "http://www.sat.gob.mx/sitio_internet/cfd/iedu/iedu.xsd");
				SchoolComplement i = new SchoolComplement();
				i.setStudentName(iedu.getAlumno());
				i.setCurp(iedu.getCurp());
				i.setEducationLevel(iedu.getNivelEducativo());
				i.setRvoeAuthorization(iedu.getRvoe());
				// Only RfcPago is trimmed to null and so may be left out. Alumno, CURP, nivel
				// educativo and RVOE are copied exactly as stored.
				i.setPayerRfc(StringUtils.trimToNull(iedu.getRfcPago()));
				concepto.setComplementoConcepto(new ComplementoConceptoCFDI());
				concepto.getComplementoConcepto().setInstEducativas(i);
			}
			c.getConceptos().add(concepto);
		}
		// Complemento is created whether or not a complement applies, so the branches below can
		// attach to it without checks. It stays empty when none of them runs.
		c.setComplemento(new Complemento());
		// Document-level taxes are built only for ingreso and egreso. The totals start as null and
		// are summed only when an entry contributes. An exento traslado is listed but adds nothing
		// to TotalImpuestosTrasladados.
		if ("ingreso".equals(dto.getTipoComprobante()) || "egreso".equals(dto.getTipoComprobante())) {
			c.setImpuestos(new ImpuestosCFDI40());
			BigDecimal totalRetenido = null;
			BigDecimal totalTrasladado = null;
			// Unlike the concept loop, document taxes are filtered only by the local flag, not by
			// a positive base. For example, IVA 16 with valor 160 and IVA 8 with valor 80 give
			// TotalImpuestosTrasladados 240, while TotalImpuestosRetenidos stays null because no
			// retención contributed.
			for (CfdiImpuestoDto b : impuestos.stream().filter(m -> !m.isLocal()).collect(Collectors.toList())) {
				if (CfdiReportUtils.isRetencionType(b.getTipo())) {
					if (c.getImpuestos().getRetenciones() == null) {
						c.getImpuestos().setRetenciones(new ArrayList<>());
					}
					Retencion r = new Retencion();
					r.setImpuesto(SatUtil.toCatalogName(TaxTypeCatalog.catalog, b.getSiglas(), "Impuestos.Retensiones.Impuesto"));
					r.setImporte(SatUtil.formatDecimals(moneda.getNoDecimales(), b.getValor(), "Impuestos.Retensiones.Importe"));
					c.getImpuestos().getRetenciones().add(r);
					totalRetenido = NumericUtils.bgAdd(NumericUtils.safeBg(totalRetenido), b.getValor());
				} else {
					if (c.getImpuestos().getTraslados() == null) {
						c.getImpuestos().setTraslados(new ArrayList<>());
					}
					TrasladoCFDI40 r = new TrasladoCFDI40();
					// At document level, traslados carry a Base, while the retenciones above carry
					// only Impuesto and Importe.
					r.setBase(SatUtil.formatDecimals(moneda.getNoDecimales(), b.getBase(), "Impuestos.Traslados.Base"));
					r.setImpuesto(SatUtil.toCatalogName(TaxTypeCatalog.catalog, b.getSiglas(), "Impuestos.Traslados.Impuesto"));
					if (CfdiReportUtils.isTrasladoOrRetension(b.getTipo())) {
						r.setTipoFactor(TaxFactor.RATE.getName());
						r.setTasaOCuota(SatUtil.formatTasa(NumericUtils.bgDivide(b.getPorcentaje(), NumericUtils.ONE_HUNDRED), "Impuestos.Traslados.TasaOCuota"));
						r.setImporte(SatUtil.formatDecimals(moneda.getNoDecimales(), b.getValor(), "Impuestos.Traslados.Importe"));
						totalTrasladado = NumericUtils.bgAdd(NumericUtils.safeBg(totalTrasladado), b.getValor());
					} else {
						r.setTipoFactor(TaxFactor.EXEMPT.getName());
					}
					c.getImpuestos().getTraslados().add(r);
				}
			}
			// When neither list was created, the whole Impuestos node is dropped.
			if ((c.getImpuestos().getTraslados() != null) || (c.getImpuestos().getRetenciones() != null)) {
				// A side without contributions hands a null total to formatDecimals with a null
				// label, the same pattern used for optional amounts, so only a side that received
				// amounts gets a value.
				c.getImpuestos().setTotalImpuestosRetenidos(SatUtil.formatDecimals(moneda.getNoDecimales(), totalRetenido, null));
				c.getImpuestos().setTotalImpuestosTrasladados(SatUtil.formatDecimals(moneda.getNoDecimales(), totalTrasladado, null));
			} else {
				c.setImpuestos(null);
			}
			// Local taxes go to the implocal complement. Their rate is written as a percentage,
			// without dividing by 100, in plain decimal format. Both totals start at zero, so
			// TotalDeRetenciones and TotalDeTraslados are always written, even when one side has
			// no entries.
			if (impuestos.stream().filter(m -> m.isLocal()).count() > 0) {
				c.addNamespace("implocal", "http://www.sat.gob.mx/implocal", "http://www.sat.gob.mx/sitio_internet/cfd/implocal/implocal.xsd");
				// The implocal node is attached before its lists are filled. The loop then creates
				// Retenciones and Traslados lazily, so a side with no entries keeps a null list
				// but still gets its zero total.
				ImpuestosLocales impLocal = new ImpuestosLocales();
				c.getComplemento().setImpuestosLocales(impLocal);
				BigDecimal impLocalRetenido = NumericUtils.ZERO;
				BigDecimal impLocalTrasladado = NumericUtils.ZERO;
				for (CfdiImpuestoDto b : impuestos.stream().filter(m -> m.isLocal()).collect(Collectors.toList())) {
					if (b.isLocal()) {
						if (CfdiReportUtils.isRetencionType(b.getTipo())) {
							if (impLocal.getRetenciones() == null) {
								impLocal.setRetenciones(new ArrayList<>());
							}
							RetencionLocal j = new RetencionLocal();
							// Local taxes keep their siglas as free text and are not mapped
							// through TaxTypeCatalog. Tasa and Importe use the shared
							// DECIMAL_FORMAT rather than the currency's decimals. For example, a
							// local retención of 2 percent with valor 20 gets Tasa formatted from
							// 2 and Importe from 20.
							j.setImpuesto(b.getSiglas());
							j.setTasa(SatUtil.DECIMAL_FORMAT.format(b.getPorcentaje()));
							j.setImporte(SatUtil.DECIMAL_FORMAT.format(b.getValor()));
							impLocal.getRetenciones().add(j);
							impLocalRetenido = NumericUtils.bgAdd(NumericUtils.safeBg(impLocalRetenido), b.getValor());
						} else {
							if (impLocal.getTraslados() == null) {
								impLocal.setTraslados(new ArrayList<>());
							}
							TrasladoLocal j = new TrasladoLocal();
							j.setImpuesto(b.getSiglas());
							j.setTasa(SatUtil.DECIMAL_FORMAT.format(b.getPorcentaje()));
							j.setImporte(SatUtil.DECIMAL_FORMAT.format(b.getValor()));
							impLocal.getTraslados().add(j);
							impLocalTrasladado = NumericUtils.bgAdd(NumericUtils.safeBg(impLocalTrasladado), b.getValor());
						}
					}
				}
				// For example, one local traslado of 30 and no local retenciones write
				// TotalDeTraslados from 30 and TotalDeRetenciones from zero.
				impLocal.setTotalRetenciones(SatUtil.DECIMAL_FORMAT.format(impLocalRetenido));
				impLocal.setTotalTraslados(SatUtil.DECIMAL_FORMAT.format(impLocalTrasladado));
			}
		}
		// Donatarias
		if (args.get("donat") != null) {
			// Only the authorization number, its date and the leyenda are copied. The date uses
			// FormatUtils.SimpleDateFormatGuion, while nómina dates below use
			// LocalDateUtils.SimpleDateFormatGuion.
			DonatariaDto donat = (DonatariaDto) args.get("donat");
			c.addNamespace("donat", "http://www.sat.gob.mx/donat", "http://www.sat.gob.mx/sitio_internet/cfd/donat/donat11.xsd");
			Donatarias i = new Donatarias();
			c.getComplemento().setDonatarias(i);
			i.setNoAutorizacion(donat.getNoAutorizacion());
			i.setFechaAutorizacion(FormatUtils.SimpleDateFormatGuion.format(donat.getFechaAutorizacion()));
			i.setLeyenda(donat.getLeyenda());
		}
		// Nomina
		if (args.get("nomina") != null) {
			PropertyStore configuracionDao = eCxt.configuracionDao();
			PayrollEmployeeService empleadoNominaDao = eCxt.empleadoNominaDao();
			PayrollEntryService nominaDao = eCxt.nominaDao();
			NominaDto nominaDto = (NominaDto) args.get("nomina");
			// The invoice's persona is the employee. The payroll employee is looked up by
			// dto.getPersonaId(), and findOne's result is used without a null check, so that
			// employee record must exist.
			EmpleadoNominaDto empleadoDto = empleadoNominaDao.findOne(FilterFactory.toList(FilterFactory.eq("e.persona_id", dto.getPersonaId())));
			// The labor relation starts at the newest "Alta" event dated on or before the payment
			// date. Events are sorted newest first and only the first is used. With no such event,
			// the employee's fecha de ingreso is used.
			List<EventoSalarioDto> tmpEvento = empleadoNominaDao.searchSalaryEvents(FilterFactory.toList(FilterFactory.eq("e.empleado_id", Integer.valueOf(empleadoDto.getId())), FilterFactory.lte("e.fecha", nominaDto.getFechaPago()), FilterFactory.eq("e.tipoevento", "Alta")), Order.toList(Order.desc("e.fecha")), 1, -1);
			LocalDate fechaInicioRelacionLaboral = tmpEvento.size() > 0 ? tmpEvento.get(0).getFecha() : empleadoDto.getFechaIngreso();
			String tipoRiesgoPuesto = null;
			// A risk class is needed only when the employee has a registro patronal. The
			// configuration must then hold an entry for that registro with a non-blank
			// clase_riesgo; otherwise Assert throws IllegalArgumentException with a message meant
			// for the user.
			if (StringUtils.trimToNull(empleadoDto.getRegistroPatronal()) != null) {
				// The configuration JSON read here is keyed by registro patronal. Only the
				// clase_riesgo of the employee's own registro is read from it.
				JSONObject rp = configuracionDao.getJsonObject("__070__");
				Assert.isTrue(rp.has(empleadoDto.getRegistroPatronal()), "No se ha establecido el registro patronal del empleado");
				rp = rp.getJSONObject(empleadoDto.getRegistroPatronal());
				Assert.isTrue(rp.has("clase_riesgo"), "No se ha establecido la configuración de la clase del seguro de riesgo");
				tipoRiesgoPuesto = StringUtils.trimToNull(rp.getString("clase_riesgo"));
				Assert.hasText(tipoRiesgoPuesto, "No se ha establecido la clase del seguro de riesgo");
			}
			// Percepciones, deducciones, incapacidades and horas extra are loaded by the
			// NominaDto's id. The metadata and the compensation below are loaded by the invoice's
			// getNominaId(), so the two ids come from different objects.
			List<PercepcionDto> percepciones = nominaDao.findPerceptions(nominaDto.getId());
			List<DeduccionDto> deducciones = nominaDao.findDeductions(nominaDto.getId());
			List<IncapacidadDto> incapacidades = nominaDao.findDisabilities(nominaDto.getId());
			List<HoraExtraDto> horasExtras = nominaDao.findOvertime(nominaDto.getId());
			// otros starts empty and is filled while percepciones are classified. It feeds the
			// OtrosPagos section, which is built after deducciones.
			List<PercepcionDto> otros = new ArrayList<PercepcionDto>();
			Map<String, String> nominaMetadatos = nominaDao.getPayrollExtras(dto.getNominaId());
			CompensacionNominaDto compensacionNominaDto = nominaDao.findCompensation(dto.getNominaId());
			String estadoSucursal;
			// The federal entity comes from the branch's state when there is a sucursal, and from
			// the "estado" argument otherwise. Either value must match the SAT catalog of Mexican
			// states.
			if (sucursal != null) {
				NamedDescription edo = GeographyCatalog.mexicanStatesCatalog().find(sucursal.getEstado());
				Assert.notNull(edo, "El estado en la sucursal donde laboró el empleado no coincide con alguno en el catálogo del SAT, edite la sucursal y asigne el estado");
				estadoSucursal = edo.getName();
			} else {
				NamedDescription edo = GeographyCatalog.mexicanStatesCatalog().find((String) args.get("estado"));
				Assert.notNull(edo, "El estado en el domicilio fiscal no coincide con alguno en el catálogo del SAT, edite el estado en Empresa->Configuraciones->Datos Fiscales");
				estadoSucursal = edo.getName();
			}
			// Metadata stored with the nomina overrides the employee's regimen and contract type,
			// so one payroll run can report values different from the employee record.
			String regimenFiscal = empleadoDto.getRegimenFiscal();
			if (nominaMetadatos.containsKey("RegimenFiscal")) {
				regimenFiscal = nominaMetadatos.get("RegimenFiscal");
			}
			String tipoContrato = empleadoDto.getTipoContrato();
			if (nominaMetadatos.containsKey("TipoContrato")) {
				tipoContrato = nominaMetadatos.get("TipoContrato");
			}
			c.addNamespace("nomina12", "http://www.sat.gob.mx/nomina12", "http://www.sat.gob.mx/sitio_internet/cfd/nomina/nomina12.xsd");
			// Only one Nomina12 is ever attached here. readNominas accepts several on the way back
			// and merges them.
			Nomina12 nomina = new Nomina12();
			c.getComplemento().setNominas(Arrays.asList(nomina));
			// nominaDto.getTipo() holds the catalog description, as the ordinary check below
			// compares it with PayrollTypeCatalog.ordinary.getDescription().
			nomina.setTipoNomina(SatUtil.toCatalogName(PayrollTypeCatalog.catalog, nominaDto.getTipo(), "Nomina12.TipoNomina"));
			// The three payment dates are formatted with LocalDateUtils.SimpleDateFormatGuion, the
			// same formatter readNominas passes to LocalDate.parse when importing them.
			nomina.setFechaPago(LocalDateUtils.SimpleDateFormatGuion.format(nominaDto.getFechaPago()));
			nomina.setFechaInicialPago(LocalDateUtils.SimpleDateFormatGuion.format(nominaDto.getFechaInicialPago()));
			nomina.setFechaFinalPago(LocalDateUtils.SimpleDateFormatGuion.format(nominaDto.getFechaFinalPago()));
			nomina.setNumDiasPagados(SatUtil.formatQuantity(nominaDto.getDiasPagados(), "Nomina12.NumDiasPagados"));
			nomina.setEmisor(new com.belnovio.aux.cfdi.nomina12.complementos.Emisor());
			// Emisor persona fisica
			if (c.getEmisor().getRfc().length() == 13) {
				nomina.getEmisor().setCurp(SatUtil.requiredText((String) args.get("curp"), "Nomina12.Emisor.Curp"));
			}
			// This check uses the employee's own regimen, not the metadata override, to decide on
			// registro patronal and the social security block below.
			if (PerceptionTypeCatalog2.isSalary(empleadoDto.getRegimenFiscal())) {
				// The registro patronal sent is the one stored on the nómina, not the employee's.
				// A separación later in the method clears it again.
				nomina.getEmisor().setRegistroPatronal(SatUtil.requiredText(nominaDto.getRegistroPatronal(), "Nomina12.Emisor.RegistroPatronal"));
			}
			nomina.setReceptor(new ReceptorNomina12());
			// The employee's CURP is required here. readNominas later uses the imported CURP to
			// derive sex, birth state and birth date.
			nomina.getReceptor().setCurp(SatUtil.requiredText(empleadoDto.getPersonaCurp(), "Nomina12.Receptor.Curp"));
			nomina.getReceptor().setTipoContrato(SatUtil.toCatalogName(ContractTypeCatalog.contracts, tipoContrato, "Nomina12.Receptor.TipoContrato"));
			nomina.getReceptor().setTipoRegimen(SatUtil.toCatalogName(PerceptionTypeCatalog2.catalog, regimenFiscal, "Nomina12.Receptor.TipoRegimen"));
			// NumEmpleado must be an int here. readNominas keeps only the digits of a non-numeric
			// value when importing.
			nomina.getReceptor().setNumEmpleado(SatUtil.requiredInt(empleadoDto.getNumero(), "Nomina12.Receptor.NumEmpleado"));
			nomina.getReceptor().setDepartamento(SatUtil.optionalText(empleadoDto.getDepartamento()));
			nomina.getReceptor().setPuesto(SatUtil.optionalText(empleadoDto.getPuesto()));
			// Only an ordinary payroll reports the employee's periodicidad. Every other payroll
			// type reports OTRA.
			if (PayrollTypeCatalog.ordinary.getDescription().equals(nominaDto.getTipo())) {
				// Decenal and Diaria are mapped by hand, to OTRA_PERIODICIDAD and DIARIO. Any
				// other stored periodicidad must match PeriodicityCatalog.catalog.
				if ("Decenal".equals(empleadoDto.getPeriodicidad())) {
					nomina.getReceptor().setPeriodicidadPago(PeriodicityCatalog.OTRA_PERIODICIDAD.getName());
				} else if ("Diaria".equals(empleadoDto.getPeriodicidad())) {
					nomina.getReceptor().setPeriodicidadPago(PeriodicityCatalog.DIARIO.getName());
				} else {
					nomina.getReceptor().setPeriodicidadPago(SatUtil.toCatalogName(PeriodicityCatalog.catalog, empleadoDto.getPeriodicidad(), "Nomina12.Receptor.Periodicidad"));
				}
			} else {
				nomina.getReceptor().setPeriodicidadPago(PeriodicityCatalog.OTRA_PERIODICIDAD.getName());
			}
			// The bank is looked up with a null label, so a missing bank is allowed, and the CLABE
			// is optional in the same way.
			nomina.getReceptor().setBanco(SatUtil.toCatalogName(BankCatalog.catalog, empleadoDto.getBanco(), null));
			nomina.getReceptor().setCuentaBancaria(SatUtil.optionalText(empleadoDto.getClabe()));
			nomina.getReceptor().setClaveEntFed(estadoSucursal);
			// Solo cuando el régimen lo requiere
			if (PerceptionTypeCatalog2.isSalary(empleadoDto.getRegimenFiscal())) {
				// FechaInicioRelLaboral and Antigüedad are both derived from
				// fechaInicioRelacionLaboral, so the start date and the seniority period always
				// agree.
				nomina.getReceptor().setFechaInicioRelLaboral(SatUtil.formatIsoDate(LocalDateUtils.fromLocalDate(fechaInicioRelacionLaboral), "Nomina12.Receptor.FechaInicioRelacionLaboral"));
				// Spaces are stripped from the IMSS number before validation. Antigüedad runs from
				// the start of the labor relation to the final payment date.
				nomina.getReceptor().setNumSeguridadSocial(SatUtil.requiredText(StringUtils.remove(empleadoDto.getImss(), ' '), "Nomina12.Receptor.NumSeguridadSocial"));
				nomina.getReceptor().setAntiguedad(SatUtil.formatIsoPeriodDates(fechaInicioRelacionLaboral, nominaDto.getFechaFinalPago()));
				// Sindicalizado is written as "Sí" or "No". readNominas does not read it back, and
				// it imports every employee with sindicalizado set to false.
				nomina.getReceptor().setSindicalizado(empleadoDto.isSindicalizado() ? "Sí" : "No");
				nomina.getReceptor().setTipoJornada(SatUtil.toCatalogName(WorkdayTypeCatalog.catalog, empleadoDto.getJornada(), null));
				// tipoRiesgoPuesto is set only when the employee has a registro patronal. For a
				// salaried regimen without one, this lookup receives null.
				nomina.getReceptor().setRiesgoPuesto(SatUtil.toCatalogName(RiesgoClaseRegistry.INSTANCE, tipoRiesgoPuesto, "Nomina12.Receptor.RiesgoPuesto"));
				nomina.getReceptor().setSalarioBaseCotApor(SatUtil.formatImporte(SatUtil.optionalAmount(nominaDto.getSalarioBaseCotizacion()), "Nomina12.Receptor.SBC"));
				nomina.getReceptor().setSalarioDiarioIntegrado(SatUtil.formatImporte(SatUtil.optionalAmount(nominaDto.getSalarioDiarioIntegrado()), "Nomina12.Receptor.SDI"));
			}
			// Percepciones
			BigDecimal totalGravado = null;
			// All three totals stay null when their section has no rows.
			BigDecimal totalDeducciones = null;
			BigDecimal totalOtrosPagos = null;
			// With no percepciones, the Percepciones node and all its totals are left out, and
			// TotalPercepciones stays null.
			if (percepciones.size() > 0) {
				nomina.setPercepciones(new Percepciones());
				nomina.getPercepciones().setPercepciones(new ArrayList<>());
				BigDecimal percepSueldosTotalGravado = NumericUtils.ZERO;
				BigDecimal percepSeparacionIndemnizacionTotalGravado = NumericUtils.ZERO;
				BigDecimal percepJubilacionPensionRetiroTotalGravado = NumericUtils.ZERO;
				BigDecimal percepGravadoSumTotalGravado = NumericUtils.ZERO;
				BigDecimal percepAllTotalExento = NumericUtils.ZERO;
				// Percepciones classified as otro pago are moved to the otros list. They are
				// reported under OtrosPagos and not counted in any percepción total.
				for (PercepcionDto p : percepciones) {
					// Estas percepciones se reportan en Nomina12.OtrosPagos
					if (PerceptionTypeCatalog.isOperationPayment(p.getSatClave())) {
						otros.add(p);
					} else {
						Percepcion percep = new Percepcion();
						// The type is looked up in operationCatalog by the stored SAT clave. The
						// concepto text is the percepción's description.
						percep.setTipoPercepcion(SatUtil.toCatalogName(PerceptionTypeCatalog.operationCatalog, p.getSatClave(), "Nomina12.Percepciones.Percepcion.Tipo"));
						percep.setClave(SatUtil.requiredText(p.getClave(), "Nomina12.Percepciones.Percepcion.Clave"));
						percep.setConcepto(SatUtil.requiredText(p.getDescripcion(), "Nomina12.Percepciones.Percepcion.Descripcion"));
						percep.setImporteGravado(SatUtil.formatImporte(p.getImporteGravado(), "Nomina12.Percepciones.Percepcion.ImporteGravado"));
						percep.setImporteExento(SatUtil.formatImporte(p.getImporteExento(), "Nomina12.Percepciones.Percepcion.ImporteExento"));
						// The overtime detail is attached only to percepciones of type horas
						// extra. Every overtime record of the nomina goes under each such
						// percepción.
						if (PerceptionTypeCatalog.overtimePay.getName().equals(percep.getTipoPercepcion()) && horasExtras.size() > 0) {
							percep.setHorasExtra(new ArrayList<>());
							for (HoraExtraDto h : horasExtras) {
								HorasExtra hora = new HorasExtra();
								// Días and horas must be ints. Each overtime record becomes one
								// HorasExtra entry, in the order the DAO returned them.
								hora.setDias(SatUtil.requiredInt(h.getDias(), "Nomina12.Percepciones.Percepcion.HorasExtra.Dias"));
								hora.setTipoHoras(SatUtil.toCatalogName(OvertimeTypeCatalog.catalog, h.getTipo(), "Nomina12.Percepciones.Percepcion.HorasExtra.Tipo"));
								hora.setHorasExtra(SatUtil.requiredInt(h.getHoras(), "Nomina12.Percepciones.Percepcion.HorasExtra.Horas"));
								hora.setImportePagado(SatUtil.formatImporte(h.getImporte(), "Nomina12.Percepciones.Percepcion.HorasExtra.Importe"));
								percep.getHorasExtra().add(hora);
							}
						}
						nomina.getPercepciones().getPercepciones().add(percep);
						// TotalGravado and TotalExento add up their own column. Each category
						// total (sueldos, separación, jubilación) adds gravado plus exento. For
						// example, a sueldo of 1000 gravado and 200 exento adds 1000 to
						// TotalGravado, 200 to TotalExento and 1200 to TotalSueldos. The three
						// category totals therefore equal TotalGravado plus TotalExento.
						percepGravadoSumTotalGravado = NumericUtils.bgAdd(percepGravadoSumTotalGravado, p.getImporteGravado());
						// percepAllTotalExento sums only exento. The category totals below add
						// both columns, so TotalGravado plus TotalExento equals the sum of the
						// three category totals.
						percepAllTotalExento = NumericUtils.bgAdd(percepAllTotalExento, p.getImporteExento());
						// Separar los importes en 3 categorias para los totales
						if (PerceptionTypeCatalog.isSeveranceRelated(percep.getTipoPercepcion())) {
							percepSeparacionIndemnizacionTotalGravado = NumericUtils.bgAdd(percepSeparacionIndemnizacionTotalGravado, p.getImporteGravado(), p.getImporteExento());
						} else if (PerceptionTypeCatalog.isRetirementPayment(percep.getTipoPercepcion())) {
							percepJubilacionPensionRetiroTotalGravado = NumericUtils.bgAdd(percepJubilacionPensionRetiroTotalGravado, p.getImporteGravado(), p.getImporteExento());
						} else {
							percepSueldosTotalGravado = NumericUtils.bgAdd(percepSueldosTotalGravado, p.getImporteGravado(), p.getImporteExento());
						}
					}
				}
				nomina.getPercepciones().setTotalSueldos(SatUtil.formatImporte(SatUtil.optionalAmount(percepSueldosTotalGravado), null));
				nomina.getPercepciones().setTotalSeparacionIndemnizacion(SatUtil.formatImporte(SatUtil.optionalAmount(percepSeparacionIndemnizacionTotalGravado), null));
				nomina.getPercepciones().setTotalJubilacionPensionRetiro(SatUtil.formatImporte(SatUtil.optionalAmount(percepJubilacionPensionRetiroTotalGravado), null));
				nomina.getPercepciones().setTotalGravado(SatUtil.formatImporte(percepGravadoSumTotalGravado, "Nomina12.Percepciones.TotalGravado"));
				nomina.getPercepciones().setTotalExento(SatUtil.formatImporte(percepAllTotalExento, "Nomina12.Percepciones.TotalExento"));
				// Despite its name, totalGravado is the sum of the three category totals, gravado
				// and exento included, and it becomes Nomina.TotalPercepciones.
				totalGravado = NumericUtils.bgAdd(percepSueldosTotalGravado, percepSeparacionIndemnizacionTotalGravado, percepJubilacionPensionRetiroTotalGravado);
				// Any jubilación amount aborts the conversion, because the JubilacionPensionRetiro
				// detail is never built.
				if (NumericUtils.gtZero(percepJubilacionPensionRetiroTotalGravado)) {
					throw new RuntimeException("La información para 'jubilación' no ha sido proporcionada para la creación del CFDI");
				}
				// Separacion Indemnizacion
				if (NumericUtils.gtZero(percepSeparacionIndemnizacionTotalGravado)) {
					// Only OppsTotal is checked for presence. OppsAnios falls back to 0 through
					// parseIntOrZero, and the three remaining amount keys are passed to newBg as
					// stored.
					if (!nominaMetadatos.containsKey("OppsTotal")) {
						throw new RuntimeException("La información para otros pagos por separación no ha sido proporcionada para la creación del CFDI");
					}
					BigDecimal oppsTotal = NumericUtils.newBg(nominaMetadatos.get("OppsTotal"));
					int anios = CfdiReportUtils.parseIntOrZero(nominaMetadatos.get("OppsAnios"));
					BigDecimal ultimoMensOrd = NumericUtils.newBg(nominaMetadatos.get("OppsUltimoSueldoMensOrd"));
					BigDecimal acumulable = NumericUtils.newBg(nominaMetadatos.get("OppsIngrAcum"));
					BigDecimal noAcumulable = NumericUtils.newBg(nominaMetadatos.get("OppsIngrNoAcum"));
					nomina.getPercepciones().setSeparacion(new Separacion());
					nomina.getPercepciones().getSeparacion().setTotalPagado(SatUtil.formatImporte(oppsTotal, "Nomina12.Percepciones.Separacion.TotalPagado"));
					nomina.getPercepciones().getSeparacion().setAnosServicio(Integer.toString(anios));
					nomina.getPercepciones().getSeparacion().setUltimoSueldoMensOrd(SatUtil.formatImporte(ultimoMensOrd, "Nomina12.Percepciones.Separacion.UltimoSueldoMensualOrdinario"));
					nomina.getPercepciones().getSeparacion().setIngresoAcumulable(SatUtil.formatImporte(acumulable, "Nomina12.Percepciones.Separacion.IngresoAcumulable"));
					nomina.getPercepciones().getSeparacion().setIngresoNoAcumulable(SatUtil.formatImporte(noAcumulable, "Nomina12.Percepciones.Separacion.IngresoNoAcumulable"));
				}
				// Con separacion se fijan obligatoriamente estos datos
				if (nomina.getPercepciones().getSeparacion() != null) {
					// These overrides replace the TipoContrato, TipoRegimen and RegistroPatronal
					// set earlier from the employee record and the metadata, so they must stay
					// after those assignments.
					nomina.getReceptor().setTipoContrato(ContractTypeCatalog.otherContract.getName());
					nomina.getReceptor().setTipoRegimen(PerceptionTypeCatalog2.salaries.getName());
					nomina.getEmisor().setRegistroPatronal((String) null);
				}
			}
			// Deducciones
			if (deducciones.size() > 0) {
				nomina.setDeducciones(new Deducciones());
				nomina.getDeducciones().setDeducciones(new ArrayList<>());
				BigDecimal deduTotalImpRetenidos = NumericUtils.ZERO;
				BigDecimal deduTotalOtrasDeducciones = NumericUtils.ZERO;
				for (DeduccionDto d : deducciones) {
					// A deducción's importe is exento plus gravado. ISR adds to
					// TotalImpuestosRetenidos, and every other type adds to TotalOtrasDeducciones.
					// totalDeducciones is the sum of both.
					BigDecimal importe = NumericUtils.bgAdd(d.getImporteExento(), d.getImporteGravado());
					Deduccion deduccion = new Deduccion();
					// The SAT clave is looked up in the deduction registry, and the resulting name
					// decides the ISR split below.
					deduccion.setTipoDeduccion(SatUtil.toCatalogName(PayrollConceptCatalog.DEDUCTION_REGISTRY, d.getSatClave(), "Nomina12.Deducciones.Deduccion.Tipo"));
					deduccion.setClave(SatUtil.requiredText(d.getClave(), "Nomina12.Deducciones.Deduccion.Clave"));
					deduccion.setConcepto(SatUtil.requiredText(d.getDescripcion(), "Nomina12.Deducciones.Deduccion.Descripcion"));
					deduccion.setImporte(SatUtil.formatImporte(importe, "Nomina12.Deducciones.Deduccion.Importe"));
					nomina.getDeducciones().getDeducciones().add(deduccion);
					if (PayrollConceptCatalog.ISR.getName().equals(deduccion.getTipoDeduccion())) {
						deduTotalImpRetenidos = NumericUtils.bgAdd(deduTotalImpRetenidos, importe);
					} else {
						deduTotalOtrasDeducciones = NumericUtils.bgAdd(deduTotalOtrasDeducciones, importe);
					}
				}
				nomina.getDeducciones().setTotalImpuestosRetenidos(SatUtil.formatImporte(SatUtil.optionalAmount(deduTotalImpRetenidos), null));
				nomina.getDeducciones().setTotalOtrasDeducciones(SatUtil.formatImporte(SatUtil.optionalAmount(deduTotalOtrasDeducciones), null));
				// For example, an ISR deducción of 300 and another deducción of 50 give
				// TotalImpuestosRetenidos 300, TotalOtrasDeducciones 50 and TotalDeducciones 350.
				totalDeducciones = NumericUtils.bgAdd(deduTotalImpRetenidos, deduTotalOtrasDeducciones);
			}
			// Otros pagos
			if (otros.size() > 0) {
				nomina.setOtrosPagos(new ArrayList<>());
				for (PercepcionDto p : otros) {
					// An otro pago's importe is exento plus gravado. A subsidio needs the SubEmpl
					// metadata and a compensación needs a compensation record; if either is
					// missing, the conversion fails.
					BigDecimal importe = NumericUtils.bgAdd(p.getImporteExento(), p.getImporteGravado());
					OtroPago otroPago = new OtroPago();
					// TipoOtroPago is toBaseCode applied to the percepción's SAT clave.
					// readNominas applies toOperationCode to turn it back into the clave stored
					// with percepciones.
					otroPago.setTipoOtroPago(PerceptionTypeCatalog.toBaseCode(p.getSatClave()));
					otroPago.setClave(SatUtil.requiredText(p.getClave(), "Nomina12.OtrosPagos.OtroPago.Clave"));
					otroPago.setConcepto(SatUtil.requiredText(p.getDescripcion(), "Nomina12.OtrosPagos.OtroPago.Descripcion"));
					otroPago.setImporte(SatUtil.formatImporte(importe, "Nomina12.OtrosPagos.OtroPago.Importe"));
					nomina.getOtrosPagos().add(otroPago);
					// Subsidio and compensación are detected from the TipoOtroPago just computed,
					// so these checks depend on toBaseCode's mapping.
					if (OtherPaymentTypeCatalog.employmentSubsidy.getName().equals(otroPago.getTipoOtroPago())) {
						if (nominaMetadatos.containsKey("SubEmpl")) {
							BigDecimal val = NumericUtils.newBg(nominaMetadatos.get("SubEmpl"));
							otroPago.setSubsidio(new SubsidioAlEmpleo());
							otroPago.getSubsidio().setSubsidioCausado(SatUtil.formatImporte(val, "Nomina12.OtrosPagos.OtroPago.Subsidio.Importe"));
						} else {
							throw new RuntimeException("El subsidio causado no existe como metadato");
						}
					} else if (OtherPaymentTypeCatalog.balanceCompensation.getName().equals(otroPago.getTipoOtroPago())) {
						if (compensacionNominaDto != null) {
							otroPago.setCompensacion(new CompensacionSaldosAFavor());
							otroPago.getCompensacion().setSaldoAFavor(SatUtil.formatImporte(compensacionNominaDto.getSaldoFavor(), "Nomina12.OtrosPagos.OtroPago.Compensacion.SaldoFavor"));
							// The compensación year must be an int. Saldo a favor and remanente
							// are formatted with labels.
							otroPago.getCompensacion().setAnio(SatUtil.requiredInt(compensacionNominaDto.getAnio(), "Nomina12.OtrosPagos.OtroPago.Compensacion.Anio"));
							otroPago.getCompensacion().setRemanenteSalFav(SatUtil.formatImporte(compensacionNominaDto.getRemanente(), "Nomina12.OtrosPagos.OtroPago.Compensacion.Remanente"));
						} else {
							throw new RuntimeException("La información adicional para la compensación de ISR a favor no existe");
						}
					}
					// For example, a subsidio of 150 and another otro pago of 50 make
					// TotalOtrosPagos 200. These amounts never reach TotalPercepciones.
					totalOtrosPagos = NumericUtils.bgAdd(NumericUtils.safeBg(totalOtrosPagos), importe);
				}
			}
			// Incapacidades
			if (incapacidades.size() > 0) {
				nomina.setIncapacidades(new ArrayList<>());
				for (IncapacidadDto i : incapacidades) {
					Incapacidad incapacidad = new Incapacidad();
					incapacidad.setDiasIncapacidad(SatUtil.requiredInt(i.getDias(), "Nomina12.Incapacidades.Incapacidad.Dias"));
					// The stored tipo is padded with a leading zero before the catalog lookup, and
					// readNominas pads it the same way on import.
					incapacidad.setTipoIncapacidad(SatUtil.toCatalogName(CatalogoTipoIncapacidad.tipos, SatUtil.padLeadingZero(i.getTipo()), "Nomina12.Incapacidades.Incapacidad.Tipo"));
					// The incapacidad's stored descuento becomes ImporteMonetario.
					incapacidad.setImporteMonetario(SatUtil.formatImporte(i.getDescuento(), "Nomina12.Incapacidades.Incapacidad.Importe"));
					nomina.getIncapacidades().add(incapacidad);
				}
			}
			// Each total is null when its section had no rows, and it reaches formatImporte with a
			// null label.
			nomina.setTotalPercepciones(SatUtil.formatImporte(totalGravado, null));
			nomina.setTotalDeducciones(SatUtil.formatImporte(totalDeducciones, null));
			nomina.setTotalOtrosPagos(SatUtil.formatImporte(totalOtrosPagos, null));
		}
		// Pagos
		if (args.get("pagos") != null) {
			List<PagoIngresoDto> pagos = (List<PagoIngresoDto>) args.get("pagos");
			// One Pagos20 holds a Pago20 for each PagoIngresoDto, in list order. A single Totales
			// node is built after the loop.
			Pagos20 p = new Pagos20();
			c.addNamespace("pago20", "http://www.sat.gob.mx/Pagos20", "http://www.sat.gob.mx/sitio_internet/cfd/Pagos/Pagos20.xsd");
			c.getComplemento().setPagos(p);
			p.setPagos(new ArrayList<>());
			// This accumulator lives outside the pago loop, so every Totales attribute sums across
			// all Pago nodes of the complement, not per pago.
			Map<String, BigDecimal> mapAccumulator = new HashMap<>();
			for (PagoIngresoDto a : pagos) {
				// Each pago's currency must be in monMap, and so must each related document's
				// currency, because Monto and the document balances use their own currency's
				// decimals rather than the invoice's.
				MonedaDto moneda_p = monMap.get(a.getMoneda());
				Pago20 pago = new Pago20();
				pago.setFechaPago(SatUtil.formatTimestampSat(a.getFechaPago(), "Pagos20.Pago.FechaPago"));
				pago.setFormaDePagoP(SatUtil.toCatalogName(PaymentFormCatalog.catalog, a.getFormaPago(), "Pagos20.Pago.FormaPago"));
				pago.setMonedaP(a.getMoneda());
				// A missing tipo de cambio is written as "1".
				pago.setTipoCambioP(ObjectUtils.firstNonNull(SatUtil.formatPositiveAmount(a.getTipoCambio()), "1"));
				// Monto is formatted with the pago currency's decimals. The untouched a.getMonto()
				// is what feeds MontoTotalPagos below.
				pago.setMonto(SatUtil.formatDecimals(moneda_p.getNoDecimales(), a.getMonto(), "Pagos20.Pago.Monto"));
				pago.setNumOperacion(SatUtil.optionalText(a.getNumeroOperacion()));
				// Ordering-account fields are filled only for a linked account (id > 0).
				// NomBancoOrdExt is written only when the bank's RFC is the generic foreign one.
				if (a.getCuentaEmisorId() > 0) {
					pago.setRfcEmisorCtaOrd(SatUtil.optionalText(a.getCuentaEmisorBancoRfc()));
					pago.setNomBancoOrdExt("XEXX010101000".equals(a.getCuentaEmisorBancoRfc()) ? SatUtil.optionalText(a.getCuentaEmisorBancoNombre()) : null);
					pago.setCtaOrdenante(SatUtil.optionalText(a.getCuentaEmisorCuenta()));
				}
				if (a.getCuentaReceptorId() > 0) {
					pago.setRfcEmisorCtaBen(SatUtil.optionalText(a.getCuentaReceptorBancoRfc()));
					pago.setCtaBeneficiario(SatUtil.optionalText(a.getCuentaReceptorCuenta()));
				}
				// TipoCadPago is looked up with a null label, so it may be absent. The
				// certificate, cadena and sello of the payment are optional text.
				pago.setTipoCadPago(SatUtil.toCatalogName(SpeiCatalog.TRANSFER_REGISTRY, a.getTipoCadena(), null));
				pago.setCertPago(SatUtil.optionalText(a.getCertificadoPago()));
				pago.setCadPago(SatUtil.optionalText(a.getCadenaPago()));
				pago.setSelloPago(SatUtil.optionalText(a.getSelloPago()));
				pago.setDoctosRelacionados(new ArrayList<>());
				// a.getMovs() is iterated without a check, so every pago must carry a movement
				// list. Each movement becomes one DoctoRelacionado.
				for (MovimientoPagoIngresoDto m : a.getMovs()) {
					MonedaDto moneda_dr = monMap.get(m.getIngresoMoneda());
					DoctoRelacionado pago_dr = new DoctoRelacionado();
					// IdDocumento and MonedaDR are required, while serie and folio are optional
					// text.
					pago_dr.setIdDocumento(SatUtil.requiredText(m.getIngresoUuid(), "Pagos20.Pago.DoctoRelacionado.IdDocumento"));
					pago_dr.setSerie(SatUtil.optionalText(m.getIngresoSerie()));
					pago_dr.setFolio(SatUtil.optionalText(m.getIngresoFolio()));
					pago_dr.setMonedaDR(SatUtil.requiredText(m.getIngresoMoneda(), "Pagos20.Pago.DoctoRelacionado.MonedaDr"));
					// EquivalenciaDR goes through formatPositiveAmount like TipoCambio and may
					// stay unset. NumParcialidad is the stored int as text.
					pago_dr.setEquivalenciaDR(SatUtil.formatPositiveAmount(m.getTipoCambio()));
					pago_dr.setNumParcialidad(Integer.toString(m.getParcialidad()));
					// The three balances use the related document's currency decimals and null
					// labels.
					pago_dr.setImpSaldoAnt(SatUtil.formatDecimals(moneda_dr.getNoDecimales(), m.getSaldoAnterior(), null));
					pago_dr.setImpPagado(SatUtil.formatDecimals(moneda_dr.getNoDecimales(), m.getImportePagado(), null));
					pago_dr.setImpSaldoInsoluto(SatUtil.formatDecimals(moneda_dr.getNoDecimales(), m.getSaldoInsoluto(), null));
					pago_dr.setObjetoImpDR(SatUtil.toCatalogName(TaxObjectType.catalog, m.getObjetoImpuesto(), "Pagos20.Pago.DoctoRelacionado.ObjetoImpuesto"));
					// The related invoice's modalidad is carried in the node's reserved field.
					// toIngresoDto sets IngresoModalidad to null when importing.
					pago_dr.setReserved(m.getIngresoModalidad());
					pago_dr.setImpuestosDR(new DoctoRelacionadoImpuestos20());
					// Unlike conceptos, related-document taxes are copied without filtering out
					// local entries or zero bases.
					for (CfdiImpuestoDto b : TaxUtils.parseTaxListJson(m.getImpuestos())) {
						if (CfdiReportUtils.isRetencionType(b.getTipo())) {
							if (pago_dr.getImpuestosDR().getRetenciones() == null) {
								pago_dr.getImpuestosDR().setRetenciones(new ArrayList<>());
							}
							DoctoRelacionadoRetencion20 j = new DoctoRelacionadoRetencion20();
							j.setBase(SatUtil.requiredAmount(b.getBase(), "Pagos20.Pago.DoctoRelacionado.Impuestos.Retenciones.Base"));
							j.setImpuesto(SatUtil.toCatalogName(TaxTypeCatalog.catalog, b.getSiglas(), "Pagos20.Pago.DoctoRelacionado.Impuestos.Retenciones.Impuesto"));
							j.setTipoFactor(TaxFactor.RATE.getName());
							j.setTasaOCuota(SatUtil.formatTasa(NumericUtils.bgDivide(b.getPorcentaje(), NumericUtils.ONE_HUNDRED), "Pagos20.Pago.DoctoRelacionado.Impuestos.Retenciones.TasaCuota"));
							j.setImporte(SatUtil.requiredAmount(b.getValor(), "Pagos20.Pago.DoctoRelacionado.Impuestos.Retenciones.Importe"));
							pago_dr.getImpuestosDR().getRetenciones().add(j);
						} else {
							if (pago_dr.getImpuestosDR().getTraslados() == null) {
								pago_dr.getImpuestosDR().setTraslados(new ArrayList<>());
							}
							DoctoRelacionadoImpuestoTrasladoDR j = new DoctoRelacionadoImpuestoTrasladoDR();
							j.setBaseDR(SatUtil.requiredAmount(b.getBase(), "Pagos20.Pago.DoctoRelacionado.Impuestos.Traslados.Base"));
							j.setImpuesto(SatUtil.toCatalogName(TaxTypeCatalog.catalog, b.getSiglas(), "Pagos20.Pago.DoctoRelacionado.Impuestos.Traslados.Impuesto"));
							j.setTipoFactorDR(CfdiReportUtils.isTrasladoOrRetension(b.getTipo()) ? TaxFactor.RATE.getName() : TaxFactor.EXEMPT.getName());
							if (CfdiReportUtils.isTrasladoOrRetension(b.getTipo())) {
								j.setTipoFactorDR(TaxFactor.RATE.getName());
								j.setTasaOCuota(SatUtil.formatTasa(NumericUtils.bgDivide(b.getPorcentaje(), NumericUtils.ONE_HUNDRED), "Pagos20.Pago.DoctoRelacionado.Impuestos.Traslados.TasaOCuota"));
								j.setImporte(SatUtil.requiredAmount(b.getValor(), "Pagos20.Pago.DoctoRelacionado.Impuestos.Traslados.Importe"));
							} else {
								j.setTipoFactorDR(TaxFactor.EXEMPT.getName());
							}
							pago_dr.getImpuestosDR().getTraslados().add(j);
						}
					}
					// As with concepts, a document with no taxes gets no ImpuestosDR node rather
					// than an empty one.
					if (pago_dr.getImpuestosDR().getTraslados() == null && pago_dr.getImpuestosDR().getRetenciones() == null) {
						pago_dr.setImpuestosDR(null);
					}
					pago.getDoctosRelacionados().add(pago_dr);
				}
				pago.setImpuestosP(new ImpuestosPagos20());
				// Acumula los totales convertidos a moneda nacional
				BiConsumer<String, Pair<PagoIngresoDto, BigDecimal>> mapTmpFn = (s, ppr) -> {
					// When isPesoAmount accepts the pago's moneda and tipo de cambio, the amount
					// is added as is. Otherwise it is multiplied by the pago's own tipo de cambio.
					// For example, a USD pago of 100 at 17.5 adds 1750 to MontoTotalPagos.
					if (CfdiReportUtils.isPesoAmount(ppr.getLeft().getMoneda(), ppr.getLeft().getTipoCambio())) {
						mapAccumulator.put(s, CfdiReportUtils.sumAmounts(mapAccumulator.getOrDefault(s, NumericUtils.ZERO), ppr.getRight()));
					} else {
						mapAccumulator.put(s, CfdiReportUtils.sumAmounts(mapAccumulator.getOrDefault(s, NumericUtils.ZERO), NumericUtils.bgMuliply(ppr.getLeft().getTipoCambio(), ppr.getRight())));
					}
				};
				// MontoTotalPagos is fed once per pago, before its taxes, so it has a value
				// whenever pagos is not empty.
				mapTmpFn.accept("MontoTotalPagos", Pair.of(a, a.getMonto()));
				// Pago-level taxes come from the pago's own tax JSON, separate from the related
				// documents' taxes. Local entries are not filtered out here either.
				for (CfdiImpuestoDto b : TaxUtils.parseTaxListJson(a.getImpuestos())) {
					if (CfdiReportUtils.isRetencionType(b.getTipo())) {
						if (pago.getImpuestosP().getRetenciones() == null) {
							pago.getImpuestosP().setRetenciones(new ArrayList<>());
						}
						PagoRetencion20 r = new PagoRetencion20();
						r.setBase(SatUtil.requiredAmount(b.getBase(), "Pagos20.Pago.Impuestos.Retenciones.Base"));
						r.setImpuesto(SatUtil.toCatalogName(TaxTypeCatalog.catalog, b.getSiglas(), "Pagos20.Pago.Impuestos.Retenciones.Impuesto"));
						// Pago retenciones, unlike the retenciones of concepts and related
						// documents, also accept a Cuota factor.
						if (CfdiReportUtils.isTrasladoOrRetension(b.getTipo())) {
							r.setTipoFactor(TaxFactor.RATE.getName());
							r.setTasaOCuota(SatUtil.formatTasa(NumericUtils.bgDivide(b.getPorcentaje(), NumericUtils.ONE_HUNDRED), "Pagos20.Pago.Impuestos.Retenciones.TasaOCuota"));
						} else if (CfdiReportUtils.isCuotaTaxType(b.getTipo())) {
							r.setTipoFactor(TaxFactor.FEE.getName());
							r.setTasaOCuota(SatUtil.formatTasa(b.getPorcentaje(), "Pagos20.Pago.Impuestos.Retenciones.TasaOCuota"));
						} else {
							// A retención must be Tasa or Cuota; an exento retención is rejected.
							// A cuota's value is written without dividing by 100.
							throw new RuntimeException("Se expecificó un impuesto retenido exento");
						}
						// Importe is written for both Tasa and Cuota retenciones, since the exento
						// case has already thrown.
						r.setImporte(SatUtil.requiredAmount(b.getValor(), "Pagos20.Pago.Impuestos.Retenciones.Importe"));
						pago.getImpuestosP().getRetenciones().add(r);
						// Any retained tax other than ISR or IVA is counted as IEPS in Totales.
						if (TaxTypeCatalog.isr.getName().equals(r.getImpuesto())) {
							mapTmpFn.accept("TotalRetencionesIsr", Pair.of(a, b.getValor()));
						} else if (TaxTypeCatalog.iva.getName().equals(r.getImpuesto())) {
							mapTmpFn.accept("TotalRetencionesIva", Pair.of(a, b.getValor()));
						} else {
							mapTmpFn.accept("TotalRetencionesIeps", Pair.of(a, b.getValor()));
						}
					} else {
						if (pago.getImpuestosP().getTraslados() == null) {
							pago.getImpuestosP().setTraslados(new ArrayList<>());
						}
						// Pago traslados keep BaseP for all three factors. Importe is written for
						// Tasa and Cuota, not for Exento.
						PagoImpuestoTrasladoP r = new PagoImpuestoTrasladoP();
						r.setBaseP(SatUtil.requiredAmount(b.getBase(), "Pagos20.Pago.Impuestos.Traslados.Base"));
						r.setImpuesto(SatUtil.toCatalogName(TaxTypeCatalog.catalog, b.getSiglas(), "Pagos20.Pago.Impuestos.Traslados.Impuesto"));
						if (CfdiReportUtils.isTrasladoOrRetension(b.getTipo())) {
							r.setTipoFactorP(TaxFactor.RATE.getName());
							r.setTasaOCuota(SatUtil.formatTasa(NumericUtils.bgDivide(b.getPorcentaje(), NumericUtils.ONE_HUNDRED), "Pagos20.Pago.Impuestos.Traslados.TasaOCuota"));
							r.setImporte(SatUtil.requiredAmount(b.getValor(), "Pagos20.Pago.Impuestos.Traslados.Importe"));
						} else if (CfdiReportUtils.isCuotaTaxType(b.getTipo())) {
							r.setTipoFactorP(TaxFactor.FEE.getName());
							r.setTasaOCuota(SatUtil.formatTasa(b.getPorcentaje(), "Pagos20.Pago.Impuestos.Traslados.TasaOCuota"));
							r.setImporte(SatUtil.requiredAmount(b.getValor(), "Pagos20.Pago.Impuestos.Traslados.Importe"));
						} else {
							r.setTipoFactorP(TaxFactor.EXEMPT.getName());
						}
						pago.getImpuestosP().getTraslados().add(r);
						// Only IVA traslados feed Totales. A Tasa rate other than 16 or 8 goes to
						// the 0 bucket. Exento IVA adds only its base.
						if (TaxTypeCatalog.iva.getName().equals(r.getImpuesto())) {
							if (CfdiReportUtils.isTrasladoOrRetension(b.getTipo())) {
								// For example, an IVA traslado at 16 with base 1000 and valor 160,
								// in a USD pago at 17.5, adds 17500 to TotalTrasladosBaseIva16 and
								// 2800 to TotalTrasladosImpuestoIva16.
								if (NumericUtils.eq(CatalogConstants.sixteen, b.getPorcentaje())) {
									mapTmpFn.accept("TotalTrasladosBaseIva16", Pair.of(a, b.getBase()));
									mapTmpFn.accept("TotalTrasladosImpuestoIva16", Pair.of(a, b.getValor()));
								} else if (NumericUtils.eq(CatalogConstants.eight, b.getPorcentaje())) {
									mapTmpFn.accept("TotalTrasladosBaseIva8", Pair.of(a, b.getBase()));
									mapTmpFn.accept("TotalTrasladosImpuestoIva8", Pair.of(a, b.getValor()));
								} else {
									mapTmpFn.accept("TotalTrasladosBaseIva0", Pair.of(a, b.getBase()));
									mapTmpFn.accept("TotalTrasladosImpuestoIva0", Pair.of(a, b.getValor()));
								}
							} else {
								mapTmpFn.accept("TotalTrasladosBaseIvaExento", Pair.of(a, b.getBase()));
							}
						}
					}
				}
				// When a pago has no taxes, the Impuestos node is removed.
				if (pago.getImpuestosP().getTraslados() == null && pago.getImpuestosP().getRetenciones() == null) {
					pago.setImpuestosP(null);
				}
				p.getPagos().add(pago);
			}
			// A key never accumulated yields null, so only totals with contributions are filled.
			Function<String, BigDecimal> mapTmpGetFn = s -> mapAccumulator.containsKey(s) ? CfdiReportUtils.round2(mapAccumulator.get(s)) : null;
			// Totales is always created. Each attribute is filled only from a key that received an
			// amount, and the sum is passed through round2 before formatting.
			p.setTotales(new TotalesPagos20());
			p.getTotales().setTotalRetencionesIsr(SatUtil.formatImporte(mapTmpGetFn.apply("TotalRetencionesIsr"), null));
			p.getTotales().setTotalRetencionesIva(SatUtil.formatImporte(mapTmpGetFn.apply("TotalRetencionesIva"), null));
			p.getTotales().setTotalRetencionesIeps(SatUtil.formatImporte(mapTmpGetFn.apply("TotalRetencionesIeps"), null));
			p.getTotales().setTotalTrasladosBaseIva16(SatUtil.formatImporte(mapTmpGetFn.apply("TotalTrasladosBaseIva16"), null));
			p.getTotales().setTotalTrasladosImpuestoIva16(SatUtil.formatImporte(mapTmpGetFn.apply("TotalTrasladosImpuestoIva16"), null));
			p.getTotales().setTotalTrasladosBaseIva8(SatUtil.formatImporte(mapTmpGetFn.apply("TotalTrasladosBaseIva8"), null));
			p.getTotales().setTotalTrasladosImpuestoIva8(SatUtil.formatImporte(mapTmpGetFn.apply("TotalTrasladosImpuestoIva8"), null));
			p.getTotales().setTotalTrasladosBaseIva0(SatUtil.formatImporte(mapTmpGetFn.apply("TotalTrasladosBaseIva0"), null));
			p.getTotales().setTotalTrasladosImpuestoIva0(SatUtil.formatImporte(mapTmpGetFn.apply("TotalTrasladosImpuestoIva0"), null));
			p.getTotales().setTotalTrasladosBaseIvaExento(SatUtil.formatImporte(mapTmpGetFn.apply("TotalTrasladosBaseIvaExento"), null));
			// MontoTotalPagos is the only total that every non-empty pagos list fills.
			p.getTotales().setMontoTotalPagos(SatUtil.formatImporte(mapTmpGetFn.apply("MontoTotalPagos"), null));
		}
		// INE
		if (xDatos.has("ine")) {
			// Only "proceso" is required. "comite" and "id_cont" are read with optString, which
			// yields an empty string when a key is absent, and trimToNull turns that into null.
			JSONObject i = xDatos.getJSONObject("ine");
			Ine11 ine = new Ine11();
			c.addNamespace("ine", "http://www.sat.gob.mx/ine", " http://www.sat.gob.mx/sitio_internet/cfd/ine/ine11.xsd");
			c.getComplemento().setIne(ine);
			ine.setTipoProceso(i.getString("proceso"));
			ine.setTipoComite(StringUtils.trimToNull(i.optString("comite")));
			ine.setIdContabilidad(StringUtils.trimToNull(i.optString("id_cont")));
			if (i.has("entidades")) {
				ine.setEntidades(new ArrayList<>());
				JSONObject entidades = i.getJSONObject("entidades");
				// Entities are read from keys "1", "2" and so on, in order. Reading stops at the
				// first missing key or after 76 entries.
				for (int k = 1; k <= 76; k++) {
					// Entity keys are the strings "1", "2" and so on. For example, an object with
					// keys "1" and "3" yields only the first entity.
					String rndmAsEnt = Integer.toString(k);
					if (!entidades.has(rndmAsEnt)) {
						break;
					}
					JSONObject entidad = entidades.getJSONObject(rndmAsEnt);
					EntidadIne11 ent = new EntidadIne11();
					ine.getEntidades().add(ent);
					// clave_ent is required and ambito is optional. When "id_cont" is present it
					// must be a JSON array of strings, each becoming one contabilidad.
					ent.setClaveEntidad(entidad.getString("clave_ent"));
					ent.setAmbito(StringUtils.trimToNull(entidad.optString("ambito")));
					if (entidad.has("id_cont")) {
						ent.setContabilidades(new ArrayList<>());
						JSONArray ids = entidad.getJSONArray("id_cont");
						for (int l = 0; l < ids.length(); l++) {
							ent.getContabilidades().add(ids.getString(l));
						}
					}
				}
			}
		}
		// Leyendas fiscales
		if (xDatos.has("leyendasFiscales")) {
			JSONObject leyendasFiscales = xDatos.getJSONObject("leyendasFiscales");
			LeyendasFiscales leyendasFisc = new LeyendasFiscales();
			c.addNamespace("leyendasFisc", "http://www.sat.gob.mx/leyendasFiscales", "http://www.sat.gob.mx/sitio_internet/cfd/leyendasFiscales/leyendasFisc.xsd");
			c.getComplemento().setLeyendasFiscales(leyendasFisc);
			leyendasFisc.setLeyendas(new ArrayList<>());
			// Leyendas are read from keys "1" through the object's size, so the keys must be
			// contiguous or getJSONObject throws.
			for (int x = 1; x <= leyendasFiscales.length(); x++) {
				JSONObject leyenda = leyendasFiscales.getJSONObject(Integer.toString(x));
				Leyenda o = new Leyenda();
				// d and n are optional and become null when blank. t is copied untrimmed and
				// becomes an empty string when absent.
				o.setDisposicionFiscal(StringUtils.trimToNull(leyenda.optString("d")));
				o.setNorma(StringUtils.trimToNull(leyenda.optString("n")));
				o.setTextoLeyenda(leyenda.optString("t"));
				leyendasFisc.getLeyendas().add(o);
			}
		}
		// Carta porte
		if (xDatos.has("cartaPorte")) {
			// Jackson maps the "cartaPorte" JSON onto CartaPorte20Extra, and that DTO drives the
			// CartaPorte 3.1 model built in this branch.
			ObjectMapper mapper = gCxt.jacksonObjectMapper();
			ColoniaSatRepository coloniaSatDao = gCxt.globalColoniaSatDao();
			CodigoPostalSatRepository codigoPostalSatDao = gCxt.globalCodigoPostalDao();
			CartaPorte20Extra cartaPorte = VentaJsonUtils.readJsonAs(mapper, xDatos.getJSONObject("cartaPorte"), CartaPorte20Extra.class);
			// The parsed DTO is stored in args before any node is built, so the caller finds it
			// there even when a later step throws.
			args.put("_return_cartaporte_", cartaPorte);
			CartaPorte cp31 = new CartaPorte();
			c.addNamespace(CartaPorte.PREFIX, CartaPorte.NAMESPACE_URI, CartaPorte.SCHEMA_LOCATION);
			c.getComplemento().setCartaPorte31(cp31);
			// Transport flags, direction, origin country and transport type are copied without any
			// catalog mapping, so the DTO must already hold the values the XML needs.
			cp31.setTranspInternac(cartaPorte.getTransporteInternacional());
			cp31.setEntradaSalidaMerc(cartaPorte.getDireccion());
			cp31.setPaisOrigenDestino(cartaPorte.getPaisOrigen());
			cp31.setViaEntradaSalida(cartaPorte.getTipoTransporte());
			// Distance is always written with 2 decimals.
			cp31.setTotalDistRec(SatUtil.formatDecimals(2, cartaPorte.getTotalDistanciaEnKm(), null));
			// Builds a carta porte address. Mexican addresses take the state from the SAT catalog,
			// and localidad and municipio from the postal code table, which must contain the code.
			// Colonia becomes a SAT clave, or is left out when no match is found. US and Canadian
			// states must match their SAT catalog. Other countries keep the free-text fields. The
			// país must exist in the catalog, because its name is read without a check.
			Function<DomicilioBaseDto, Domicilio> fnToUbicacion31 = ubicacionDto -> {
				Domicilio ubicacion = new Domicilio();
				ubicacion.setCalle(StringUtils.trimToNull(ubicacionDto.getCalle()));
				ubicacion.setNumeroExterior(StringUtils.trimToNull(ubicacionDto.getExterior()));
				ubicacion.setNumeroInterior(StringUtils.trimToNull(ubicacionDto.getInterior()));
				ubicacion.setReferencia(StringUtils.trimToNull(ubicacionDto.getReferencia()));
				NamedDescription pais = CountryCodes2.allCountries.find(ubicacionDto.getPais());
				if (CountryCodes2.mexico.equals(pais)) {
					NamedDescription estado = GeographyCatalog.mexicanStatesCatalog().find(ubicacionDto.getEstado());
					if (estado == null) {
						throw new RuntimeException("El estado no existe en el catálogo de estados del SAT para MEX: " + ubicacionDto.getEstado());
					}
					CodigoPostalSatDto postal = codigoPostalSatDao.findOne(FilterBuilders.eq("e.codigo", ubicacionDto.getCodigoPostal()));
					ubicacion.setEstado(estado.getName());
					ubicacion.setLocalidad(StringUtils.trimToNull(postal.getClaveLocalidad()));
					ubicacion.setMunicipio(StringUtils.trimToNull(postal.getClaveMunicipio()));
					// Busca la clave de la colonia en el catálogo
					if (StringUtils.trimToNull(ubicacionDto.getColonia()) != null) {
						ColoniaSatDto colonia;
						// A colonia written as "clave/…" is looked up by the clave before the
						// slash. Otherwise, and also when the slash is the first character, the
						// lookup is by exact name within the postal code, and the lowest clave
						// wins when several match.
						int pos = StringUtils.indexOf(ubicacionDto.getColonia(), '/');
						if (pos > 0) {
							colonia = coloniaSatDao.findOne(Arrays.asList(FilterFactory.eq("e.codigopostal", postal.getCodigo()), FilterFactory.eq("e.clave", StringUtils.substring(ubicacionDto.getColonia(), 0, pos))));
						} else {
							List<ColoniaSatDto> colonias = coloniaSatDao.findPage(Arrays.asList(FilterFactory.eq("e.codigopostal", postal.getCodigo()), FilterFactory.eq("e.nombre", ubicacionDto.getColonia())), Order.toList(Order.asc("e.clave")), -1, -1);
							colonia = colonias.size() > 0 ? colonias.get(0) : null;
						}
						if (colonia != null) {
							ubicacion.setColonia(colonia.getClave());
						}
					}
				} else {
					if (CountryCodes2.unitedStates.equals(pais) || CountryCodes2.canada.equals(pais)) {
						NamedDescription estado = (CountryCodes2.unitedStates.equals(pais) ? GeographyCatalog.usStatesCatalog().find(ubicacionDto.getEstado()) : GeographyCatalog.canadianProvincesCatalog().find(ubicacionDto.getEstado()));
						if (estado == null) {
							throw new RuntimeException("El estado no existe en el catálogo de estados del SAT para USA o CAN: " + ubicacionDto.getEstado());
						}
						ubicacion.setEstado(estado.getName());
					} else {
						ubicacion.setEstado(StringUtils.trimToNull(ubicacionDto.getEstado()));
					}
					ubicacion.setColonia(StringUtils.trimToNull(ubicacionDto.getColonia()));
					ubicacion.setLocalidad(StringUtils.trimToNull(ubicacionDto.getLocalidad()));
					ubicacion.setMunicipio(StringUtils.trimToNull(ubicacionDto.getMunicipio()));
				}
				ubicacion.setPais(pais.getName());
				// The postal code is copied unchanged for every country.
				ubicacion.setCodigoPostal(ubicacionDto.getCodigoPostal());
				return ubicacion;
			};
			// Ubicaciones
			cp31.setUbicaciones(new Ubicaciones());
			for (CartaPorte20UbicacionExtra a : cartaPorte.getUbicaciones()) {
				Ubicacion ubicacion = new Ubicacion();
				ubicacion.setTipoUbicacion(a.getTipo());
				// Type, identifier, RFC and name of the remitente or destinatario are copied
				// without catalog mapping. The foreign tax id and residence become null when
				// blank.
				ubicacion.setIdUbicacion(a.getIdentificador());
				ubicacion.setRfcRemitenteDestinatario(a.getRfc());
				ubicacion.setNombreRemitenteDestinatario(a.getPersona());
				ubicacion.setNumRegIdTrib(StringUtils.trimToNull(a.getIdentificacionFiscal()));
				ubicacion.setResidenciaFiscal(StringUtils.trimToNull(a.getResidenciaFiscal()));
				// The date-time uses SatUtil.isoDateTimeFormatter, and the distance of each stop
				// always uses 2 decimals.
				ubicacion.setFechaHoraSalidaLlegada(a.getFecha().format(SatUtil.isoDateTimeFormatter));
				ubicacion.setDistanciaRecorrida(SatUtil.formatDecimals(2, a.getDistancia(), null));
				// The error is rethrown with the location identifier, so the message tells which
				// ubicación failed.
				try {
					// CartaPorte20UbicacionExtra is passed straight to the address builder, so it
					// carries the address fields itself. Figures are passed the same way.
					ubicacion.setDomicilio(fnToUbicacion31.apply(a));
				} catch (Exception e) {
					// The stack trace is printed, and only the message reaches the new exception,
					// which has no cause attached.
					e.printStackTrace();
					throw new RuntimeException("Error en la ubicación " + a.getIdentificador() + ": " + e.getMessage());
				}
				cp31.getUbicaciones().getUbicaciones().add(ubicacion);
			}
			// Mercancias
			cp31.setMercancias(new Mercancias());
			// NumTotalMercancias is taken from the DTO's count, not from the size of the
			// mercancías list.
			cp31.getMercancias().setNumTotalMercancias(Integer.toString(cartaPorte.getTotalMercancias()));
			// Weights use 3 decimals, here and for each mercancía's PesoEnKg.
			cp31.getMercancias().setPesoBrutoTotal(SatUtil.formatDecimals(3, cartaPorte.getTotalPeso(), null));
			cp31.getMercancias().setUnidadPeso(cartaPorte.getTotalPesoUnidad());
			cp31.getMercancias().setPesoNetoTotal("0.001");
			cp31.getMercancias().setMercancias(new ArrayList<>());
			// Each CartaPorte20MercanciaExtra becomes one Mercancia. Its SAT codes for goods and
			// unit are copied without a catalog check.
			for (CartaPorte20MercanciaExtra a : cartaPorte.getMercancias()) {
				Mercancia mercancia = new Mercancia();
				mercancia.setBienesTransp(a.getCodigoSat());
				mercancia.setClaveUnidad(a.getUnidadSat());
				mercancia.setUnidad(StringUtils.trimToNull(a.getUnidad()));
				mercancia.setDescripcion(a.getDescripcion());
				// Quantities use 6 decimals, both for the mercancía and for each
				// CantidadTransporta.
				mercancia.setCantidad(SatUtil.formatDecimals(6, a.getCantidad(), null));
				mercancia.setDimensiones(StringUtils.trimToNull(a.getDimensiones()));
				mercancia.setMaterialPeligroso(a.getMaterialPeligroso());
				// Hazardous-material fields are filled only when the goods are marked SI. The
				// packaging description is taken from the embalaje catalog.
				if (ConstantsHolder.SI.equals(a.getMaterialPeligroso())) {
					mercancia.setCveMaterialPeligroso(a.getMaterialPeligrosoSat());
					mercancia.setEmbalaje(a.getEmbalajeSat());
					mercancia.setDescripEmbalaje(DescriptionCatalog.findDescription(a.getEmbalajeSat(), PackagingTypeCatalog.packagingCodesPrimary));
				}
				mercancia.setPesoEnKg(SatUtil.formatDecimals(3, a.getPeso(), null));
				// Value and currency are written only for a positive value. That currency must
				// then exist in monMap.
				if (a.getValor() != null && NumericUtils.gtZero(a.getValor())) {
					MonedaDto moneda_m = monMap.get(a.getMoneda());
					mercancia.setValorMercancia(SatUtil.formatDecimals(moneda_m.getNoDecimales(), a.getValor(), null));
					mercancia.setMoneda(a.getMoneda());
				}
				mercancia.setFraccionArancelaria(StringUtils.trimToNull(a.getFraccionArancelariaSat()));
				// Each pedimento string becomes a DocumentacionAduanera entry of type Pedimento. A
				// null list adds no customs node at all.
				if (a.getPedimentos() != null) {
					mercancia.setDocumentacionAduanera(new ArrayList<>());
					for (String p : a.getPedimentos()) {
						DocumentacionAduanera pedimento = new DocumentacionAduanera();
						pedimento.setTipoDocumento(CustomsDocumentTypes.Pedimento.getName());
						pedimento.setNumPedimento(p);
						mercancia.getDocumentacionAduanera().add(pedimento);
					}
				}
				if (a.getCantidades() != null) {
					mercancia.setCantidadesTransporta(new ArrayList<>());
					// Each cantidad ties an origin and a destination identifier to a quantity.
					// CvesTransporte is always left unset.
					for (CartaPorte20MercanciaCantidadExtra b : a.getCantidades()) {
						CantidadTransporta daduanera = new CantidadTransporta();
						daduanera.setIdOrigen(b.getOrigen());
						daduanera.setIdDestino(b.getDestino());
						daduanera.setCantidad(SatUtil.formatDecimals(6, b.getCantidad(), null));
						daduanera.setCvesTransporte(null);
						mercancia.getCantidadesTransporta().add(daduanera);
					}
				}
				cp31.getMercancias().getMercancias().add(mercancia);
			}
			// Autotransporte
			Autotransporte autotransporte = new Autotransporte();
			cp31.getMercancias().setAutotransporte(autotransporte);
			autotransporte.setPermisoSCT(cartaPorte.getTipoPermisoSct());
			autotransporte.setNumPermisoSCT(cartaPorte.getNumeroPermisoSct());
			IdentificacionVehicular volumen = new IdentificacionVehicular();
			autotransporte.setIdentificacionVehicular(volumen);
			volumen.setConfigVehicular(cartaPorte.getConfigTransporte());
			volumen.setPlacaVM(cartaPorte.getAutotransporte().getPlaca());
			volumen.setAnioModeloVM(cartaPorte.getAutotransporte().getModelo());
			Seguros seguros = new Seguros();
			autotransporte.setSeguros(seguros);
			// Civil liability insurance is always copied. Environmental and cargo insurance are
			// set as insurer-and-policy pairs, only when their insurer is present.
			seguros.setAseguraRespCivil(cartaPorte.getAseguradoraRc());
			seguros.setPolizaRespCivil(cartaPorte.getPolizaRc());
			if (cartaPorte.getAseguradoraMa() != null) {
				seguros.setAseguraMedAmbiente(cartaPorte.getAseguradoraMa());
				seguros.setPolizaMedAmbiente(cartaPorte.getPolizaMa());
			}
			if (cartaPorte.getAseguradoraCarga() != null) {
				seguros.setAseguraCarga(cartaPorte.getAseguradoraCarga());
				seguros.setPolizaCarga(cartaPorte.getPolizaCarga());
			}
			if (cartaPorte.getPrimaCarga() != null) {
				// The insurance premium uses the invoice currency's decimals, not the goods'
				// currency.
				seguros.setPrimaSeguro(SatUtil.formatDecimals(moneda.getNoDecimales(), cartaPorte.getPrimaCarga(), null));
			}
			// The Remolques container is created only when remolqueUno exists, and the remolqueDos
			// block adds to that same container.
			if (cartaPorte.getRemolqueUno() != null) {
				autotransporte.setRemolques(new Remolques());
				Remolque remolque1 = new Remolque();
				// Subtipo is stored as "code/description", and only the part before the slash is
				// sent.
				remolque1.setSubTipoRem(StringUtils.substringBefore(cartaPorte.getRemolqueUno().getSubtipo(), "/"));
				remolque1.setPlaca(cartaPorte.getRemolqueUno().getPlaca());
				autotransporte.getRemolques().getRemolques().add(remolque1);
			}
			if (cartaPorte.getRemolqueDos() != null) {
				Remolque remolque2 = new Remolque();
				// The second trailer takes the same code-before-slash subtipo as the first.
				remolque2.setSubTipoRem(StringUtils.substringBefore(cartaPorte.getRemolqueDos().getSubtipo(), "/"));
				remolque2.setPlaca(cartaPorte.getRemolqueDos().getPlaca());
				autotransporte.getRemolques().getRemolques().add(remolque2);
			}
			// Builds one figure. A figure with the generic foreign RFC gets a foreign tax id and
			// fiscal residence instead of an RFC. Address errors are rethrown with the figure's
			// name.
			BiFunction<String, CartaPorte20FiguraExtra, TipoFigura> fnToFigura31 = (s, figura) -> {
				TipoFigura r = new TipoFigura();
				r.setTipoFigura(s);
				// NumLicencia is set only when a licence number is present, which leaves it out
				// for owners and lessors built by trailerFn.
				if (figura.getNumeroLicencia() != null) {
					r.setNumLicencia(figura.getNumeroLicencia());
				}
				r.setNombreFigura(figura.getNombre());
				if (!"XEXX010101000".equals(figura.getRfc())) {
					r.setRfcFigura(figura.getRfc());
				} else {
					r.setNumRegIdTribFigura(figura.getIdentificacionFiscal());
					r.setResidenciaFiscalFigura(figura.getResidenciaFiscal());
				}
				try {
					r.setDomicilio(fnToUbicacion31.apply(figura));
				} catch (Exception e) {
					// As with ubicaciones, only the message of the address error survives, now
					// prefixed with the figure's name.
					throw new RuntimeException("Error en la figura " + figura.getNombre() + ": " + e.getMessage());
				}
				// PartesTransporte is built only for figures that have a parts list. trailerFn
				// gives one to every owner and lessor.
				if (figura.getPartes() != null) {
					r.setPartesTransporte(new ArrayList<>());
					for (String a : figura.getPartes()) {
						PartesTransporte p = new PartesTransporte();
						p.setParteTransporte(a);
						r.getPartesTransporte().add(p);
					}
				}
				return r;
			};
			// LinkedHashMap keeps first-seen order, so owner and lessor figures come out in the
			// order autotransporte, remolque uno, remolque dos. Keying by name makes an owner of
			// several units appear once, with all of its parts listed.
			Map<String, CartaPorte20FiguraExtra> ownersMap = new LinkedHashMap<>(3);
			Map<String, CartaPorte20FiguraExtra> lessorsMap = new LinkedHashMap<>(3);
			// Agrupa propietarios y arrendadores con las partes de transporte que les corresponden
			Consumer<CartaPorte20TransporteExtra> trailerFn = a -> {
				// A unit with neither owner nor lessor adds no figure. When both are set, the
				// propietario wins and the unit counts as owned.
				if (a != null && (a.getPropietario() != null || a.getArrendador() != null)) {
					Map<String, CartaPorte20FiguraExtra> memDeposituuh = a.getPropietario() != null ? ownersMap : lessorsMap;
					String name = ObjectUtils.firstNonNull(a.getPropietario(), a.getArrendador());
					if (!memDeposituuh.containsKey(name)) {
						// Only the first unit seen for a name supplies the RFC and address; later
						// units with the same name only add their part. For example, one owner of
						// a tractocamión and a semirremolque yields one figure with two parts.
						CartaPorte20FiguraExtra _fig = new CartaPorte20FiguraExtra();
						_fig.setRfc(a.getRfc());
						_fig.setNombre(name);
						_fig.setIdentificacionFiscal(a.getIdentificacionFiscal());
						_fig.setResidenciaFiscal(a.getResidenciaFiscal());
						_fig.setCalle(a.getCalle());
						_fig.setExterior(a.getExterior());
						_fig.setInterior(a.getInterior());
						_fig.setColonia(a.getColonia());
						_fig.setLocalidad(a.getLocalidad());
						_fig.setReferencia(a.getReferencia());
						_fig.setMunicipio(a.getMunicipio());
						_fig.setEstado(a.getEstado());
						_fig.setPais(a.getPais());
						_fig.setCodigoPostal(a.getCodigoPostal());
						_fig.setPartes(new ArrayList<>());
						memDeposituuh.put(name, _fig);
					}
					// The switch maps the stored vehicle description to a part code. A null tipo
					// makes the String switch throw a NullPointerException, and an unlisted tipo
					// adds no part.
					switch (a.getTipo()) {
					case "Vehículo Ligero":
						memDeposituuh.get(name).getPartes().add(VehicleType.lightCargoVehicle.getName());
						break;
					case "Tractocamión":
						memDeposituuh.get(name).getPartes().add(VehicleType.tractorTruck.getName());
						break;
					case "Remolque":
						memDeposituuh.get(name).getPartes().add(VehicleType.trailer.getName());
						break;
					case "Semirremolque":
						memDeposituuh.get(name).getPartes().add(VehicleType.semiTrailer.getName());
						break;
					case "Camión Unitario":
						memDeposituuh.get(name).getPartes().add(VehicleType.singleTruck.getName());
						break;
					case "Camión-Remolque":
						memDeposituuh.get(name).getPartes().add(VehicleType.truck.getName());
						break;
					case "Grúa de Pluma":
					case "Grúa de Plataforma":
					case "Otro Tipo de Gruas":
						memDeposituuh.get(name).getPartes().add(VehicleType.crane.getName());
						break;
					case "Vehículo de Gran Peso":
						throw new RuntimeException("No hay parte de transporte para vehículo de gran carga");
					default:
						break;
					}
				}
			};
			// The call order decides the order of the owner and lessor figures in the XML.
			trailerFn.accept(cartaPorte.getAutotransporte());
			trailerFn.accept(cartaPorte.getRemolqueUno());
			trailerFn.accept(cartaPorte.getRemolqueDos());
			// Figuras
			cp31.setFiguraTransporte(new FiguraTransporte());
			// Figures are emitted as operators first, then owners, lessors and notified parties.
			// operadorUno is required, since it is passed without a null check.
			cp31.getFiguraTransporte().getTiposFigura().add(fnToFigura31.apply(OperatorRole.operator.getName(), cartaPorte.getOperadorUno()));
			// A second operator and up to two notified parties are added only when present, each
			// built by the same figure function.
			if (cartaPorte.getOperadorDos() != null) {
				cp31.getFiguraTransporte().getTiposFigura().add(fnToFigura31.apply(OperatorRole.operator.getName(), cartaPorte.getOperadorDos()));
			}
			// Owners and lessors come from the maps filled by trailerFn, so the figure function
			// must run after the three trailerFn calls.
			for (CartaPorte20FiguraExtra a : ownersMap.values()) {
				cp31.getFiguraTransporte().getTiposFigura().add(fnToFigura31.apply(OperatorRole.owner.getName(), a));
			}
			for (CartaPorte20FiguraExtra a : lessorsMap.values()) {
				cp31.getFiguraTransporte().getTiposFigura().add(fnToFigura31.apply(OperatorRole.lessor.getName(), a));
			}
			if (cartaPorte.getNotificadoUno() != null) {
				cp31.getFiguraTransporte().getTiposFigura().add(fnToFigura31.apply(OperatorRole.notified.getName(), cartaPorte.getNotificadoUno()));
			}
			if (cartaPorte.getNotificadoDos() != null) {
				cp31.getFiguraTransporte().getTiposFigura().add(fnToFigura31.apply(OperatorRole.notified.getName(), cartaPorte.getNotificadoDos()));
			}
			// Hands the grouped owners and lessors back to the caller through args.
			args.put("_return_cartaporte_props_", ownersMap);
			args.put("_return_cartaporte_arres_", lessorsMap);
		}
		// Carta porte 3.0 or 3.1, as the carta porte invoice screen stores it
		if (xDatos.has("cartaPorte30")) {
			c.addNamespace(CartaPorte30.NAMESPACE_PREFIX, CartaPorte30.NAMESPACE_URI, CartaPorte30.SCHEMA_LOCATION);
			// The else-if makes cartaPorte30 win over cartaPorte31 when both keys exist. The
			// cartaPorte31 branch replaces any CartaPorte31 already attached from the "cartaPorte"
			// key, since both use the same setter.
			c.getComplemento().setCartaPorte30(CartaPorteBuilder.buildCartaPorte(gCxt, monMap, moneda, xDatos));
		} else if (xDatos.has("cartaPorte31")) {
			c.addNamespace(CartaPorte.PREFIX, CartaPorte.NAMESPACE_URI, CartaPorte.SCHEMA_LOCATION);
			c.getComplemento().setCartaPorte31(CartaPorteBuilder2.build(gCxt, monMap, moneda, xDatos));
		}
		// Addenda
		if (xDatos.has("addenda")) {
			c.setAddenda(new Addenda());
			c.getAddenda().setChildren(new ArrayList<>());
			// The addenda JSON nests its elements under "v" and then "eles". Each top-level
			// element becomes a direct child of the Addenda.
			JSONArray eles = xDatos.getJSONObject("addenda").getJSONObject("v").getJSONArray("eles");
			for (int i = 0; i < eles.length(); i++) {
				// A null parent keeps buildAddendaElement from attaching the node itself, so the
				// returned node is added here exactly once.
				c.getAddenda().getChildren().add(buildAddendaElement(null, eles.getJSONObject(i)));
			}
		}
		// Sello
		if (pkey != null) {
			// Signing comes last because the cadena original is derived from the finished
			// Comprobante. Any node changed after signing would no longer match the Sello.
			c.setSello(CertificateUtils.signSha256(CfdiXml.cadenaOriginal(c), pkey));
		}
		return c;
	}

	/**
	 * Turns one addenda JSON node into a GenericNode, added to the parent when there is one. Keys are: "p" for an optional prefix, "n"
	 * for the required name, "cv" for a required boolean saying whether "v" holds a text value,
	 * and "atrs" for a list of {p, n, v} attributes.
	 */
	private static GenericNode buildAddendaElement(GenericNode parent, JSONObject xAddenda) {
		GenericNode ele = new GenericNode();
		// The element is attached to its parent before its own fields are filled, so siblings keep
		// the order of the JSON array.
		if (parent != null) {
			if (parent.getChildren() == null) {
				parent.setChildren(new ArrayList<>());
			}
			parent.getChildren().add(ele);
		}
		// optString with a null default leaves the prefix null when "p" is absent, rather than an
		// empty string.
		ele.setPrefix(xAddenda.optString("p", null));
		ele.setName(xAddenda.getString("n"));
		// When "cv" is true the element takes the text of "v". When it is false, "v" is ignored. A
		// missing "cv" makes getBoolean throw.
		if (xAddenda.getBoolean("cv")) {
			ele.setText(xAddenda.getString("v"));
		}
		if (xAddenda.has("atrs")) {
			ele.setAttributes(new ArrayList<>());
			JSONArray atrs = xAddenda.getJSONArray("atrs");
			for (int i = 0; i < atrs.length(); i++) {
				JSONObject atr = atrs.getJSONObject(i);
				// Attributes keep array order as (prefix, name, value) triples. An attribute
				// without "n" or "v" makes getString throw.
				ele.getAttributes().add(Triple.of(atr.optString("p", null), atr.getString("n"), atr.getString("v")));
			}
		}
		if (xAddenda.has("eles")) {
			JSONArray eles = xAddenda.getJSONArray("eles");
			for (int i = 0; i < eles.length(); i++) {
				// The return value is not needed here, because the recursive call attaches the
				// child to ele itself.
				buildAddendaElement(ele, eles.getJSONObject(i));
			}
		}
		return ele;
	}

	/**
	 * Reads a stamped comprobante back into an ingreso DTO. The TimbreFiscalDigital must be
	 * present, since its UUID is read without a check. Local ids are zeroed, the status is
	 * Pendiente and the record is flagged as imported.
	 */
	public static FacturacionIngresoDto toIngresoDto(Comprobante x) {
		if (x == null) {
			throw new NullPointerException("cfd is null");
		}
		// The categoría is decided in this order: global information, then the comprobante type,
		// then, for the remaining types, donatarias, carta porte, and an iedu complement on any
		// concept. Anything else stays Factura.
		String tipo = MovementTypes.catalog.find(x.getTipoDeComprobante()).getDescription();
		String categoria = "Factura";
		if (x.getInformacionGlobal() != null) {
			categoria = "Global";
		} else if ("egreso".equals(tipo)) {
			categoria = "Nota de Crédito";
		} else if ("traslado".equals(tipo)) {
			categoria = "Carta Porte";
		} else if ("nomina".equals(tipo)) {
			categoria = "Nómina";
		} else if ("pago".equals(tipo)) {
			categoria = "Pago";
		} else if (x.getComplemento() != null) {
			if (x.getComplemento().getDonatarias() != null) {
				categoria = "Donativo";
			} else if (x.getComplemento().getCartaPorte31() != null) {
				categoria = "Carta Porte";
			} else {
				for (ConceptoCFDI40 b : x.getConceptos()) {
					if (b.getComplementoConcepto() != null && b.getComplementoConcepto().getInstEducativas() != null) {
						categoria = "Escuelas";
						break;
					}
				}
			}
		}
		// The regimen descriptions are stored under "rf" and "rf_rec", the keys buildCfdi
		// reads, so the extra JSON survives a round trip.
		JSONObject xDatos = new JSONObject().put("rf", DescriptionCatalog.findKey(x.getEmisor().getRegimenFiscal(), TaxRegimeCatalog.catalog)).put("rf_rec", DescriptionCatalog.findKey(x.getReceptor().getRegimenFiscal(), TaxRegimeCatalog.catalog));
		FacturacionIngresoDto f = new FacturacionIngresoDto();
		f.setModalidad("CFDI 4.0");
		f.setPersonaId(0);
		f.setDomicilioId(0);
		f.setAgenteVentasId(0);
		f.setUso(DescriptionCatalog.findKey(x.getReceptor().getUsoCfdi(), ExpenseTypeCatalog.catalog));
		f.setCategoria(categoria);
		f.setStatus("Pendiente");
		// Fecha is parsed with FormatUtils.TimestampSatFormat. Amounts below are parsed with
		// SatUtil.DECIMAL_FORMAT, whatever the currency's decimal count.
		f.setFechaExpedicion(FormatUtils.parse(FormatUtils.TimestampSatFormat, x.getFecha()));
		f.setFechaCancelacion(null);
		f.setSerie(StringUtils.trimToEmpty(x.getSerie()));
		f.setFolio(StringUtils.trimToEmpty(x.getFolio()));
		f.setFormaPago(DescriptionCatalog.findKey(x.getFormaPago(), PaymentFormCatalog.catalog));
		f.setCondicionesPago(StringUtils.trimToNull(x.getCondicionesDePago()));
		f.setTipoComprobante(MovementTypes.catalog.find(x.getTipoDeComprobante()).getDescription());
		f.setExportacion(DescriptionCatalog.findKey(x.getExportacion(), DispositionTypeCatalog.catalog));
		f.setMetodoPago(DescriptionCatalog.findKey(x.getMetodoPago(), PaymentCatalog.REGISTRY));
		f.setCuentaPago(null);
		f.setLugarExpedicion(x.getLugarExpedicion());
		f.setDescuento(FormatUtils.parse(SatUtil.DECIMAL_FORMAT, x.getDescuento()));
		f.setMotivoDescuento("");
		f.setMoneda(StringUtils.trimToEmpty(x.getMoneda()));
		f.setTipoCambio(FormatUtils.parse(SatUtil.DECIMAL_FORMAT, x.getTipoCambio()));
		f.setSubtotal(FormatUtils.parse(SatUtil.DECIMAL_FORMAT, x.getSubTotal()));
		f.setTotal(FormatUtils.parse(SatUtil.DECIMAL_FORMAT, x.getTotal()));
		f.setTotalLetra("");
		f.setConfirmacion(StringUtils.trimToNull(x.getConfirmacion()));
		f.setXmlId(0);
		// The UUID comes from the TimbreFiscalDigital, so the Complemento and its Tfd must both be
		// present.
		f.setUuid(x.getComplemento().getTfd().getUuid());
		f.setImportado(true);
		f.setEnviado(null);
		f.setFoliosCfdiId(0);
		// The XML's NoCertificado fills both certificadoEmisor and noCertificado.
		f.setCertificadoEmisor(x.getNoCertificado());
		f.setDonatariaId(0);
		f.setDonatariaObjetoSocialId(0);
		f.setNominaId(0);
		f.setNominaFechaInicialPago(null);
		f.setNominaFechaFinalPago(null);
		f.setSello(x.getSello());
		f.setNoCertificado(x.getNoCertificado());
		f.setCertificado(x.getCertificado());
		f.setFolioFiscalOrig(null);
		f.setSerieFolioFiscalOrig(null);
		f.setFechaFolioFiscalOrig(null);
		f.setMontoFolioFiscalOrig(null);
		f.setEmisor(new PersonaDto());
		f.getEmisor().setNombre(StringUtils.trimToEmpty(x.getEmisor().getNombre()));
		f.getEmisor().setRfc(x.getEmisor().getRfc());
		f.getEmisor().setCurp("");
		f.setReceptor(new PersonaDto());
		f.getReceptor().setNombre(StringUtils.trimToEmpty(x.getReceptor().getNombre()));
		f.getReceptor().setRfc(x.getReceptor().getRfc());
		f.getReceptor().setRegimenesFiscales(DescriptionCatalog.findKey(x.getReceptor().getRegimenFiscal(), TaxRegimeCatalog.catalog));
		f.getReceptor().setCurp("");
		f.getReceptor().setUsoPredeterminado(f.getUso());
		DomicilioFiscalDto df = new DomicilioFiscalDto();
		df.setCodigoPostal(x.getReceptor().getDomicilioFiscal());
		f.setDomicilioReceptor(df);
		// Factura global
		if (x.getInformacionGlobal() != null) {
			// The global block is stored under the same keys buildCfdi reads, with anio parsed to
			// an int, so a rebuild reproduces InformacionGlobal.
			xDatos.put("global", new JSONObject().put("periodicidad", DescriptionCatalog.findKey(x.getInformacionGlobal().getPeriodicidad(), PeriodicidadSat.catalog)).put("meses", DescriptionCatalog.findKey(x.getInformacionGlobal().getMeses(), MesesSat.catalog)).put("anio", Integer.parseInt(x.getInformacionGlobal().getAnio())));
		}
		f.setExtra(xDatos.toString());
		for (ConceptoCFDI40 i : x.getConceptos()) {
			PartidaIngresoDto b = new PartidaIngresoDto();
			// This reverses the concept mapping in buildCfdi: getBase is the ClaveProdServ and
			// getRate is the ClaveUnidad.
			b.setCodigoSat(i.getBase());
			b.setUnidadSat(i.getRate());
			b.setCantidad(FormatUtils.parse(SatUtil.DECIMAL_FORMAT, i.getCantidad()));
			b.setCodigo(StringUtils.trimToNull(i.getNoIdentificacion()));
			b.setUnidad(StringUtils.trimToEmpty(i.getUnidad()));
			b.setDescripcion(i.getDescripcion());
			b.setComentarios(null);
			b.setCostoUnitario(FormatUtils.parse(SatUtil.DECIMAL_FORMAT, i.getValorUnitario()));
			b.setImporte(FormatUtils.parse(SatUtil.DECIMAL_FORMAT, i.getImporte()));
			b.setDescuento(FormatUtils.parse(SatUtil.DECIMAL_FORMAT, i.getAmount()));
			b.setObjetoImpuesto(DescriptionCatalog.findKey(i.getObjetoImp(), TaxObjectType.catalog));
			// inmuebleId and ieduId are zero. An IEDU complement in the XML is therefore not
			// linked to any record, and buildCfdi attaches none when rebuilding.
			b.setInmuebleId(0);
			b.setInmueblePredial(i.getFactor());
			b.setIeduId(0);
			// Concept taxes come back as JSON, or null when the concept had no Impuestos node.
			b.setImpuestos(buildConceptoImpuestosJson(i));
			f.getPartidas().add(b);
		}
		// Relacionados
		if (x.getCfdiRelacionados() != null) {
			f.setRelaciones(new ArrayList<>());
			// Group numbers are rebuilt from position, starting at 1. This mirrors the grupo field
			// that buildCfdi groups on. UUIDs are uppercased so they compare equal to
			// stored ones.
			for (int i = 0; i < x.getCfdiRelacionados().size(); i++) {
				CfdiRelacionadosCFDI a = x.getCfdiRelacionados().get(i);
				String tipoRelacion = DescriptionCatalog.findKey(a.getTipoRelacion(), RelationTypeCatalog.catalog);
				int grupo = i + 1;
				for (String d : a.getUuids()) {
					CfdiRelacionadoDto h = new CfdiRelacionadoDto();
					h.setTipoRelacion(tipoRelacion);
					h.setDestinoUuid(d.toUpperCase());
					h.setGrupo(grupo);
					f.getRelaciones().add(h);
				}
			}
		}
		// Document taxes and implocal taxes are merged into one JSON. The local ones are the
		// entries carrying "l" true.
		f.setImpuestos(buildImpuestosJson(x));
		// Nomina
		if (x.getComplemento() != null && x.getComplemento().getNominas() != null) {
			// readNominas overwrites the receptor's CURP, so it must run after f.getReceptor() is
			// set above.
			readNominas(x.getComplemento().getNominas(), f);
		}
		// Pagos
		if (x.getComplemento() != null && x.getComplemento().getPagos() != null) {
			f.setPagos(new ArrayList<PagoIngresoDto>());
			// Each Pago20 becomes a PagoIngresoDto with zero account ids. On rebuild, buildCfdi
			// writes the account fields only for a positive id, so those fields are not written
			// again.
			for (Pago20 a : x.getComplemento().getPagos().getPagos()) {
				PagoIngresoDto b = new PagoIngresoDto();
				b.setIngresoId(0);
				b.setFechaPago(FormatUtils.parse(FormatUtils.TimestampSatFormat, a.getFechaPago()));
				b.setFormaPago(DescriptionCatalog.findKey(a.getFormaDePagoP(), PaymentFormCatalog.catalog));
				b.setMoneda(a.getMonedaP());
				b.setTipoCambio(FormatUtils.parse(SatUtil.DECIMAL_FORMAT, a.getTipoCambioP()));
				b.setMonto(FormatUtils.parse(SatUtil.DECIMAL_FORMAT, a.getMonto()));
				b.setNumeroOperacion(StringUtils.trimToEmpty(a.getNumOperacion()));
				b.setCuentaEmisorId(0);
				b.setCuentaEmisorCuenta(StringUtils.trimToNull(a.getCtaOrdenante()));
				b.setCuentaEmisorBancoRfc(StringUtils.trimToNull(a.getRfcEmisorCtaOrd()));
				b.setCuentaEmisorBancoNombre(StringUtils.trimToNull(a.getNomBancoOrdExt()));
				b.setCuentaReceptorId(0);
				b.setCuentaReceptorCuenta(StringUtils.trimToNull(a.getCtaBeneficiario()));
				b.setCuentaReceptorBancoRfc(StringUtils.trimToNull(a.getRfcEmisorCtaBen()));
				b.setTipoCadena(DescriptionCatalog.findKey(a.getTipoCadPago(), SpeiCatalog.TRANSFER_REGISTRY));
				b.setCertificadoPago(StringUtils.trimToNull(a.getCertPago()));
				b.setCadenaPago(StringUtils.trimToNull(a.getCadPago()));
				b.setSelloPago(StringUtils.trimToNull(a.getSelloPago()));
				b.setImpuestos(buildPagoImpuestosJson(a));
				if (a.getDoctosRelacionados() != null && a.getDoctosRelacionados().size() > 0) {
					b.setMovs(new ArrayList<MovimientoPagoIngresoDto>());
					for (DoctoRelacionado c : a.getDoctosRelacionados()) {
						MovimientoPagoIngresoDto d = new MovimientoPagoIngresoDto();
						d.setPagoIngresoId(0);
						d.setIngresoId(0);
						d.setIngresoModalidad(null);
						// The related UUID is uppercased, like relation UUIDs, and
						// IngresoModalidad is cleared.
						d.setIngresoUuid(StringUtils.upperCase(c.getIdDocumento()));
						d.setIngresoSerie(c.getSerie());
						d.setIngresoFolio(c.getFolio());
						d.setIngresoMoneda(c.getMonedaDR());
						// EquivalenciaDr is parsed with ExcelFormat. A missing parcialidad
						// defaults to 1, and missing balances default to zero.
						d.setTipoCambio(c.getEquivalenciaDR() != null ? FormatUtils.parse(FormatUtils.ExcelFormat, c.getEquivalenciaDR()) : null);
						d.setParcialidad(c.getNumParcialidad() != null ? Integer.parseInt(c.getNumParcialidad()) : 1);
						d.setSaldoAnterior(c.getImpSaldoAnt() != null ? NumericUtils.newBg(c.getImpSaldoAnt()) : NumericUtils.ZERO);
						d.setImportePagado(c.getImpPagado() != null ? NumericUtils.newBg(c.getImpPagado()) : NumericUtils.ZERO);
						d.setSaldoInsoluto(c.getImpSaldoInsoluto() != null ? NumericUtils.newBg(c.getImpSaldoInsoluto()) : NumericUtils.ZERO);
						d.setObjetoImpuesto(DescriptionCatalog.findKey(c.getObjetoImpDR(), TaxObjectType.catalog));
						d.setImpuestos(buildMovimientoImpuestosJson(c));
						b.getMovs().add(d);
					}
				}
				f.getPagos().add(b);
			}
		}
		return f;
	}

	/**
	 * Merges the Nomina 1.2 complements of a received CFDI into the payroll DTOs of f. Shared by
	 * the CFDI 4.0 and 3.3 readers.
	 */
	static void readNominas(List<Nomina12> nominas, FacturacionIngresoDto f) {
		// The complements are copied into a new list, so sorting does not reorder the caller's
		// list.
		List<Nomina12> listNomina = new ArrayList<>();
		for (Nomina12 n : nominas) {
			listNomina.add(n);
		}
		Collections.sort(listNomina, new FechaExpedicionComparator());
		// The last complement in FechaExpedicionComparator's order supplies the employee and
		// header data. An empty list makes get(-1) throw.
		Nomina12 c = listNomina.get(listNomina.size() - 1);
		// This overwrites the receptor CURP on f, so f.getReceptor() must already exist.
		f.getReceptor().setCurp(c.getReceptor().getCurp());
		EmpleadoNominaDto empleado = new EmpleadoNominaDto();
		empleado.setId(0);
		empleado.setPersonaId(0);
		empleado.setNombre(null);
		empleado.setPaterno(null);
		empleado.setMaterno(null);
		// A non-numeric employee number keeps only its digits; "EMP-0042" becomes 42. A value
		// with no digits at all makes parseInt throw.
		try {
			empleado.setNumero(Integer.parseInt(c.getReceptor().getNumEmpleado()));
		} catch (NumberFormatException ex) {
			StringBuilder n = new StringBuilder();
			for (char z : c.getReceptor().getNumEmpleado().toCharArray()) {
				if (Character.isDigit(z)) {
					n.append(z);
				}
			}
			empleado.setNumero(Integer.parseInt(n.toString()));
		}
		// Sex, birth state and birth date are derived from the employee's CURP.
		empleado.setSexo(CurpGenerator.genderOf(c.getReceptor().getCurp()));
		empleado.setEstadoNacimiento(CurpGenerator.stateOf(c.getReceptor().getCurp()));
		empleado.setFechaNacimiento(CurpGenerator.birthDateOf(c.getReceptor().getCurp()));
		empleado.setFechaIngreso(LocalDateUtils.parseDate(LocalDateUtils.SimpleDateFormatGuion, c.getReceptor().getFechaInicioRelLaboral()));
		empleado.setRegimenFiscal(c.getReceptor().getTipoRegimen());
		// Fields the XML does not carry are set to empty strings, zero or false rather than null.
		empleado.setRegistroPatronal("");
		empleado.setSindicalizado(false);
		empleado.setImss(StringUtils.trimToEmpty(c.getReceptor().getNumSeguridadSocial()));
		empleado.setInfonavit("");
		empleado.setFonacot("");
		empleado.setDepartamento(StringUtils.trimToEmpty(c.getReceptor().getDepartamento()));
		empleado.setPuesto(StringUtils.trimToEmpty(c.getReceptor().getPuesto()));
		empleado.setTipoContrato(StringUtils.trimToEmpty(c.getReceptor().getTipoContrato()));
		// TipoJornada is optional and becomes "" when absent. PeriodicidadPago must exist in the
		// catalog, since find's result is dereferenced.
		empleado.setJornada(StringUtils.isNotEmpty(c.getReceptor().getTipoJornada()) ? WorkdayTypeCatalog.catalog.find(c.getReceptor().getTipoJornada()).getDescription() : "");
		empleado.setPeriodicidad(PeriodicityCatalog.catalog.find(c.getReceptor().getPeriodicidadPago()).getDescription());
		empleado.setClabe(StringUtils.trimToEmpty(c.getReceptor().getCuentaBancaria()));
		empleado.setBanco(StringUtils.trimToEmpty(c.getReceptor().getBanco()));
		empleado.setDiasAguinaldo(0);
		empleado.setTablaVacaciones("");
		empleado.setZonaEconomica("");
		// Placeholder values that make the employee use the defaults for CFDI settings.
		empleado.setCfdiSerie("<Usar Predeterminado>");
		empleado.setCfdiFormaPago("<Usar Predeterminado>");
		empleado.setCfdiCondicionesPago("<Usar Predeterminado>");
		empleado.setCfdiMetodoPago("<Usar Predeterminado>");
		empleado.setCfdiCuentaPago("<Usar Predeterminado>");
		// Without a start date, the default date is used so that antigüedad can still be
		// parsed.
		if (empleado.getFechaIngreso() == null) {
			empleado.setFechaIngreso(LocalDate.of(1900, Month.JANUARY, 1));
		}
		NominaDto nomina = new NominaDto();
		nomina.setId(0);
		// An imported nomina is always recorded as ORDINARIA, whatever type the XML declared.
		nomina.setTipo(PayrollTypeCatalog.ordinary.getDescription());
		// The three payment dates are required, because LocalDate.parse throws on a missing or
		// malformed value.
		nomina.setFechaPago(LocalDate.parse(c.getFechaPago(), LocalDateUtils.SimpleDateFormatGuion));
		nomina.setFechaInicialPago(LocalDate.parse(c.getFechaInicialPago(), LocalDateUtils.SimpleDateFormatGuion));
		nomina.setFechaFinalPago(LocalDate.parse(c.getFechaFinalPago(), LocalDateUtils.SimpleDateFormatGuion));
		nomina.setDiasPagados(FormatUtils.parse(SatUtil.DECIMAL_FORMAT, c.getNumDiasPagados()));
		nomina.setAntiguedad(SatUtil.parseWeeksDuration(LocalDateUtils.fromLocalDate(empleado.getFechaIngreso()), c.getReceptor().getAntiguedad()));
		nomina.setSalarioDiarioIntegrado(NumericUtils.safeBg(FormatUtils.parse(SatUtil.DECIMAL_FORMAT, c.getReceptor().getSalarioDiarioIntegrado())));
		nomina.setSalarioBaseCotizacion(NumericUtils.safeBg(FormatUtils.parse(SatUtil.DECIMAL_FORMAT, c.getReceptor().getSalarioBaseCotApor())));
		// RegistroPatronal comes from the emisor block of the chosen complement. The employee
		// record itself gets an empty registro.
		nomina.setRegistroPatronal(c.getEmisor().getRegistroPatronal());
		Map<String, PercepcionDto> percMap = new HashMap<>();
		Map<String, DeduccionDto> deduMap = new HashMap<>();
		Map<String, IncapacidadDto> incapMap = new HashMap<>();
		Map<String, HoraExtraDto> horasMap = new HashMap<>();
		List<PercepcionDto> percepciones = new ArrayList<>();
		List<DeduccionDto> deducciones = new ArrayList<>();
		// incapacidades, horasExtras, metadatos and compensacionDto stay null unless some
		// complement has that data. percepciones and deducciones are always non-null lists,
		// possibly empty.
		List<IncapacidadDto> incapacidades = null;
		List<HoraExtraDto> horasExtras = null;
		Map<String, String> metadatos = null;
		CompensacionNominaDto compensacionDto = null;
		// Every Nomina complement is merged into one set of DTOs. Percepciones and deducciones
		// are keyed by their clave, otros pagos by the SAT clave derived from their tipo, and
		// incapacidades by tipo. Repeated keys add their amounts to the first DTO created, so
		// a clave that appears in two complements yields one row with the summed importes.
		for (int i = 0; i < listNomina.size(); i++) {
			c = listNomina.get(i);
			if (c.getPercepciones() != null) {
				for (Percepcion b : c.getPercepciones().getPercepciones()) {
					BigDecimal importeGravado = FormatUtils.parse(SatUtil.DECIMAL_FORMAT, b.getImporteGravado());
					BigDecimal importeExento = FormatUtils.parse(SatUtil.DECIMAL_FORMAT, b.getImporteExento());
					PercepcionDto d = percMap.get(b.getClave());
					if (d == null) {
						d = new PercepcionDto();
						d.setId(0);
						d.setNominaId(0);
						d.setClave(b.getClave());
						d.setDescripcion(b.getConcepto());
						d.setSatClave(b.getTipoPercepcion());
						d.setImporteGravado(NumericUtils.ZERO);
						d.setImporteExento(NumericUtils.ZERO);
						percepciones.add(d);
						percMap.put(b.getClave(), d);
					}
					d.setImporteGravado(NumericUtils.bgAdd(d.getImporteGravado(), importeGravado));
					d.setImporteExento(NumericUtils.bgAdd(d.getImporteExento(), importeExento));
					// Overtime rows are merged by tipo across every horas-extra percepción. For
					// example, two rows of one tipo with 2 days and 4 hours each become one row
					// with 4 days and 8 hours, with their importes summed.
					if (PerceptionTypeCatalog.overtimePay.getName().equals(b.getTipoPercepcion())) {
						if (horasExtras == null) {
							horasExtras = new ArrayList<>();
						}
						for (HorasExtra a : b.getHorasExtra()) {
							// Días and horas must parse as ints, or the import fails with a
							// NumberFormatException.
							int dias = Integer.parseInt(a.getDias());
							int horas = Integer.parseInt(a.getHorasExtra());
							BigDecimal importe = FormatUtils.parse(SatUtil.DECIMAL_FORMAT, a.getImportePagado());
							HoraExtraDto e = horasMap.get(a.getTipoHoras());
							if (e == null) {
								e = new HoraExtraDto();
								e.setId(0);
								e.setNominaId(0);
								e.setDias(0);
								e.setTipo(a.getTipoHoras());
								e.setHoras(0);
								e.setImporte(NumericUtils.ZERO);
								horasExtras.add(e);
								horasMap.put(a.getTipoHoras(), e);
							}
							e.setDias(e.getDias() + dias);
							e.setHoras(e.getHoras() + horas);
							e.setImporte(NumericUtils.bgAdd(e.getImporte(), importe));
						}
					}
				}
			}
			// An otro pago is stored as a percepción with its whole importe counted as exento.
			// Because it is keyed by SAT clave, two otros pagos of the same tipo merge even if
			// their own claves differ.
			if (c.getOtrosPagos() != null) {
				for (OtroPago b : c.getOtrosPagos()) {
					BigDecimal importe = FormatUtils.parse(SatUtil.DECIMAL_FORMAT, b.getImporte());
					String satClave = PerceptionTypeCatalog.toOperationCode(b.getTipoOtroPago());
					// percMap is shared with percepciones. It is keyed by their clave there and by
					// the SAT clave here.
					PercepcionDto d = percMap.get(satClave);
					if (d == null) {
						d = new PercepcionDto();
						d.setId(0);
						d.setNominaId(0);
						d.setClave(b.getClave());
						d.setDescripcion(b.getConcepto());
						d.setSatClave(satClave);
						d.setImporteGravado(NumericUtils.ZERO);
						d.setImporteExento(NumericUtils.ZERO);
						percepciones.add(d);
						percMap.put(satClave, d);
					}
					d.setImporteExento(NumericUtils.bgAdd(d.getImporteExento(), importe));
					// Only the last otro pago carrying a subsidio or a compensación is kept.
					// Metadata is replaced, not merged.
					if (b.getSubsidio() != null) {
						metadatos = new HashMap<>();
						metadatos.put("SubEmpl", b.getSubsidio().getSubsidioCausado());
					} else if (b.getCompensacion() != null) {
						compensacionDto = new CompensacionNominaDto();
						compensacionDto.setId(0);
						compensacionDto.setEmpleadoId(0);
						compensacionDto.setCalculoId(0);
						compensacionDto.setNominaId(0);
						compensacionDto.setAnio(Integer.parseInt(b.getCompensacion().getAnio()));
						compensacionDto.setSaldoFavor(FormatUtils.parse(SatUtil.DECIMAL_FORMAT, b.getCompensacion().getSaldoAFavor()));
						// Monto is the otro pago's full importe, stored beside the saldo and
						// remanente from the compensación node.
						compensacionDto.setMonto(importe);
						compensacionDto.setRemanente(FormatUtils.parse(SatUtil.DECIMAL_FORMAT, b.getCompensacion().getRemanenteSalFav()));
					}
				}
			}
			if (c.getDeducciones() != null) {
				// Deducciones come back with the full importe in the exento field and zero
				// gravado. buildCfdi adds the two fields together, so the total is
				// preserved.
				for (Deduccion b : c.getDeducciones().getDeducciones()) {
					BigDecimal importe = FormatUtils.parse(SatUtil.DECIMAL_FORMAT, b.getImporte());
					DeduccionDto d = deduMap.get(b.getClave());
					if (d == null) {
						d = new DeduccionDto();
						d.setId(0);
						d.setNominaId(0);
						d.setClave(b.getClave());
						d.setDescripcion(b.getConcepto());
						d.setSatClave(b.getTipoDeduccion());
						d.setImporteGravado(NumericUtils.ZERO);
						d.setImporteExento(NumericUtils.ZERO);
						deducciones.add(d);
						deduMap.put(b.getClave(), d);
					}
					d.setImporteExento(NumericUtils.bgAdd(d.getImporteExento(), importe));
				}
			}
			if (c.getIncapacidades() != null) {
				if (incapacidades == null) {
					incapacidades = new ArrayList<>();
				}
				for (Incapacidad b : c.getIncapacidades()) {
					int dias = Integer.parseInt(b.getDiasIncapacidad());
					BigDecimal descuento = FormatUtils.parse(SatUtil.DECIMAL_FORMAT, b.getImporteMonetario());
					// The map key is the raw tipo, while the stored tipo is zero-padded, matching
					// the padding buildCfdi applies.
					IncapacidadDto e = incapMap.get(b.getTipoIncapacidad());
					if (e == null) {
						e = new IncapacidadDto();
						e.setId(0);
						e.setNominaId(0);
						e.setDias(0);
						e.setTipo(SatUtil.padLeadingZero(b.getTipoIncapacidad()));
						e.setDescuento(NumericUtils.ZERO);
						incapacidades.add(e);
						incapMap.put(b.getTipoIncapacidad(), e);
					}
					e.setDias(e.getDias() + dias);
					e.setDescuento(NumericUtils.bgAdd(e.getDescuento(), NumericUtils.safeBg(descuento)));
				}
			}
			// These setters run on every pass with the same objects, so after the last pass f
			// holds the fully merged lists.
			f.setEmpleadoDto(empleado);
			f.setNominaDto(nomina);
			f.setPercepciones(percepciones);
			f.setDeducciones(deducciones);
			f.setIncapacidades(incapacidades);
			f.setHorasExtras(horasExtras);
			f.setMetadatos(metadatos);
			f.setCompensacion(compensacionDto);
			// Periodicidad is cut to 32 characters.
			if (empleado.getPeriodicidad().length() > 32) {
				empleado.setPeriodicidad(StringUtils.substring(empleado.getPeriodicidad(), 0, 32));
			}
		}
	}

	/**
	 * Reads a received CFDI into an egreso DTO. The XML's emisor becomes the persona of the
	 * record. The TimbreFiscalDigital must be present.
	 */
	public static FacturacionEgresoDto toEgresoDto(Comprobante x) {
		if (x == null) {
			throw new NullPointerException("cfd is null");
		}
		FacturacionEgresoDto f = new FacturacionEgresoDto();
		f.setModalidad("CFDI 4.0");
		f.setPersonaRfc(x.getEmisor().getRfc());
		f.setPersonaNombre(StringUtils.trimToEmpty(x.getEmisor().getNombre()));
		f.setUso(DescriptionCatalog.findKey(x.getReceptor().getUsoCfdi(), ExpenseTypeCatalog.catalog));
		f.setStatus("Pendiente");
		f.setFechaExpedicion(FormatUtils.parse(FormatUtils.TimestampSatFormat, x.getFecha()));
		f.setSerie(StringUtils.trimToEmpty(x.getSerie()));
		f.setFolio(StringUtils.trimToEmpty(x.getFolio()));
		f.setFormaPago(DescriptionCatalog.findKey(x.getFormaPago(), PaymentFormCatalog.catalog));
		f.setCondicionesPago(StringUtils.trimToNull(x.getCondicionesDePago()));
		f.setTipoComprobante(MovementTypes.catalog.find(x.getTipoDeComprobante()).getDescription());
		f.setExportacion(DescriptionCatalog.findKey(x.getExportacion(), DispositionTypeCatalog.catalog));
		f.setMetodoPago(DescriptionCatalog.findKey(x.getMetodoPago(), PaymentCatalog.REGISTRY));
		f.setCuentaPago(null);
		f.setLugarExpedicion(StringUtils.trimToEmpty(x.getLugarExpedicion()));
		f.setDescuento(FormatUtils.parse(SatUtil.DECIMAL_FORMAT, x.getDescuento()));
		f.setMotivoDescuento("");
		f.setMoneda(StringUtils.trimToEmpty(x.getMoneda()));
		f.setTipoCambio(FormatUtils.parse(SatUtil.DECIMAL_FORMAT, x.getTipoCambio()));
		f.setSubtotal(FormatUtils.parse(SatUtil.DECIMAL_FORMAT, x.getSubTotal()));
		f.setTotal(FormatUtils.parse(SatUtil.DECIMAL_FORMAT, x.getTotal()));
		// EgresoOriginalId, xmlId and the approval fields are zeroed, much as the ingreso reader
		// zeroes its local ids.
		f.setEgresoOriginalId(0);
		f.setXmlId(0);
		f.setUuid(x.getComplemento().getTfd().getUuid());
		f.setFechaCancelacion(null);
		f.setContabilidad(null);
		f.setStatusBanco(null);
		f.setTipoDocumento(null);
		// Extra holds only the two régimen keys. Unlike the ingreso reader, no global information
		// is stored.
		f.setExtra(new JSONObject().put("rf", DescriptionCatalog.findKey(x.getEmisor().getRegimenFiscal(), TaxRegimeCatalog.catalog)).put("rf_rec", DescriptionCatalog.findKey(x.getReceptor().getRegimenFiscal(), TaxRegimeCatalog.catalog)).toString());
		f.setSello(x.getSello());
		f.setNoAprobacion(0);
		f.setAnoAprobacion(0);
		f.setNoCertificado(x.getNoCertificado());
		f.setCertificado(x.getCertificado());
		f.setFolioFiscalOrig(null);
		f.setSerieFolioFiscalOrig(null);
		f.setFechaFolioFiscalOrig(null);
		f.setMontoFolioFiscalOrig(null);
		f.setEmisor(new PersonaDto());
		f.getEmisor().setNombre(StringUtils.trimToEmpty(x.getEmisor().getNombre()));
		f.getEmisor().setRfc(x.getEmisor().getRfc());
		f.getEmisor().setCurp("");
		f.setReceptor(new PersonaDto());
		f.getReceptor().setNombre(StringUtils.trimToEmpty(x.getReceptor().getNombre()));
		f.getReceptor().setRfc(x.getReceptor().getRfc());
		f.getReceptor().setCurp("");
		DomicilioFiscalDto df = new DomicilioFiscalDto();
		df.setCodigoPostal(x.getReceptor().getDomicilioFiscal());
		f.setDomicilioEmisor(df);
		// Concepts map the same way as in toIngresoDto, without inmueble and IEDU ids.
		for (ConceptoCFDI40 i : x.getConceptos()) {
			PartidaEgresoDto b = new PartidaEgresoDto();
			b.setCodigoSat(i.getBase());
			b.setUnidadSat(i.getRate());
			b.setCodigo(StringUtils.trimToNull(i.getNoIdentificacion()));
			b.setCantidad(FormatUtils.parse(SatUtil.DECIMAL_FORMAT, i.getCantidad()));
			b.setUnidad(StringUtils.trimToEmpty(i.getUnidad()));
			b.setDescripcion(i.getDescripcion());
			b.setCostoUnitario(FormatUtils.parse(SatUtil.DECIMAL_FORMAT, i.getValorUnitario()));
			b.setImporte(FormatUtils.parse(SatUtil.DECIMAL_FORMAT, i.getImporte()));
			b.setDescuento(FormatUtils.parse(SatUtil.DECIMAL_FORMAT, i.getAmount()));
			b.setObjetoImpuesto(DescriptionCatalog.findKey(i.getObjetoImp(), TaxObjectType.catalog));
			b.setInmueblePredial(i.getFactor());
			b.setInmueblePredial(i.getFactor());
			b.setImpuestos(buildConceptoImpuestosJson(i));
			f.getPartidas().add(b);
		}
		// Relacionados
		if (x.getCfdiRelacionados() != null) {
			f.setRelaciones(new ArrayList<>());
			// Group numbers are rebuilt from position and UUIDs are uppercased, as in
			// toIngresoDto.
			for (int i = 0; i < x.getCfdiRelacionados().size(); i++) {
				CfdiRelacionadosCFDI a = x.getCfdiRelacionados().get(i);
				String tipoRelacion = DescriptionCatalog.findKey(a.getTipoRelacion(), RelationTypeCatalog.catalog);
				int grupo = i + 1;
				for (String d : a.getUuids()) {
					CfdiRelacionadoDto h = new CfdiRelacionadoDto();
					h.setTipoRelacion(tipoRelacion);
					h.setDestinoUuid(d.toUpperCase());
					h.setGrupo(grupo);
					f.getRelaciones().add(h);
				}
			}
		}
		f.setImpuestos(buildImpuestosJson(x));
		// Pagos
		if (x.getComplemento() != null && x.getComplemento().getPagos() != null) {
			f.setPagos(new ArrayList<PagoEgresoDto>());
			for (Pago20 a : x.getComplemento().getPagos().getPagos()) {
				PagoEgresoDto b = new PagoEgresoDto();
				b.setEgresoId(0);
				b.setFechaPago(FormatUtils.parse(FormatUtils.TimestampSatFormat, a.getFechaPago()));
				b.setFormaPago(DescriptionCatalog.findKey(a.getFormaDePagoP(), PaymentFormCatalog.catalog));
				b.setMoneda(a.getMonedaP());
				b.setTipoCambio(FormatUtils.parse(SatUtil.DECIMAL_FORMAT, a.getTipoCambioP()));
				b.setMonto(FormatUtils.parse(SatUtil.DECIMAL_FORMAT, a.getMonto()));
				b.setNumeroOperacion(StringUtils.trimToEmpty(a.getNumOperacion()));
				b.setCuentaEmisorId(0);
				b.setCuentaEmisorCuenta(StringUtils.trimToNull(a.getCtaOrdenante()));
				b.setCuentaEmisorBancoRfc(StringUtils.trimToNull(a.getRfcEmisorCtaOrd()));
				b.setCuentaEmisorBancoNombre(StringUtils.trimToNull(a.getNomBancoOrdExt()));
				b.setCuentaReceptorId(0);
				b.setCuentaReceptorCuenta(StringUtils.trimToNull(a.getCtaBeneficiario()));
				b.setCuentaReceptorBancoRfc(StringUtils.trimToNull(a.getRfcEmisorCtaBen()));
				b.setTipoCadena(DescriptionCatalog.findKey(a.getTipoCadPago(), SpeiCatalog.TRANSFER_REGISTRY));
				b.setCertificadoPago(StringUtils.trimToNull(a.getCertPago()));
				b.setCadenaPago(StringUtils.trimToNull(a.getCadPago()));
				b.setSelloPago(StringUtils.trimToNull(a.getSelloPago()));
				b.setImpuestos(buildPagoImpuestosJson(a));
				if (a.getDoctosRelacionados() != null && a.getDoctosRelacionados().size() > 0) {
					b.setMovs(new ArrayList<MovimientoPagoEgresoDto>());
					for (DoctoRelacionado c : a.getDoctosRelacionados()) {
						MovimientoPagoEgresoDto d = new MovimientoPagoEgresoDto();
						d.setPagoEgresoId(0);
						d.setEgresoId(0);
						d.setEgresoUuid(StringUtils.upperCase(c.getIdDocumento()));
						d.setEgresoSerie(c.getSerie());
						d.setEgresoFolio(c.getFolio());
						d.setEgresoMoneda(c.getMonedaDR());
						d.setTipoCambio(c.getEquivalenciaDR() != null ? FormatUtils.parse(FormatUtils.ExcelFormat, c.getEquivalenciaDR()) : null);
						d.setParcialidad(c.getNumParcialidad() != null ? Integer.parseInt(c.getNumParcialidad()) : 1);
						d.setSaldoAnterior(c.getImpSaldoAnt() != null ? NumericUtils.newBg(c.getImpSaldoAnt()) : NumericUtils.ZERO);
						d.setImportePagado(c.getImpPagado() != null ? NumericUtils.newBg(c.getImpPagado()) : NumericUtils.ZERO);
						d.setSaldoInsoluto(c.getImpSaldoInsoluto() != null ? NumericUtils.newBg(c.getImpSaldoInsoluto()) : NumericUtils.ZERO);
						d.setObjetoImpuesto(DescriptionCatalog.findKey(c.getObjetoImpDR(), TaxObjectType.catalog));
						d.setImpuestos(buildMovimientoImpuestosJson(c));
						b.getMovs().add(d);
					}
				}
				f.getPagos().add(b);
			}
		}
		return f;
	}

	/**
	 * Serializes document-level taxes to the JSON shape that TaxUtils.parseTaxListJson reads. The result is an
	 * object keyed by CfdiReportUtils.taxDisplayName. Each entry holds b (base), s (siglas), pos
	 * (1-based insertion position), por (percentage), t (type), l (local flag) and v (amount). An
	 * entry whose key repeats replaces the earlier one. Returns null when there are no taxes at
	 * all.
	 */
	private static String buildImpuestosJson(Comprobante x) {
		JSONObject json = new JSONObject();
		if (x.getImpuestos() != null && x.getImpuestos().getTraslados() != null) {
			for (TrasladoCFDI40 a : x.getImpuestos().getTraslados()) {
				// siglas is the catalog description of the XML's Impuesto, and that Impuesto must
				// exist in the catalog.
				String siglas = TaxTypeCatalog.catalog.find(a.getImpuesto()).getDescription();
				String tipo;
				BigDecimal porcentaje;
				BigDecimal importe;
				// TasaOCuota is a fraction in the XML but a percentage in the JSON; 0.160000
				// becomes por 16. Exento entries keep only their base, with rate and amount set to
				// zero. Any other factor is treated as a cuota, and its value is copied without
				// scaling.
				if (TaxFactor.RATE.getName().equals(a.getTipoFactor())) {
					tipo = "Traslado";
					porcentaje = NumericUtils.bgMuliply(NumericUtils.ONE_HUNDRED, SatUtil.parseDecimal(a.getTasaOCuota()));
					importe = SatUtil.parseDecimal(a.getImporte());
				} else if (TaxFactor.EXEMPT.getName().equals(a.getTipoFactor())) {
					tipo = "TrasladoExento";
					porcentaje = NumericUtils.ZERO;
					importe = NumericUtils.ZERO;
				} else {
					tipo = "TrasladoCuota";
					porcentaje = SatUtil.parseDecimal(a.getTasaOCuota());
					importe = SatUtil.parseDecimal(a.getImporte());
				}
				JSONObject j = new JSONObject();
				j.put("b", SatUtil.parseDecimal(a.getBase()));
				j.put("s", siglas);
				// pos is taken before put, so a repeated key leaves a gap. For example, two
				// traslados with the same display name get pos 1 and 2, but only the second entry
				// remains and the object's length stays 1.
				j.put("pos", json.length() + 1);
				j.put("por", porcentaje);
				j.put("t", tipo);
				j.put("l", false);
				j.put("v", importe);
				json.put(CfdiReportUtils.taxDisplayName(tipo, siglas, porcentaje), j);
			}
		}
		// Document-level retenciones carry neither base nor rate, so the entry has no b or por.
		// Its key is built with a null rate, which leaves one entry per tax.
		if (x.getImpuestos() != null && x.getImpuestos().getRetenciones() != null) {
			for (Retencion a : x.getImpuestos().getRetenciones()) {
				String siglas = TaxTypeCatalog.catalog.find(a.getImpuesto()).getDescription();
				JSONObject j = new JSONObject();
				j.put("s", siglas);
				j.put("pos", json.length() + 1);
				j.put("t", "Retension");
				j.put("l", false);
				j.put("v", SatUtil.parseDecimal(a.getImporte()));
				json.put(CfdiReportUtils.taxDisplayName("Retension", siglas, null), j);
			}
		}
		// Impuestos locales
		if (x.getComplemento() != null && x.getComplemento().getImpuestosLocales() != null) {
			// Local taxes are appended after the document taxes, so their pos values continue from
			// the count so far.
			putImpuestosLocales(json, x.getComplemento().getImpuestosLocales());
		}
		// An empty object becomes null, so a comprobante without taxes stores no tax JSON.
		return json.length() > 0 ? json.toString() : null;
	}

	/**
	 * Adds the implocal complement's transferred and withheld local taxes to the tax JSON, in the
	 * shape the document-level taxes use. Shared by the CFDI 4.0 and 3.3 readers.
	 */
	static void putImpuestosLocales(JSONObject json, ImpuestosLocales i) {
		if (i.getTraslados() != null) {
			for (TrasladoLocal a : i.getTraslados()) {
				// buildCfdi writes local rates as plain percentages, so they are read without
				// multiplying by 100. A Tasa of 2 stays por 2.
				BigDecimal porcentaje = FormatUtils.parse(SatUtil.DECIMAL_FORMAT, a.getTasa());
				String siglas = a.getImpuesto();
				JSONObject j = new JSONObject();
				j.put("s", siglas);
				j.put("pos", json.length() + 1);
				j.put("por", porcentaje);
				j.put("t", "Traslado");
				// Only entries built in this method carry "l" true. Every other helper writes
				// false.
				j.put("l", true);
				j.put("v", FormatUtils.parse(SatUtil.DECIMAL_FORMAT, a.getImporte()));
				json.put(CfdiReportUtils.taxDisplayName("Traslado", siglas, porcentaje), j);
			}
		}
		if (i.getRetenciones() != null) {
			for (RetencionLocal a : i.getRetenciones()) {
				BigDecimal porcentaje = SatUtil.parseDecimal(a.getTasa());
				String siglas = a.getImpuesto();
				JSONObject j = new JSONObject();
				j.put("s", siglas);
				j.put("pos", json.length() + 1);
				j.put("por", porcentaje);
				j.put("t", "Retension");
				j.put("l", true);
				j.put("v", SatUtil.parseDecimal(a.getImporte()));
				// Local retenciones are keyed with a null rate. Two local retenciones with the
				// same siglas collapse into one entry, the later one.
				json.put(CfdiReportUtils.taxDisplayName("Retension", siglas, null), j);
			}
		}
	}

	/**
	 * Same JSON shape as buildImpuestosJson, but for one concept. Returns null when the concept
	 * has no Impuestos node, and "{}" when the node exists but both lists are absent.
	 */
	private static String buildConceptoImpuestosJson(ConceptoCFDI40 x) {
		if (x.getImpuestos() != null) {
			JSONObject json = new JSONObject();
			if (x.getImpuestos().getTraslados() != null) {
				for (ConceptoImpuestoTrasladoCFDI40 a : x.getImpuestos().getTraslados()) {
					// Traslados map Tasa, Exento and any other factor exactly as at document
					// level.
					String siglas = TaxTypeCatalog.catalog.find(a.getImpuesto()).getDescription();
					String tipo;
					BigDecimal porcentaje;
					BigDecimal importe;
					if (TaxFactor.RATE.getName().equals(a.getTipoFactor())) {
						tipo = "Traslado";
						porcentaje = NumericUtils.bgMuliply(NumericUtils.ONE_HUNDRED, SatUtil.parseDecimal(a.getTasaOCuota()));
						importe = SatUtil.parseDecimal(a.getImporte());
					} else if (TaxFactor.EXEMPT.getName().equals(a.getTipoFactor())) {
						tipo = "TrasladoExento";
						porcentaje = NumericUtils.ZERO;
						importe = NumericUtils.ZERO;
					} else {
						tipo = "TrasladoCuota";
						porcentaje = SatUtil.parseDecimal(a.getTasaOCuota());
						importe = SatUtil.parseDecimal(a.getImporte());
					}
					JSONObject j = new JSONObject();
					j.put("b", SatUtil.parseDecimal(a.getBase()));
					j.put("s", siglas);
					j.put("pos", json.length() + 1);
					j.put("por", porcentaje);
					j.put("t", tipo);
					j.put("l", false);
					j.put("v", importe);
					json.put(CfdiReportUtils.taxDisplayName(tipo, siglas, porcentaje), j);
				}
			}
			if (x.getImpuestos().getRetenciones() != null) {
				for (ConceptoImpuestoRetencion a : x.getImpuestos().getRetenciones()) {
					String k = TaxTypeCatalog.catalog.find(a.getImpuesto()).getDescription();
					BigDecimal porcentaje = SatUtil.parseDecimal(a.getTasaOCuota());
					BigDecimal importe = SatUtil.parseDecimal(a.getImporte());
					String tipo;
					// Concept retenciones do carry base and rate. A Tasa rate is scaled to a
					// percentage, and any other factor is stored as RetencionCuota with the rate
					// unchanged.
					if (TaxFactor.RATE.getName().equals(a.getTipoFactor())) {
						// For example, a Tasa retención of 0.106667 becomes por 10.6667 with type
						// Retension. A Cuota retención keeps its value and becomes RetencionCuota.
						tipo = "Retension";
						porcentaje = NumericUtils.bgMuliply(NumericUtils.ONE_HUNDRED, porcentaje);
					} else {
						tipo = "RetencionCuota";
					}
					JSONObject j = new JSONObject();
					j.put("b", SatUtil.parseDecimal(a.getBase()));
					j.put("s", k);
					j.put("pos", json.length() + 1);
					j.put("por", porcentaje);
					j.put("t", tipo);
					j.put("l", false);
					j.put("v", importe);
					// Unlike document retenciones, the key here is built with the rate rather than
					// null.
					json.put(CfdiReportUtils.taxDisplayName(tipo, k, porcentaje), j);
				}
			}
			return json.toString();
		}
		return null;
	}

	/**
	 * Tax JSON for one Pago's ImpuestosP. Retenciones carry no b or por here, matching the
	 * document-level shape.
	 */
	private static String buildPagoImpuestosJson(Pago20 x) {
		if (x.getImpuestosP() != null) {
			JSONObject json = new JSONObject();
			if (x.getImpuestosP().getTraslados() != null) {
				for (PagoImpuestoTrasladoP a : x.getImpuestosP().getTraslados()) {
					String siglas = TaxTypeCatalog.catalog.find(a.getImpuesto()).getDescription();
					String tipo;
					BigDecimal porcentaje;
					BigDecimal importe;
					// This uses TipoFactorP and BaseP, the pago-level names, with the same
					// three-way factor mapping.
					if (TaxFactor.RATE.getName().equals(a.getTipoFactorP())) {
						tipo = "Traslado";
						porcentaje = NumericUtils.bgMuliply(NumericUtils.ONE_HUNDRED, SatUtil.parseDecimal(a.getTasaOCuota()));
						importe = SatUtil.parseDecimal(a.getImporte());
					} else if (TaxFactor.EXEMPT.getName().equals(a.getTipoFactorP())) {
						tipo = "TrasladoExento";
						porcentaje = NumericUtils.ZERO;
						importe = NumericUtils.ZERO;
					} else {
						tipo = "TrasladoCuota";
						porcentaje = SatUtil.parseDecimal(a.getTasaOCuota());
						importe = SatUtil.parseDecimal(a.getImporte());
					}
					JSONObject j = new JSONObject();
					j.put("b", SatUtil.parseDecimal(a.getBaseP()));
					j.put("s", siglas);
					j.put("pos", json.length() + 1);
					j.put("por", porcentaje);
					j.put("t", tipo);
					j.put("l", false);
					j.put("v", importe);
					json.put(CfdiReportUtils.taxDisplayName(tipo, siglas, porcentaje), j);
				}
			}
			if (x.getImpuestosP().getRetenciones() != null) {
				// Pago retenciones are stored without base, rate or factor. buildCfdi writes them
				// with Base and TasaOCuota, and those values are not restored.
				for (PagoRetencion20 a : x.getImpuestosP().getRetenciones()) {
					String siglas = TaxTypeCatalog.catalog.find(a.getImpuesto()).getDescription();
					JSONObject j = new JSONObject();
					j.put("s", siglas);
					j.put("pos", json.length() + 1);
					j.put("t", "Retension");
					j.put("l", false);
					j.put("v", SatUtil.parseDecimal(a.getImporte()));
					json.put(CfdiReportUtils.taxDisplayName("Retension", siglas, null), j);
				}
			}
			return json.toString();
		}
		return null;
	}

	/**
	 * Tax JSON for one DoctoRelacionado. Retenciones include base and rate, as in the concept
	 * variant.
	 */
	private static String buildMovimientoImpuestosJson(DoctoRelacionado x) {
		if (x.getImpuestosDR() != null) {
			JSONObject json = new JSONObject();
			if (x.getImpuestosDR().getTraslados() != null) {
				for (DoctoRelacionadoImpuestoTrasladoDR a : x.getImpuestosDR().getTraslados()) {
					String siglas = TaxTypeCatalog.catalog.find(a.getImpuesto()).getDescription();
					String tipo;
					BigDecimal porcentaje;
					BigDecimal importe;
					// This uses TipoFactorDR and BaseDR, with the same traslado mapping as the
					// other helpers.
					if (TaxFactor.RATE.getName().equals(a.getTipoFactorDR())) {
						tipo = "Traslado";
						porcentaje = NumericUtils.bgMuliply(NumericUtils.ONE_HUNDRED, SatUtil.parseDecimal(a.getTasaOCuota()));
						importe = SatUtil.parseDecimal(a.getImporte());
					} else if (TaxFactor.EXEMPT.getName().equals(a.getTipoFactorDR())) {
						tipo = "TrasladoExento";
						porcentaje = NumericUtils.ZERO;
						importe = NumericUtils.ZERO;
					} else {
						tipo = "TrasladoCuota";
						porcentaje = SatUtil.parseDecimal(a.getTasaOCuota());
						importe = SatUtil.parseDecimal(a.getImporte());
					}
					JSONObject j = new JSONObject();
					j.put("b", SatUtil.parseDecimal(a.getBaseDR()));
					j.put("s", siglas);
					j.put("pos", json.length() + 1);
					j.put("por", porcentaje);
					j.put("t", tipo);
					j.put("l", false);
					j.put("v", importe);
					json.put(CfdiReportUtils.taxDisplayName(tipo, siglas, porcentaje), j);
				}
			}
			if (x.getImpuestosDR().getRetenciones() != null) {
				for (DoctoRelacionadoRetencion20 a : x.getImpuestosDR().getRetenciones()) {
					String siglas = TaxTypeCatalog.catalog.find(a.getImpuesto()).getDescription();
					BigDecimal porcentaje = SatUtil.parseDecimal(a.getTasaOCuota());
					BigDecimal importe = SatUtil.parseDecimal(a.getImporte());
					String tipo;
					// For example, a Tasa retención of 0.04 becomes por 4 with type Retension. Any
					// other factor is stored as RetencionCuota with its value unscaled.
					if (TaxFactor.RATE.getName().equals(a.getTipoFactor())) {
						tipo = "Retension";
						porcentaje = NumericUtils.bgMuliply(NumericUtils.ONE_HUNDRED, porcentaje);
					} else {
						tipo = "RetencionCuota";
					}
					JSONObject j = new JSONObject();
					j.put("b", SatUtil.parseDecimal(a.getBase()));
					j.put("s", siglas);
					j.put("pos", json.length() + 1);
					j.put("por", porcentaje);
					j.put("t", tipo);
					j.put("l", false);
					j.put("v", importe);
					json.put(CfdiReportUtils.taxDisplayName(tipo, siglas, porcentaje), j);
				}
			}
			return json.toString();
		}
		return null;
	}

}
