/*
 * Turns the cartaPorte31 node of a sale's JSON into a cartaporte31 CartaPorte object, and later
 * writes such an object out as a tagged XML fragment. build binds the node to a CartaPorte31Extra.
 * It then copies the header, customs regimes, locations, goods, road transport and transport
 * figures into the target, checking addresses against the SAT postal code, colonia and state
 * catalogs. appendCartaPorteXml reads the CartaPorte stored in the Comprobante complement, turns
 * SAT keys back into key/description text, and appends elements to a StringBuilder the caller
 * owns. The two methods share no state, and appendElement escapes every value except those the
 * caller has already run through safeFn.
 */
package com.belnovio.cofac.cartaporte;

import com.belnovio.aux.cartaporte31.Autotransporte;
import com.belnovio.aux.cartaporte31.CantidadTransporta;
import com.belnovio.aux.cartaporte31.DocumentacionAduanera;
import com.belnovio.aux.cartaporte31.Domicilio;
import com.belnovio.aux.cartaporte31.FiguraTransporte;
import com.belnovio.aux.cartaporte31.PartesTransporte;
import com.belnovio.aux.cartaporte31.Mercancia;
import com.belnovio.aux.cartaporte31.TipoFigura;
import com.belnovio.aux.cartaporte31.Remolque;
import com.belnovio.aux.cartaporte31.Remolques;
import com.belnovio.aux.cartaporte31.Mercancias;
import com.belnovio.aux.cartaporte31.RegimenAduanero;
import com.belnovio.aux.cartaporte31.RegimenesAduaneros;
import com.belnovio.aux.cartaporte31.IdentificacionVehicular;
import com.belnovio.aux.cartaporte31.Seguros;
import com.belnovio.aux.cartaporte31.Ubicacion;
import com.belnovio.aux.cartaporte31.Ubicaciones;
import com.belnovio.aux.auX.AUx.impuestos.Comprobante;
import com.belnovio.aux.catalog.GeographyCatalog;
import com.belnovio.aux.catalog.CountryCodes2;
import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.catalog.CustomsDocumentTypes;
import com.belnovio.catalog.CustomsRegime;
import com.belnovio.catalog.OperatorRole;
import com.belnovio.catalog.Ports;
import com.belnovio.catalog.TransportPermit;
import com.belnovio.catalog.VehicleType;
import com.belnovio.catalog.VehicleTypeCatalog;
import com.belnovio.catalog.PackagingTypeCatalog;
import com.belnovio.catalog.TransportModes;
import com.belnovio.cofac.cfdi.repository.CodigoPostalSatRepository;
import com.belnovio.cofac.cfdi.repository.ColoniaSatRepository;
import com.belnovio.cofac.cfdi.repository.LocalidadSatRepository;
import com.belnovio.cofac.cfdi.repository.MaterialPeligrosoSatRepository;
import com.belnovio.cofac.cfdi.repository.MunicipioSatRepository;
import com.belnovio.cofac.cfdi.repository.ProductoServicioSatRepository;
import com.belnovio.cofac.cfdi.repository.SubtipoRemolqueSatRepository;
import com.belnovio.cofac.cfdi.repository.UnidadMedidaSatRepository;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.certs.ConstantsHolder;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.dto.common.DomicilioBaseDto;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20FiguraExtra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20TransporteExtra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20UbicacionExtra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte30.CartaPorte30MercanciaExtra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte31.CartaPorte31Extra;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.dto.global.cfdi.CodigoPostalSatDto;
import com.belnovio.cofac.dto.global.cfdi.ColoniaSatDto;
import com.belnovio.cofac.dto.global.cfdi.LocalidadSatDto;
import com.belnovio.cofac.dto.global.cfdi.MaterialPeligrosoSatDto;
import com.belnovio.cofac.dto.global.cfdi.MunicipioSatDto;
import com.belnovio.cofac.dto.global.cfdi.ProductoServicioSatDto;
import com.belnovio.cofac.dto.global.cfdi.SubtipoRemolqueSatDto;
import com.belnovio.cofac.dto.global.cfdi.UnidadMedidaSatDto;
import com.belnovio.cofac.dto.global.cfdi.UnidadPesoSatDto;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NumericUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Base64;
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
import org.json.JSONObject;
import org.springframework.util.Assert;

/**
 * Has only static methods and no fields, so calls never share anything beyond their arguments.
 */
public class CartaPorteBuilder2 {

	
	/**
	 * Fills the CartaPorte in a fixed order: header, customs regimes, locations, goods, road
	 * transport with trailers, then transport figures. Catalog, address and decimal errors surface
	 * as RuntimeExceptions. An address error is rethrown with the identifier of its location or
	 * the name of its figure.
	 */
	public static com.belnovio.aux.cartaporte31.CartaPorte build(GlobalDataContext gctx,
			Map<String, MonedaDto> catalogoMonedas, MonedaDto monedaComprobante, JSONObject jsonObject) {
		ObjectMapper om = gctx.jacksonObjectMapper();
		ColoniaSatRepository ds = gctx.globalColoniaSatDao();
		CodigoPostalSatRepository cpSatDao = gctx.globalCodigoPostalDao();
		// org.json's getJSONObject throws JSONException when the cartaPorte31 key is absent, so a
		// sale without that node fails before any mapping.
		CartaPorte31Extra ext = VentaJsonUtils.readJsonAs(om, jsonObject.getJSONObject("cartaPorte31"),
				CartaPorte31Extra.class);
		com.belnovio.aux.cartaporte31.CartaPorte cp = new com.belnovio.aux.cartaporte31.CartaPorte();
		cp.setIdCcp(ext.getIdCcp());
		cp.setTranspInternac(ext.getTransporteInternacional());
		cp.setEntradaSalidaMerc(ext.getDireccion());
		cp.setPaisOrigenDestino(ext.getPaisOrigen());
		cp.setViaEntradaSalida(ext.getTipoTransporte());
		// The total distance is formatted with a scale of 2. The weights below use 3, and the
		// quantities use 6.
		cp.setTotalDistRec(ConstantsHolder.formatDecimal(2, ext.getTotalDistanciaEnKm(), null));
		// The Istmo fields are copied only when the flag equals SI. Any other value, null
		// included, leaves registroIstmo and both polo locations unset, and appendCartaPorteXml
		// later prints that as NO.
		if (ConstantsHolder.SI.equals(ext.getRegistroIstmo())) {
			cp.setRegistroIstmo(ConstantsHolder.SI);
			cp.setUbicacionPoloOrigen(ext.getUbicacionPoloOrigen());
			cp.setUbicacionPoloDestino(ext.getUbicacionPoloDestino());
		}

		// Funcion para construir el domicilio
		Function<DomicilioBaseDto, Domicilio> domiFn = (domicilioDto) -> {
			// Shared by locations and figures. Street, numbers and reference are trimmed to null
			// so blank input drops out. The remaining fields depend on which of three country
			// paths the lookup below selects.
			Domicilio domicilio = new Domicilio();
			domicilio.setCalle(StringUtils.trimToNull(domicilioDto.getCalle()));
			domicilio.setExterior(StringUtils.trimToNull(domicilioDto.getExterior()));
			domicilio.setInterior(StringUtils.trimToNull(domicilioDto.getInterior()));
			domicilio.setReferencia(StringUtils.trimToNull(domicilioDto.getReferencia()));
			
			// The result of this lookup chooses the address path, and its getName is what is
			// finally stored as pais. This means the country must resolve in
			// CountryCodes2.allCountries on every path.
			NamedDescription paisEncontrado = CountryCodes2.allCountries.find(domicilioDto.getPais());
			
			// Mexico path. The state must be in the SAT state catalog. Localidad and municipio
			// come from the postal code record, not from the user's text.
			if (CountryCodes2.mexico.equals(paisEncontrado)) {
				
				NamedDescription estadoEncontrado = GeographyCatalog.mexicanStatesDifCatalog()
						.find(domicilioDto.getEstado());
				// An unknown state aborts the whole build. The caller's catch prefixes this
				// message with the location identifier or the figure name.
				if (estadoEncontrado==null) {
					throw new RuntimeException("El estado no existe en el catálogo de estados del SAT para MEX: "+domicilioDto.getEstado());
				}
				
				CodigoPostalSatDto cps = null;
				// The postal code is matched exactly. Its record supplies the localidad and
				// municipio keys, and the codigo that scopes the colonia search.
				cps = cpSatDao.findOne(FilterBuilders.eq("e.codigo", domicilioDto.getCodigoPostal()));

				domicilio.setEstado(estadoEncontrado.getName());
				domicilio.setLocalidad(StringUtils.trimToNull(cps.getClaveLocalidad()));
				domicilio.setMunicipio(StringUtils.trimToNull(cps.getClaveMunicipio()));
				if (StringUtils.trimToNull(domicilioDto.getColonia()) != null) {
					ColoniaSatDto colonia = null;
					// A colonia typed as key/name, e.g. "0012/Centro", has its slash at index 4,
					// so the key "0012" is searched within this postal code. With no slash (index
					// -1), or with a slash at index 0, the whole text is matched by name instead.
					int ind = StringUtils.indexOf(domicilioDto.getColonia(), '/');
					if (ind > 0) {
						colonia = ds.findOne(
								CollectionUtils.toList(FilterFactory.eq("e.codigopostal", cps.getCodigo()),
										FilterFactory.eq("e.clave", StringUtils.substring(domicilioDto.getColonia(),
												0, ind))));
					} else {
						// A name can match several colonias within one postal code. Ordering by
						// clave ascending and taking the first makes the choice repeatable. An
						// empty result gives null.
						List<ColoniaSatDto> colonias = ds.findPage(
								CollectionUtils.toList(FilterFactory.eq("e.codigopostal", cps.getCodigo()),
										FilterFactory.eq("e.nombre", domicilioDto.getColonia())),
								CollectionUtils.toList(Order.asc("e.clave")), -1, -1);
						colonia = colonias.size() > 0 ? colonias.get(0) : null;
					}
					// A colonia that matches nothing is left unset rather than failing, unlike an
					// unknown state.
					if (colonia != null) {
						domicilio.setColonia(colonia.getClave());
					}
				}
			} else {
				
				// The United States and Canada are checked against their own state or province
				// catalog, and the catalog name is stored. Every other foreign country keeps the
				// trimmed free text, even when it is blank.
				if (CountryCodes2.unitedStates.equals(paisEncontrado) || CountryCodes2.canada.equals(paisEncontrado)) {
					NamedDescription estadoEncontrado = CountryCodes2.unitedStates.equals(paisEncontrado)?GeographyCatalog.usStatesCatalog()
							.find(domicilioDto.getEstado()):GeographyCatalog.canadianProvincesCatalog()
							.find(domicilioDto.getEstado());
					if (estadoEncontrado==null) {
						throw new RuntimeException("El estado no existe en el catálogo de estados del SAT para USA o CAN: "+domicilioDto.getEstado());
					}
					domicilio.setEstado(estadoEncontrado.getName());					
				} else {
					domicilio.setEstado(StringUtils.trimToNull(domicilioDto.getEstado()));
				}				
				
				// Outside Mexico, colonia, localidad and municipio hold the user's trimmed text,
				// not SAT keys. appendCartaPorteXml depends on this split when it decides whether
				// to look them up.
				domicilio.setColonia(StringUtils.trimToNull(domicilioDto.getColonia()));
				domicilio.setLocalidad(StringUtils.trimToNull(domicilioDto.getLocalidad()));
				domicilio.setMunicipio(StringUtils.trimToNull(domicilioDto.getMunicipio()));
			}
			domicilio.setPais(paisEncontrado.getName());
			domicilio.setCodigoPostal(domicilioDto.getCodigoPostal());

			return domicilio;
		};
		
		// A null list leaves regimenesAduaneros unset, so the XML has no regimen block. An empty
		// list creates an empty container instead.
		if (ext.getRegimenesAduaneros() != null) {
			cp.setRegimenesAduaneros(new RegimenesAduaneros());
			for (String rcve : ext.getRegimenesAduaneros()) {
				RegimenAduanero regimen = new RegimenAduanero();
				regimen.setRegimenAduanero(rcve);
				cp.getRegimenesAduaneros().getRegimenes().add(regimen);
			}
		}

		// Ubicaciones
		cp.setUbicaciones(new Ubicaciones());
		// Locations are added in input order. The date is formatted with LOCAL_DATE_TIME_FORMAT,
		// and the distance uses a scale of 2.
		for (CartaPorte20UbicacionExtra ubicacionExtra : ext.getUbicaciones()) {
			Ubicacion ubicacion = new Ubicacion();
			ubicacion.setTipoUbicacion(ubicacionExtra.getTipo());
			ubicacion.setIdUbicacion(ubicacionExtra.getIdentificador());
			ubicacion.setRfcRemitenteDestinatario(ubicacionExtra.getRfc());
			ubicacion.setNombreRemitenteDestinatario(ubicacionExtra.getPersona());
			ubicacion.setNumRegIdTrib(StringUtils.trimToNull(ubicacionExtra.getIdentificacionFiscal()));
			ubicacion.setResidenciaFiscal(StringUtils.trimToNull(ubicacionExtra.getResidenciaFiscal()));
			ubicacion.setFechaHoraSalidaLlegada(ubicacionExtra.getFecha().format(ConstantsHolder.LOCAL_DATE_TIME_FORMAT));
			ubicacion.setDistanciaRecorrida(ConstantsHolder.formatDecimal(2, ubicacionExtra.getDistancia(), null));
			// Address errors are printed and then rethrown as "Error en la ubicación ID1: <cause
			// message>" for a location with identifier ID1. Only the message is carried over, not
			// the original exception.
			try {
				ubicacion.setDomicilio(domiFn.apply(ubicacionExtra));
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new RuntimeException("Error en la ubicación "+ubicacionExtra.getIdentificador()+": "+ex.getMessage());
			}
			cp.getUbicaciones().getUbicaciones().add(ubicacion);
		}
		// mercancias
		cp.setMercancias(new Mercancias());
		// The declared count is copied as given. It is not compared with the number of goods added
		// below.
		cp.getMercancias().setNumTotalMercancias(Integer.toString(ext.getTotalMercancias()));
		cp.getMercancias().setPesoBrutoTotal(ConstantsHolder.formatDecimal(3, ext.getTotalPeso(), null));
		cp.getMercancias().setUnidadPeso(ext.getTotalPesoUnidad());
		// Reverse logistics is set only for SI. Otherwise it stays null, and the XML shows NO.
		if (ConstantsHolder.SI.equals(ext.getEsLogisticaInversaRecoleccionDevolucion())) {
			cp.getMercancias().setLogisticaInversaRecoleccionDevolucion(ConstantsHolder.SI);
		}
		cp.getMercancias().setMercancias(new ArrayList<>());
		for (CartaPorte30MercanciaExtra mercanciaExt : ext.getMercancias()) {
			Mercancia mercancia = new Mercancia();
			mercancia.setBienesTransp(mercanciaExt.getCodigoSat());
			mercancia.setClaveUnidad(mercanciaExt.getUnidadSat());
			mercancia.setUnidad(StringUtils.trimToNull(mercanciaExt.getUnidad()));
			mercancia.setDescripcion(mercanciaExt.getDescripcion());
			// Quantity uses a scale of 6, and weight uses 3 a few lines below.
			mercancia.setCantidad(ConstantsHolder.formatDecimal(6, mercanciaExt.getCantidad(), null));
			mercancia.setDimensiones(StringUtils.trimToNull(mercanciaExt.getDimensiones()));
			mercancia.setMaterialPeligroso(mercanciaExt.getMaterialPeligroso());			
			// The hazardous key, the packaging key and the packaging description are filled only
			// when the flag is SI. The description is taken from the primary packaging catalog by
			// the packaging key.
			if (ConstantsHolder.SI.equals(mercanciaExt.getMaterialPeligroso())) {
				mercancia.setCveMaterialPeligroso(mercanciaExt.getMaterialPeligrosoSat());
				mercancia.setEmbalaje(mercanciaExt.getEmbalajeSat());
				mercancia.setDescripEmbalaje(
						DescriptionCatalog.findDescription(mercanciaExt.getEmbalajeSat(), PackagingTypeCatalog.packagingCodesPrimary));
			}
			mercancia.setPesoEnKg(ConstantsHolder.formatDecimal(3, mercanciaExt.getPeso(), null));
			// Value and currency are set together, and only when the value is above zero. The
			// scale comes from the currency's getNoDecimales in catalogoMonedas, so a currency
			// with 0 decimals is formatted with scale 0. The currency must be present in that map.
			if (mercanciaExt.getValor() != null
					&& NumericUtils.gtZero(mercanciaExt.getValor())) {
				mercancia.setValorMercancia(ConstantsHolder.formatDecimal(
						catalogoMonedas.get(mercanciaExt.getMoneda()).getNoDecimales(),
						mercanciaExt.getValor(), null));
				mercancia.setMoneda(mercanciaExt.getMoneda());
			}
			mercancia.setFraccionArancelaria(StringUtils.trimToNull(mercanciaExt.getFraccionArancelariaSat()));
			mercancia.setUuidComercioExt(StringUtils.trimToNull(mercanciaExt.getUuidComercioExterior()));
			// Tipo materia and its description travel together, keyed on tipo materia being
			// non-null.
			if (mercanciaExt.getTipoMateriaSat() != null) {
				mercancia.setTipoMateria(mercanciaExt.getTipoMateriaSat());
				mercancia.setDescripcionMateria(mercanciaExt.getDescripcionMateria());
			}
			// Any sector other than NO, null included, copies the whole COFEPRIS block. This block
			// writes fraccion arancelaria, the comercio exterior UUID, tipo materia and its
			// description again, now trimmed, replacing the values assigned just above.
			if (!ConstantsHolder.NO.equals(mercanciaExt.getSectorCofepris())) {
				mercancia.setSectorCofepris(mercanciaExt.getSectorCofepris());
				mercancia.setPermisoImportacion(StringUtils.trimToNull(mercanciaExt.getPermisoImportacion()));
				mercancia.setFolioImpoVucem(StringUtils.trimToNull(mercanciaExt.getFolioImportacionVucem()));
				mercancia.setRazonSocialEmpImp(StringUtils.trimToNull(mercanciaExt.getRazonSocialEmpImp()));
				mercancia.setFraccionArancelaria(StringUtils.trimToNull(mercanciaExt.getFraccionArancelariaSat()));
				mercancia.setUuidComercioExt(StringUtils.trimToNull(mercanciaExt.getUuidComercioExterior()));
				mercancia.setTipoMateria(StringUtils.trimToNull(mercanciaExt.getTipoMateriaSat()));
				mercancia.setDescripcionMateria(StringUtils.trimToNull(mercanciaExt.getDescripcionMateria()));
				mercancia.setNombreIngredienteActivo(StringUtils.trimToNull(mercanciaExt.getNombreIngredienteActivo()));
				mercancia.setNomQuimico(StringUtils.trimToNull(mercanciaExt.getNombreQuimico()));
				mercancia.setDenominacionGenericaProd(StringUtils.trimToNull(mercanciaExt.getDenominacionGenericaProd()));
				mercancia.setDenominacionDistintivaProd(StringUtils.trimToNull(mercanciaExt.getDenominacionDistintivaProd()));
				mercancia.setFabricante(StringUtils.trimToNull(mercanciaExt.getFabricante()));
				// The expiry date is formatted only when present. A null date stays null, so
				// appendFn later skips it.
				mercancia.setFechaCaducidad(mercanciaExt.getFechaCaducidad()!=null?ConstantsHolder.formatLocalDate(mercanciaExt.getFechaCaducidad(), null):null);
				mercancia.setLoteMedicamento(StringUtils.trimToNull(mercanciaExt.getLoteMedicamento()));
				mercancia.setFormaFarmaceutica(StringUtils.trimToNull(mercanciaExt.getFormaFarmaceutica()));
				mercancia.setCondicionesEspTransp(StringUtils.trimToNull(mercanciaExt.getCondicionesEspTransp()));
				mercancia.setRegistroSanitarioFolioAutorizacion(StringUtils.trimToNull(mercanciaExt.getRegistroSanitarioFolioAutorizacion()));
				mercancia.setNumCas(StringUtils.trimToNull(mercanciaExt.getNumeroCas()));
				mercancia.setNumRegSanPlagCofepris(StringUtils.trimToNull(mercanciaExt.getNumRegistroSanitarioPlagCofepris()));
				mercancia.setDatosFabricante(StringUtils.trimToNull(mercanciaExt.getDatosFabricante()));
				mercancia.setDatosFormulador(StringUtils.trimToNull(mercanciaExt.getDatosFormulador()));
				mercancia.setDatosMaquilador(StringUtils.trimToNull(mercanciaExt.getDatosMaquilador()));
				mercancia.setUsoAutorizado(StringUtils.trimToNull(mercanciaExt.getUsoAutorizado()));				
			}
			// Each document type is checked with validateCatalog against
			// CustomsDocumentTypes.listTwo, and the field path is passed for error context. The
			// other fields are trimmed to null. A null list leaves documentation unset.
			if (mercanciaExt.getDocuementosAduaneros() != null) {
				mercancia.setDocumentacionAduanera(
						mercanciaExt.getDocuementosAduaneros().stream().map(daExt -> {
							DocumentacionAduanera da = new DocumentacionAduanera();
							da.setTipoDocumento(ConstantsHolder.validateCatalog(CustomsDocumentTypes.listTwo, daExt.getTipoDocumento(),
												"CartaPorte.Mercancias.Mercancia.DocumentoAduanero"));
							da.setNumPedimento(StringUtils.trimToNull(daExt.getNumeroPedimento()));							
							da.setIdentDocAduanero(StringUtils.trimToNull(daExt.getIdentificador()));
							da.setRfcImpo(StringUtils.trimToNull(daExt.getRfcImportador()));
							return da;
						}).collect(Collectors.toList()));
			}
			if (mercanciaExt.getCantidades() != null) {
				mercancia.setCantidadesTransporta(
						mercanciaExt.getCantidades().stream().map(ctExt -> {
							CantidadTransporta ct = new CantidadTransporta();
							ct.setIdOrigen(ctExt.getOrigen());
							ct.setIdDestino(ctExt.getDestino());
							ct.setCantidad(ConstantsHolder.formatDecimal(6, ctExt.getCantidad(), null));
							// Transport keys per quantity are cleared explicitly, so only origin,
							// destination and amount are carried.
							ct.setCvesTransporte(null);
							return ct;
						}).collect(Collectors.toList()));
			}

			cp.getMercancias().getMercancias().add(mercancia);
		}
		// Road transport is always created. The permit, vehicle configuration and insurers are
		// copied as keys without any lookup. getAutotransporte must be non-null for the plate and
		// model lines below.
		Autotransporte autotransporte = new Autotransporte();
		cp.getMercancias().setAutotransporte(autotransporte);
		autotransporte.setPermisoSCT(ext.getTipoPermisoSct());
		autotransporte.setNumPermisoSCT(ext.getNumeroPermisoSct());
		IdentificacionVehicular iv = new IdentificacionVehicular();
		autotransporte.setIdentificacionVehicular(iv);
		iv.setConfigVehicular(ext.getConfigTransporte());
		// requireDecimal is given the field path of the gross vehicle weight to use in its error.
		iv.setPesoBrutoVehicular(ConstantsHolder.requireDecimal(ext.getPesoBrutoVehicular(),
				"CartaPorte.Mercancias.Autotransporte.IdentificacionVehicular.PesoBrutoVehicular"));
		iv.setPlacaVM(ext.getAutotransporte().getPlaca());
		iv.setAnioModeloVM(ext.getAutotransporte().getModelo());
		Seguros seguros = new Seguros();
		autotransporte.setSeguros(seguros);
		seguros.setAseguraRespCivil(ext.getAseguradoraRc());
		seguros.setPolizaRespCivil(ext.getPolizaRc());
		// Environmental and cargo insurance are each copied as an insurer/policy pair, and only
		// when the insurer is non-null. The premium is formatted with the invoice currency's
		// decimal count.
		if (ext.getAseguradoraMa() != null) {
			seguros.setAseguraMedAmbiente(ext.getAseguradoraMa());
			seguros.setPolizaMedAmbiente(ext.getPolizaMa());
		}
		if (ext.getAseguradoraCarga() != null) {
			seguros.setAseguraCarga(ext.getAseguradoraCarga());
			seguros.setPolizaCarga(ext.getPolizaCarga());
		}
		if (ext.getPrimaCarga() != null) {
			seguros.setPrimaSeguro(ConstantsHolder.formatDecimal(monedaComprobante.getNoDecimales(), ext.getPrimaCarga(), null));
		}
		// Only the first trailer creates the Remolques container. The subtype keeps the text
		// before the first slash: "K1/Caja" gives "K1", and a value with no slash is kept whole.
		if (ext.getRemolqueUno() != null) {
			autotransporte.setRemolques(new Remolques());
			Remolque remolque = new Remolque();
			remolque.setSubTipoRem(StringUtils.substringBefore(ext.getRemolqueUno().getSubtipo(), "/"));
			remolque.setPlaca(ext.getRemolqueUno().getPlaca());
			autotransporte.getRemolques().getRemolques().add(remolque);
		}
		// Appends to the container created by the first trailer block, so it needs remolqueUno to
		// be set.
		if (ext.getRemolqueDos() != null) {
			Remolque remolque = new Remolque();
			remolque.setSubTipoRem(StringUtils.substringBefore(ext.getRemolqueDos().getSubtipo(), "/"));
			remolque.setPlaca(ext.getRemolqueDos().getPlaca());
			autotransporte.getRemolques().getRemolques().add(remolque);
		}

		// funcion para generar los tipos de figura
		BiFunction<String, CartaPorte20FiguraExtra, TipoFigura> tiposFigura = (rol, ext1) -> {
			// Builds one TipoFigura from a role name and a figure extra. It uses the same address
			// function as the locations, so every figure needs a country and state that resolve.
			TipoFigura tipoFigura = new TipoFigura();
			// identificacion de figura
			tipoFigura.setTipoFigura(rol);
			if (ext1.getNumeroLicencia() != null) {
				tipoFigura.setNumLicencia(ext1.getNumeroLicencia());
			}
			tipoFigura.setNombreFigura(ext1.getNombre());
			// Only the exact RFC XEXX010101000 switches the figure from an RFC to a tax id and
			// fiscal residence. Any other value, null included, is stored as rfcFigura.
			if (!"XEXX010101000".equals(ext1.getRfc())) {
				tipoFigura.setRfcFigura(ext1.getRfc());
			} else {
				tipoFigura.setNumRegIdTribFigura(ext1.getIdentificacionFiscal());
				tipoFigura.setResidenciaFiscalFigura(ext1.getResidenciaFiscal());
			}
			// Address errors are rethrown as "Error en la figura <name>: <cause message>". Unlike
			// locations, no stack trace is printed.
			try {
				tipoFigura.setDomicilio(domiFn.apply(ext1));
			} catch (Exception ex) {
				throw new RuntimeException("Error en la figura "+ext1.getNombre()+": "+ex.getMessage());
			}
			//partes de transporte de figura
			if (ext1.getPartes() != null) {
				// Each part key becomes its own PartesTransporte entry. A null list leaves
				// partesTransporte unset.
				tipoFigura.setPartesTransporte(new ArrayList<>());
				for (String parteTransporteCve : ext1.getPartes()) {
					PartesTransporte partesTransporte = new PartesTransporte();
					partesTransporte.setParteTransporte(parteTransporteCve);
					tipoFigura.getPartesTransporte().add(partesTransporte);
				}
			}
			return tipoFigura;
		};

		// Propietarios y arrendadores
		Map<String, CartaPorte20FiguraExtra> propietarios = new LinkedHashMap<>(3);
		// Owners and lessors are keyed by name, so a party named on several vehicle parts becomes
		// a single figure. LinkedHashMap keeps the first-seen order for the figure list.
		Map<String, CartaPorte20FiguraExtra> arrendadores = new LinkedHashMap<>(3);
		// Skips null extras and parts that name neither an owner nor a lessor. When both are
		// named, the owner wins: propietarios is chosen, and firstNonNull returns the owner's
		// name. The address and tax data come from the first part that names the party, and later
		// parts only add a vehicle part.
		Consumer<CartaPorte20TransporteExtra> regfigura = (ext1) -> {
			if (ext1 == null || (ext1.getPropietario() == null && ext1.getArrendador() == null)) {
				return;
			}
			Map<String, CartaPorte20FiguraExtra> reg = ext1.getPropietario() != null ? propietarios : arrendadores;
			String nombre = ObjectUtils.firstNonNull(ext1.getPropietario(), ext1.getArrendador());
			if (!reg.containsKey(nombre)) {
				CartaPorte20FiguraExtra figura = new CartaPorte20FiguraExtra();
				figura.setRfc(ext1.getRfc());
				figura.setNombre(nombre);
				figura.setIdentificacionFiscal(ext1.getIdentificacionFiscal());
				figura.setResidenciaFiscal(ext1.getResidenciaFiscal());
				figura.setCalle(ext1.getCalle());
				figura.setExterior(ext1.getExterior());
				figura.setInterior(ext1.getInterior());
				figura.setColonia(ext1.getColonia());
				figura.setLocalidad(ext1.getLocalidad());
				figura.setReferencia(ext1.getReferencia());
				figura.setMunicipio(ext1.getMunicipio());
				figura.setEstado(ext1.getEstado());
				figura.setPais(ext1.getPais());
				figura.setCodigoPostal(ext1.getCodigoPostal());
				figura.setPartes(new ArrayList<>());
				reg.put(nombre, figura);
			}
			// Maps the Spanish vehicle type text to a VehicleType part. For example, a tractor
			// tipo Tractocamión and a first trailer tipo Semirremolque, both with owner A, give
			// one owner figure whose parts are the tractorTruck and semiTrailer names. A tipo not
			// listed adds no part, but the figure stays registered. Vehículo de Gran Peso aborts
			// the build.
			switch (ext1.getTipo()) {
			case "Semirremolque":
				reg.get(nombre).getPartes().add(VehicleType.semiTrailer.getName());
				break;
			case "Tractocamión":
				reg.get(nombre).getPartes().add(VehicleType.tractorTruck.getName());
				break;
			case "Camión Unitario":
				reg.get(nombre).getPartes().add(VehicleType.singleTruck.getName());
				break;
			case "Camión-Remolque":
				reg.get(nombre).getPartes().add(VehicleType.truck.getName());
				break;
			case "Remolque":
				reg.get(nombre).getPartes().add(VehicleType.trailer.getName());
				break;
			case "Vehículo Ligero":
				reg.get(nombre).getPartes().add(VehicleType.lightCargoVehicle.getName());
				break;
			case "Grúa de Pluma":
			case "Grúa de Plataforma":
			case "Otro Tipo de Gruas":
				reg.get(nombre).getPartes().add(VehicleType.crane.getName());
				break;
			case "Vehículo de Gran Peso":
				throw new RuntimeException("No hay parte de transporte para vehículo de gran carga");
			}
		};
		// The call order (vehicle, first trailer, second trailer) fixes the figure order within
		// each map.
		regfigura.accept(ext.getAutotransporte());
		regfigura.accept(ext.getRemolqueUno());
		regfigura.accept(ext.getRemolqueDos());

		// Figura transporte
		cp.setFiguraTransporte(new FiguraTransporte());

		// Figures are added as operators, owners, lessors, then notified parties. The first
		// operator is always passed to tiposFigura, while the second operator and both notified
		// parties are optional.
		cp.getFiguraTransporte().getTiposFigura().add(tiposFigura.apply(OperatorRole.operator.getName(), ext.getOperadorUno()));
		if (ext.getOperadorDos() != null)
			cp.getFiguraTransporte().getTiposFigura().add(tiposFigura.apply(OperatorRole.operator.getName(), ext.getOperadorDos()));

		for (CartaPorte20FiguraExtra propietario : propietarios.values())
			cp.getFiguraTransporte().getTiposFigura().add(tiposFigura.apply(OperatorRole.owner.getName(), propietario));

		for (CartaPorte20FiguraExtra arrendador : arrendadores.values())
			cp.getFiguraTransporte().getTiposFigura().add(tiposFigura.apply(OperatorRole.lessor.getName(), arrendador));

		if (ext.getNotificadoUno() != null) {
			cp.getFiguraTransporte().getTiposFigura().add(tiposFigura.apply(OperatorRole.notified.getName(), ext.getNotificadoUno()));
		}

		if (ext.getNotificadoDos() != null)
			cp.getFiguraTransporte().getTiposFigura().add(tiposFigura.apply(OperatorRole.notified.getName(), ext.getNotificadoDos()));
		return cp;
	}

	/**
	 * Appends one cartaPorte element to xml, converting SAT keys into key/description text through
	 * catalogs and repositories. A weight unit, goods key, unit or trailer subtype that is not
	 * found fails through Spring's Assert.notNull with IllegalArgumentException. Any failure after
	 * the opening tag leaves xml partly written.
	 */
	public static void appendCartaPorteXml(GlobalDataContext gctx, AppContext appContext,
			StringBuilder xml,
			Comprobante comprobante, Function<String, String> safeFn, 
			ProductoServicioSatRepository prodServDao, UnidadMedidaSatRepository undMedidaDao) {

		// Reads the carta porte from the invoice complement. This method never sees the extra
		// JSON.
		com.belnovio.aux.cartaporte31.CartaPorte cp = comprobante.getComplemento().getCartaPorte31();
		// The QR content built from the invoice is rendered as a PNG for the company context,
		// Base64-encoded and wrapped as a data URL. It is later written escaped as the qrcode
		// element.
		String cadenaQr = ConstantsHolder.buildQrContent(comprobante);
		StringBuilder qrCode = FormUtils
				.buildDataUrl(Base64.getEncoder().encodeToString(com.belnovio.cofac.util.QrCodeHelper.generateQrCode(gctx.contextoEmpresa(), cadenaQr)),
						"png");

		ColoniaSatRepository coloniaSatDao = gctx.globalColoniaSatDao();
		LocalidadSatRepository localidadSatDao = gctx.globalLocalidadSatDao();
		MunicipioSatRepository municipioSatDao = gctx.globalMunicipioSatDao();

		MaterialPeligrosoSatRepository materialPeligrosoSatDao = gctx.globalMaterialPeligrosoSatDao();
		// Assigned only inside the trailer branch, the one place that needs it.
		SubtipoRemolqueSatRepository subtipoRemolqueSatDao;

		// funcion para construir el domicilio
		BiConsumer<StringBuilder,Domicilio> domicilioFunc = (strBuilder,domicilio) -> {
			// Renders an address. For Mexico, colonia, localidad and municipio hold SAT keys that
			// are turned back into names: colonia by key and postal code, localidad and municipio
			// by key and state. A blank key or an unmatched key prints an empty element instead of
			// failing.
			appendText(strBuilder, "<domicilio>");

			appendElement(strBuilder,"calle", StringUtils.trimToEmpty(domicilio.getCalle()));
			appendElement(strBuilder,"exterior", StringUtils.trimToEmpty(domicilio.getExterior()));
			appendElement(strBuilder,"interior", StringUtils.trimToEmpty(domicilio.getInterior()));
			appendElement(strBuilder,"referencia", StringUtils.trimToEmpty(domicilio.getReferencia()));
			if (CountryCodes2.mexico.getName().equals(domicilio.getPais())) {
				ColoniaSatDto coloniaEntity = null;
				LocalidadSatDto localidadEntity = null;
				MunicipioSatDto municipioEntity = null;

				if (StringUtils.trimToNull(domicilio.getColonia()) != null) {
					coloniaEntity = coloniaSatDao.findOne(
							CollectionUtils.toList(FilterFactory.eq("e.clave", domicilio.getColonia()),
									FilterFactory.eq("e.codigopostal", domicilio.getCodigoPostal())));
				}
				if (StringUtils.trimToNull(domicilio.getLocalidad()) != null) {
					localidadEntity = localidadSatDao.findOne(
							CollectionUtils.toList(FilterFactory.eq("e.clave", domicilio.getLocalidad()),
									FilterFactory.eq("e.estado", domicilio.getEstado())));
				}
				if (StringUtils.trimToNull(domicilio.getMunicipio()) != null) {
					municipioEntity = municipioSatDao.findOne(
							CollectionUtils.toList(FilterFactory.eq("e.clave", domicilio.getMunicipio()),
									FilterFactory.eq("e.estado", domicilio.getEstado())));
				}

				appendElement(strBuilder,"colonia", coloniaEntity != null ? coloniaEntity.getNombre() : "");
				appendElement(strBuilder,"localidad", localidadEntity != null ? localidadEntity.getDescripcion() : "");
				appendElement(strBuilder,"municipio", municipioEntity != null ? municipioEntity.getDescripcion() : "");
			} else {
				// Foreign addresses print the stored free text, because build kept the user's text
				// for them.
				appendElement(strBuilder,"colonia", StringUtils.trimToEmpty(domicilio.getColonia()));
				appendElement(strBuilder,"localidad", StringUtils.trimToEmpty(domicilio.getLocalidad()));
				appendElement(strBuilder,"municipio", StringUtils.trimToEmpty(domicilio.getMunicipio()));
			}
			// trimToEmpty makes a null field print as an empty element rather than the text
			// "null".
			appendElement(strBuilder,"estado", StringUtils.trimToEmpty(domicilio.getEstado()));
			appendElement(strBuilder,"pais", StringUtils.trimToEmpty(domicilio.getPais()));
			appendElement(strBuilder,"codigo_postal", StringUtils.trimToEmpty(domicilio.getCodigoPostal()));

			appendText(strBuilder, "</domicilio>");
		};
		
		// Writes the body of one figura in this order: role key from OperatorRole.catalog,
		// optional license, RFC or tax id with residence, address, then one parte key per
		// transport part.
		BiConsumer<StringBuilder,TipoFigura> tipoFiguraFn = (strBuilder, tipoFigura) -> {
			appendElement(xml,"tipo", DescriptionCatalog.findKey(tipoFigura.getTipoFigura(), OperatorRole.catalog));
			if (tipoFigura.getNumLicencia() != null) {
				appendElement(xml,"licencia", tipoFigura.getNumLicencia());
			}

			if (tipoFigura.getRfcFigura() != null) {
				// RFC and name go through safeFn and are written unescaped, so safeFn's result
				// must already be XML-safe.
				appendEncodedElement(xml,"rfc", safeFn.apply(tipoFigura.getRfcFigura()));
			}

			appendEncodedElement(xml,"nombre", safeFn.apply(tipoFigura.getNombreFigura()));

			if (tipoFigura.getNumRegIdTribFigura() != null) {
				appendElement(xml,"id_fiscal", tipoFigura.getNumRegIdTribFigura());
				appendElement(xml,"resi_fiscal", tipoFigura.getResidenciaFiscalFigura());
			}
			if (tipoFigura.getDomicilio() != null) {
				domicilioFunc.accept(xml, tipoFigura.getDomicilio());
			}
			if (tipoFigura.getPartesTransporte() != null) {
				tipoFigura.getPartesTransporte().forEach(parte -> appendElement(strBuilder,"parte",
						DescriptionCatalog.findKey(parte.getParteTransporte(), VehicleType.catalog)));
			}
		};
		
		// Skips null values, because appendElement would otherwise write the literal text null via
		// String.valueOf.
		BiConsumer<String,String> appendFn = (nombre,val)->{
			if (val!=null) {
				appendElement(xml,nombre, val);				
			}
		};
		
		// carta porte		
		Mercancias mercancias = cp.getMercancias();
		// The weight unit is resolved before any tag is appended, so a bad key fails while xml is
		// still untouched.
		UnidadPesoSatDto unidadPeso = gctx.globalUnidadPesoSatDao()
				.findOne(FilterBuilders.eq("e.clave", mercancias.getUnidadPeso()));
		Assert.notNull(unidadPeso, String.format(
				"La clave de unidad de peso SAT '%s' no existe en el catálogo de unidades de peso", mercancias.getUnidadPeso()));

		appendText(xml, "<cartaPorte>");
		appendElement(xml,"version", cp.getVersion());
		appendElement(xml,"qrcode", qrCode.toString());
		appendElement(xml,"id_ccp", StringUtils.trimToEmpty(cp.getIdCcp()));
		appendElement(xml,"transporte_internacional", cp.getTranspInternac());
		appendElement(xml,"direccion", StringUtils.trimToEmpty(cp.getEntradaSalidaMerc()));
		if (cp.getRegimenesAduaneros() != null) {
			appendText(xml, "<regimenes_aduaneros>");
			for (RegimenAduanero regimen : cp.getRegimenesAduaneros().getRegimenes()) {
				// Each stored regimen key is found in CustomsRegime.registryA and written back
				// through toKey.
				appendElement(xml,"regimen_aduanero",
						DescriptionCatalog.toKey(CustomsRegime.registryA.find(regimen.getRegimenAduanero())));
			}
			appendText(xml, "</regimenes_aduaneros>");
		}

		appendElement(xml,"pais_origen", StringUtils.trimToEmpty(cp.getPaisOrigenDestino()));
		if (cp.getViaEntradaSalida() != null) {
			appendElement(xml,"tipo_transpo", DescriptionCatalog.findKey(cp.getViaEntradaSalida(), TransportModes.listOne));
		}
		if (cp.getTotalDistRec() != null) {
			appendElement(xml,"total_dist_km", cp.getTotalDistRec());
		}
		// Registro istmo and logistica inversa always print, with NO when unset, because build
		// only ever sets them to SI.
		appendElement(xml,"registro_istmo", cp.getRegistroIstmo() != null ? cp.getRegistroIstmo() : ConstantsHolder.NO);
		if (cp.getRegistroIstmo() != null) {
			// The polo locations are looked up in Ports.mainList only when registro istmo was set.
			appendElement(xml,"ubicacion_polo_origen",
					DescriptionCatalog.toKey(Ports.mainList.find(cp.getUbicacionPoloOrigen())));
			appendElement(xml,"ubicacion_polo_destino",
					DescriptionCatalog.toKey(Ports.mainList.find(cp.getUbicacionPoloDestino())));
		}
		appendElement(xml,"logistica_inversa",
				mercancias.getLogisticaInversaRecoleccionDevolucion() != null
						? mercancias.getLogisticaInversaRecoleccionDevolucion()
						: ConstantsHolder.NO);
		appendElement(xml,"total_mercancias", mercancias.getNumTotalMercancias());
		appendElement(xml,"total_peso", mercancias.getPesoBrutoTotal());
		// The weight unit prints as key/name, for example "KGM/<name>", from the record checked
		// above.
		appendElement(xml,"total_peso_unidad", unidadPeso.getClave() + "/" + unidadPeso.getNombre());
		
		//ubicaciones
		appendText(xml, "<ubicaciones>");
		// Locations print in stored order. RFC, persona and tax id pass through safeFn and
		// appendEncodedElement, while the remaining fields are escaped by appendElement.
		for (Ubicacion ubicacion : cp.getUbicaciones().getUbicaciones()) {
			appendText(xml, "<ubicacion>");
			appendElement(xml,"tipo", ubicacion.getTipoUbicacion());
			appendElement(xml,"identificador", ubicacion.getIdUbicacion());
			appendEncodedElement(xml,"rfc", safeFn.apply(ubicacion.getRfcRemitenteDestinatario()));
			appendEncodedElement(xml,"persona", safeFn.apply(ubicacion.getNombreRemitenteDestinatario()));
			appendEncodedElement(xml,"id_fiscal", safeFn.apply(StringUtils.trimToEmpty(ubicacion.getNumRegIdTrib())));
			appendElement(xml,"resi_fiscal", StringUtils.trimToEmpty(ubicacion.getResidenciaFiscal()));
			appendElement(xml,"fecha", ubicacion.getFechaHoraSalidaLlegada());
			if (ubicacion.getDistanciaRecorrida() != null) {
				appendElement(xml,"distancia", ubicacion.getDistanciaRecorrida());
			}

			// Every location is expected to carry an address, since build always sets one.
			domicilioFunc.accept(xml, ubicacion.getDomicilio());

			appendText(xml, "</ubicacion>");
		}
		appendText(xml, "</ubicaciones>");

		//mercancias
		appendText(xml, "<mercancias>");
		// Each good costs two lookups, for product key and unit. A missing record fails with the
		// key and the good's description in the message.
		for (Mercancia mercancia : mercancias.getMercancias()) {
			ProductoServicioSatDto prodServSat = prodServDao
					.findOne(FilterBuilders.eq("e.clave", mercancia.getBienesTransp()));
			UnidadMedidaSatDto unidadMedidaSat = undMedidaDao
					.findOne(FilterBuilders.eq("e.clave", mercancia.getClaveUnidad()));
			Assert.notNull(prodServSat,
					String.format(
							"La clave del SAT '%s' para la mercancía '%s' no existe en el catálogo de bienes/mercancías para carta porte",
							mercancia.getBienesTransp(), mercancia.getDescripcion()));
			Assert.notNull(unidadMedidaSat, String.format(
					"La clave de unidad SAT '%s' para la mercancía '%s' no existe en el catálogo de unidades de medida",
					mercancia.getClaveUnidad(), mercancia.getDescripcion()));

			appendText(xml, "<mercancia>");
			appendElement(xml,"codigo_sat", prodServSat.getClave() + "/" + prodServSat.getDescripcion());
			appendElement(xml,"unidad_sat", unidadMedidaSat.getClave() + "/" + unidadMedidaSat.getNombre());
			appendElement(xml,"unidad", StringUtils.trimToEmpty(mercancia.getUnidad()));
			appendEncodedElement(xml,"descripcion", safeFn.apply(mercancia.getDescripcion()));
			appendElement(xml,"cantidad", mercancia.getCantidad());
			appendElement(xml,"dimensiones", StringUtils.trimToEmpty(mercancia.getDimensiones()));

			appendElement(xml,"mat_pel", StringUtils.trimToEmpty(mercancia.getMaterialPeligroso()));
			// The hazardous material record is looked up only for SI. The packaging key is mapped
			// back through the primary packaging catalog.
			if (ConstantsHolder.SI.equals(mercancia.getMaterialPeligroso())) {
				MaterialPeligrosoSatDto matPelEntity = materialPeligrosoSatDao
						.findOne(FilterBuilders.eq("e.clave", mercancia.getCveMaterialPeligroso()));
				appendElement(xml,"mat_pel_sat", matPelEntity.getClave() + "/" + matPelEntity.getDescripcion());
				appendElement(xml,"embalaje_sat",
						DescriptionCatalog.findKey(mercancia.getEmbalaje(), PackagingTypeCatalog.packagingCodesPrimary));
			}
			appendElement(xml,"peso", mercancia.getPesoEnKg());
			// Value and currency print together, mirroring how build sets them only for a positive
			// value.
			if (mercancia.getValorMercancia() != null) {
				appendElement(xml,"valor", mercancia.getValorMercancia());
				appendElement(xml,"moneda", mercancia.getMoneda());
			}

			// The sector always prints, with NO when null. Each COFEPRIS field below prints only
			// when build set it.
			appendElement(xml,"sector_cofepris",
					mercancia.getSectorCofepris() != null ? mercancia.getSectorCofepris() : ConstantsHolder.NO);
			appendFn.accept("permiso_importacion", mercancia.getPermisoImportacion());
			appendFn.accept("folio_importacion_vucem", mercancia.getFolioImpoVucem());
			appendFn.accept("empresa_importadora", mercancia.getRazonSocialEmpImp());
			appendFn.accept("nombre_ingrediente_activo", mercancia.getNombreIngredienteActivo());
			appendFn.accept("nombre_quimico", mercancia.getNomQuimico());
			appendFn.accept("denominacion_generica_prod", mercancia.getDenominacionGenericaProd());
			appendFn.accept("denominacion_distintiva_prod", mercancia.getDenominacionDistintivaProd());
			appendFn.accept("fabricante", mercancia.getFabricante());
			appendFn.accept("fecha_caducidad", mercancia.getFechaCaducidad());
			appendFn.accept("lote_medicamento", mercancia.getLoteMedicamento());
			appendFn.accept("forma_farmaceutica", mercancia.getFormaFarmaceutica());
			appendFn.accept("condiciones_esp_transp", mercancia.getCondicionesEspTransp());
			appendFn.accept("registro_sanitario_folio_autorizacion", mercancia.getRegistroSanitarioFolioAutorizacion());
			appendFn.accept("numero_cas", mercancia.getNumCas());
			appendFn.accept("num_registro_sanitario_plag_cofepris", mercancia.getNumRegSanPlagCofepris());
			appendFn.accept("datos_fabricante", mercancia.getDatosFabricante());
			appendFn.accept("datos_formulador", mercancia.getDatosFormulador());
			appendFn.accept("datos_maquilador", mercancia.getDatosMaquilador());
			appendFn.accept("uso_autorizado", mercancia.getUsoAutorizado());

			appendFn.accept("frac_aran_sat", mercancia.getFraccionArancelaria());
			appendFn.accept("uuid_comercio_exterior", mercancia.getUuidComercioExt());
			// Tipo materia prints as key/description, joined with a slash.
			if (mercancia.getTipoMateria() != null) {
				appendElement(xml,"tipo_materia", mercancia.getTipoMateria()+"/"+mercancia.getDescripcionMateria());
			}
			if (mercancia.getDocumentacionAduanera() != null) {
				appendText(xml, "<documentacion_aduanera>");
				for (DocumentacionAduanera documentacionAduanera : mercancia.getDocumentacionAduanera()) {
					appendText(xml, "<documento>");
					// The document type key is found in listTwo, the same catalog build validated
					// it against.
					appendElement(xml,"tipo", DescriptionCatalog.toKey(CustomsDocumentTypes.listTwo.find(documentacionAduanera.getTipoDocumento())));
					appendFn.accept("pedimento", documentacionAduanera.getNumPedimento());
					appendFn.accept("rfc_importador", documentacionAduanera.getRfcImpo());
					appendFn.accept("identificador", documentacionAduanera.getIdentDocAduanero());
					appendText(xml, "</documento>");
				}
				appendText(xml, "</documentacion_aduanera>");
			}
			// Each quantity prints origin, destination and amount. The cleared transport keys are
			// not emitted.
			if (mercancia.getCantidadesTransporta() != null) {
				appendText(xml, "<cantidades>");
				for (CantidadTransporta cv : mercancia.getCantidadesTransporta()) {
					appendText(xml, "<cantidad>");
					appendElement(xml,"origen", cv.getIdOrigen());
					appendElement(xml,"destino", cv.getIdDestino());
					appendElement(xml,"cantidad", cv.getCantidad());
					appendText(xml, "</cantidad>");
				}
				appendText(xml, "</cantidades>");
			}
			appendText(xml, "</mercancia>");
		}
		appendText(xml, "</mercancias>");

		//autotransporte
		if (mercancias.getAutotransporte() != null) {
			// The whole block is skipped when the complement has no autotransporte.
			Autotransporte autotransporte = mercancias.getAutotransporte();
			appendText(xml, "<autotransporte>");
			// The permit prints as a catalog key, while the vehicle configuration prints as its
			// description.
			appendElement(xml,"tipo_permiso", DescriptionCatalog.findKey(autotransporte.getPermisoSCT(), TransportPermit.registryA));
			appendElement(xml,"num_permiso", autotransporte.getNumPermisoSCT());
			IdentificacionVehicular idvehicular = autotransporte.getIdentificacionVehicular();
			appendElement(xml,"config", DescriptionCatalog.findDescription(idvehicular.getConfigVehicular(), VehicleTypeCatalog.allVehicleTypes));
			appendElement(xml,"peso", idvehicular.getPesoBrutoVehicular());
			appendElement(xml,"placa", idvehicular.getPlacaVM());
			appendElement(xml,"modelo", idvehicular.getAnioModeloVM());
			Seguros seguros = autotransporte.getSeguros();
			appendElement(xml,"aseguradora_rc", seguros.getAseguraRespCivil());
			appendElement(xml,"poliza_rc", seguros.getPolizaRespCivil());
			// The optional insurance pairs and the premium print only when present, matching how
			// build sets them.
			if (seguros.getAseguraMedAmbiente() != null) {
				appendElement(xml,"aseguradora_ma", seguros.getAseguraMedAmbiente());
				appendElement(xml,"poliza_ma", seguros.getPolizaMedAmbiente());
			}
			if (seguros.getAseguraCarga() != null) {
				appendElement(xml,"aseguradora_carga", seguros.getAseguraCarga());
				appendElement(xml,"poliza_carga", seguros.getPolizaCarga());
			}
			if (seguros.getPrimaSeguro() != null) {
				appendElement(xml,"prima_carga", seguros.getPrimaSeguro());
			}
			if (autotransporte.getRemolques() != null) {
				// Index 0 is read whenever Remolques exists, and index 1 only when there are at
				// least two entries. build adds at most two trailers.
				subtipoRemolqueSatDao = gctx.globalSubtipoRemolqueSatDao();
				Remolques remolques = autotransporte.getRemolques();
				SubtipoRemolqueSatDto subtipoRemolque = subtipoRemolqueSatDao
						.findOne(FilterBuilders.eq("e.clave", remolques.getRemolques().get(0).getSubTipoRem()));
				Assert.notNull(subtipoRemolque,
						String.format(
								"La clave de subtipo de remolque SAT '%s' no existe en el catálogo de unidades de peso",
								remolques.getRemolques().get(0).getSubTipoRem()));
				appendElement(xml,"remolque_uno", subtipoRemolque.getClave() + "/" + subtipoRemolque.getNombre());
				appendElement(xml,"remolque_uno_placa", remolques.getRemolques().get(0).getPlaca());
				if (remolques.getRemolques().size() > 1) {
					SubtipoRemolqueSatDto subtipoRemolque2 = subtipoRemolqueSatDao
							.findOne(FilterBuilders.eq("e.clave", remolques.getRemolques().get(1).getSubTipoRem()));
					Assert.notNull(subtipoRemolque2,
							String.format(
									"La clave de subtipo de remolque SAT '%s' no existe en el catálogo de unidades de peso",
									remolques.getRemolques().get(1).getSubTipoRem()));
					appendElement(xml,"remolque_dos", subtipoRemolque2.getClave() + "/" + subtipoRemolque2.getNombre());
					appendElement(xml,"remolque_dos_placa", remolques.getRemolques().get(1).getPlaca());
				}
			}
			appendText(xml, "</autotransporte>");
		}

		// figuras
		appendText(xml, "<figuras>");
		// Figures print in the order build added them: operators, owners, lessors, notified.
		for (TipoFigura tipoFigura : cp.getFiguraTransporte().getTiposFigura()) {
			appendText(xml, "<figura>");
			tipoFiguraFn.accept(xml,tipoFigura);
			appendText(xml, "</figura>");
		}

		appendText(xml, "</figuras>");
		appendText(xml, "</cartaPorte>");

	}

	private static void appendElement(StringBuilder strBuilder, String tag, Object val) {
		// Converts with String.valueOf, so a null becomes the text null, and then escapes. Values
		// already encoded must use appendEncodedElement instead.
		appendEncodedElement(strBuilder, tag, escapeXml(String.valueOf(val)));
	}

	private static void appendEncodedElement(StringBuilder strBuilder, String tag, Object val) {
		// Writes the tag and value with no escaping. Tag names here are fixed strings chosen in
		// this class.
		strBuilder.append("<").append(tag).append(">").append(val).append("</").append(tag).append(">");
	}

	/**
	 * Escapes the five XML special characters, so "A&B <x>" becomes "A&amp;B &lt;x&gt;".
	 */
	private static String escapeXml(String text) {
		// The buffer starts at the input length and grows as entities lengthen the text.
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	private static void appendText(StringBuilder strBuilder, String text) {
		// Raw append, used only for fixed opening and closing tags.
		strBuilder.append(text);
	}
}
