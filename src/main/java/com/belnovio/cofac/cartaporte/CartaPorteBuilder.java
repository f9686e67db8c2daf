/*
 * Turns a carrier-waybill payload stored as JSON into a CartaPorte30 complement object, and later
 * renders that complement from a Comprobante as a tagged text fragment. buildCartaPorte reads the
 * "cartaPorte30" entry of the files object into CartaPorte30Extra. It copies the header,
 * locations, goods, vehicle, insurance, trailers and transport figures, and resolves addresses
 * against catalogs and DAOs taken from GlobalDataContext. writeCartaPorte takes the complement
 * back out of the Comprobante, turns stored keys into "key/description" text through catalogs and
 * DAOs, and appends elements to the caller's StringBuilder through appendElement and appendText.
 * The writer reads colonia, locality, municipality and trailer subtype keys in the same form the
 * builder stores them.
 */
package com.belnovio.cofac.cartaporte;

import static com.belnovio.common.util.CollectionUtils.toList;

import com.belnovio.aux.auX.AUx.Aux.cartaporte30.Address;
import com.belnovio.aux.auX.AUx.Aux.cartaporte30.Autotransporte;
import com.belnovio.aux.auX.AUx.Aux.cartaporte30.CartaPorte30;
import com.belnovio.aux.auX.AUx.Aux.cartaporte30.DocumentacionAduanera;
import com.belnovio.aux.auX.AUx.Aux.cartaporte30.FiguraTransporte;
import com.belnovio.aux.auX.AUx.Aux.cartaporte30.IdentificacionVehicularCartaPorte30;
import com.belnovio.aux.auX.AUx.Aux.cartaporte30.Mercancia;
import com.belnovio.aux.auX.AUx.Aux.cartaporte30.MercanciasCartaPorte30;
import com.belnovio.aux.auX.AUx.Aux.cartaporte30.RemolqueCartaPorte30;
import com.belnovio.aux.auX.AUx.Aux.cartaporte30.Seguros;
import com.belnovio.aux.auX.AUx.Aux.cartaporte30.Trailers;
import com.belnovio.aux.auX.AUx.Aux.cartaporte30.TransportFigure;
import com.belnovio.aux.auX.AUx.Aux.cartaporte30.TransportPart;
import com.belnovio.aux.auX.AUx.Aux.cartaporte30.TransportQuantity;
import com.belnovio.aux.auX.AUx.Aux.cartaporte30.Ubicaciones;
import com.belnovio.aux.auX.AUx.Aux.cartaporte30.UbicacionCartaPorte30;
import com.belnovio.aux.auX.AUx.impuestos.Comprobante;
import com.belnovio.aux.catalog.CountryCodes2;
import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.GeographyCatalog;
import com.belnovio.catalog.CustomsDocumentTypes;
import com.belnovio.catalog.CustomsRegime;
import com.belnovio.catalog.OperatorRole;
import com.belnovio.catalog.PackagingTypeCatalog;
import com.belnovio.catalog.Ports;
import com.belnovio.catalog.TransportModes;
import com.belnovio.catalog.TransportPermit;
import com.belnovio.catalog.VehicleType;
import com.belnovio.catalog.VehicleTypeCatalog;
import com.belnovio.certs.ConstantsHolder;
import com.belnovio.cofac.cfdi.repository.ProductoServicioSatRepository;
import com.belnovio.cofac.cfdi.repository.UnidadMedidaSatRepository;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.cofac.dto.common.DomicilioBaseDto;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20FiguraExtra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20TransporteExtra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20UbicacionExtra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte30.CartaPorte30Extra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte30.CartaPorte30MercanciaExtra;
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
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util.QrCodeHelper;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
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
 * Stateless holder of two static entry points and two private append helpers; nothing is kept
 * between calls.
 */
public class CartaPorteBuilder {
    /**
     * Builds the complement in a fixed order: header, locations, goods, vehicle and insurance,
     * trailers, then figures. monedasDto is looked up by each good's currency code to choose the
     * decimals for its value, and empMoneda gives the decimals for the insurance premium. files
     * must hold a "cartaPorte30" JSON object, because org.json's getJSONObject throws
     * JSONException when the key is absent or holds another type. A failed address mapping
     * surfaces as a RuntimeException whose message names the location or figure involved.
     */
    public static CartaPorte30 buildCartaPorte(GlobalDataContext gdc, Map<String, MonedaDto> monedasDto, MonedaDto empMoneda, JSONObject files) {
        // The two DAOs are fetched once and captured by the address mapper below, so every
        // location and figure shares them.
        ObjectMapper om = gdc.jacksonObjectMapper();
        var coloniaDao = gdc.globalColoniaSatDao();
        var codigoPostalDao = gdc.globalCodigoPostalDao();

        CartaPorte30Extra ccp = VentaJsonUtils.readJsonAs(om,files.getJSONObject("cartaPorte30"),CartaPorte30Extra.class);

        CartaPorte30 cp =  new CartaPorte30();

        cp.setIdCcp(ccp.getIdCcp());
        cp.setTranspInternac(ccp.getTransporteInternacional());
        cp.setRegimenAduanero(ccp.getRegimenAduanero());
        cp.setEntradaSalidaMerc(ccp.getDireccion());
        cp.setPaisOrigenDestino(ccp.getPaisOrigen());
        cp.setViaEntradaSalida(ccp.getTipoTransporte());
        // Total distance is stored as text with two decimals; the writer emits it only when this
        // value is non-null.
        cp.setTotalDistRec(ConstantsHolder.formatDecimal(2, ccp.getTotalDistanciaEnKm(), null));

        // Isthmus fields are copied only when the flag equals SI, so registroIstmo stays null
        // otherwise; writeCartaPorte then writes NO and skips both pole locations.
        if (ConstantsHolder.SI.equals(ccp.getRegistroIstmo())) {
            cp.setRegistroIstmo(ConstantsHolder.SI);
            cp.setUbicacionPoloOrigen(ccp.getUbicacionPoloOrigen());
            cp.setUbicacionPoloDestino(ccp.getUbicacionPoloDestino());
        }

        // Shared mapper for both locations and transport figures, since both extras pass through
        // as DomicilioBaseDto. Addresses split by country: Mexico stores catalog keys for state,
        // locality, municipality and colonia; the US and Canada validate the state and keep the
        // rest as text; every other country keeps all fields as text. Any lookup failure throws,
        // and each caller rewraps the message with the name of the location or figure.
        final Function<DomicilioBaseDto,Address> mapperDomicilio = d -> {
            Address address = new Address();

            // trimToNull turns blank inputs into null, so the writer later emits an empty element
            // instead of whitespace.
            address.setCalle(StringUtils.trimToNull(d.getCalle()));
            address.setNumeroExterior(StringUtils.trimToNull(d.getExterior()));
            address.setNumeroInterior(StringUtils.trimToNull(d.getInterior()));
            address.setReferencia(StringUtils.trimToNull(d.getReferencia()));

            // When the country is not in the catalog, pais is null, no branch matches, and
            // pais.getName() at the end throws NullPointerException, which the caller rewraps.
            NamedDescription pais = CountryCodes2.allCountries.find(d.getPais());

            if (CountryCodes2.mexico.equals(pais)) {
                // The state must exist in the Mexican states catalog. The stored value is the
                // catalog entry's name, not the user's text, and writeCartaPorte filters
                // localities and municipalities by this value.
                NamedDescription estado = GeographyCatalog.mexicanStatesDifCatalog().find(d.getEstado());

                if (estado == null) {
                    throw new RuntimeException("El estado no existe en el cat\u00e1logo de estados del SAT para MEX: "+d.getEstado());
                }

                // Locality and municipality keys come from the postal-code record, not from the
                // user's locality and municipality text. A postal code with no record leaves
                // codigoPostalDto null, and reading it below throws.
                CodigoPostalSatDto codigoPostalDto = codigoPostalDao.findOne(FilterBuilders.eq("e.codigo",d.getCodigoPostal()));

                address.setEstado(estado.getName());
                address.setLocalidad(StringUtils.trimToNull(codigoPostalDto.getClaveLocalidad()));
                address.setMunicipio(StringUtils.trimToNull(codigoPostalDto.getClaveMunicipio()));

                // The colonia text is either "key/name" or a plain name. For example,
                // "0001/Centro" gives slashPos 4, and the key "0001" is looked up together with
                // the postal code.
                if (StringUtils.trimToNull(d.getColonia()) != null) {
                    int slashPos = StringUtils.indexOf(d.getColonia(),'/');
                    ColoniaSatDto colonia = null;

                    // slashPos must be above zero: a leading slash (0) or no slash (-1) falls back
                    // to the search by name.
                    if (slashPos > 0) {
                        // extraemos la clave desde el texto
                        colonia = coloniaDao.findOne(toList(
                                FilterFactory.eq("e.codigopostal",codigoPostalDto.getCodigo()),
                                FilterFactory.eq("e.clave",StringUtils.substring(d.getColonia(),0,slashPos))
                        ));
                    } else {
                        // The search by name is limited to the same postal code and sorted by
                        // clave ascending. When several colonias share the name, the one with the
                        // lowest key wins.
                        List<ColoniaSatDto> colonias = coloniaDao.findPage(
                                toList(
                                        FilterFactory.eq("e.codigopostal",codigoPostalDto.getCodigo()),
                                        FilterFactory.eq("e.nombre",d.getColonia())
                                ),
                                toList(Order.asc("e.clave")),
                                -1,-1
                        );

                        // An empty result gives null here instead of an index error.
                        colonia = colonias.size() > 0 ? colonias.get(0) : null;
                    }

                    // When neither search matches, colonia is left unset rather than failing; the
                    // writer then emits an empty colonia element.
                    if (colonia != null) {
                        address.setColonia(colonia.getClave());
                    }
                }
            } else if (CountryCodes2.unitedStates.equals(pais) || CountryCodes2.canada.equals(pais)) {
                // Only the state is checked against a catalog for these two countries, using the
                // US state list or the Canadian province list according to pais.
                NamedDescription estado = CountryCodes2.unitedStates.equals(pais) ?
                    GeographyCatalog.usStatesCatalog().find(d.getEstado()) : GeographyCatalog.canadianProvincesCatalog().find(d.getEstado());

                if (estado == null) {
                    throw new RuntimeException("El estado no existe en el cat\u00e1logo de estados del SAT para USA o CAN: "+d.getEstado());
                }
                // The stored state is the catalog name, while the colonia, locality and
                // municipality below are kept as trimmed free text.
                address.setEstado(estado.getName());
                address.setColonia(StringUtils.trimToNull(d.getColonia()));
                address.setLocalidad(StringUtils.trimToNull(d.getLocalidad()));
                address.setMunicipio(StringUtils.trimToNull(d.getMunicipio()));
            } else {
                // dirección internacional
                address.setEstado(StringUtils.trimToNull(d.getEstado()));
                address.setColonia(StringUtils.trimToNull(d.getColonia()));
                address.setLocalidad(StringUtils.trimToNull(d.getLocalidad()));
                address.setMunicipio(StringUtils.trimToNull(d.getMunicipio()));
            }
            // pais.getName() is what writeCartaPorte compares with the Mexico entry's name to
            // choose its Mexican branch. The postal code is stored as given, without trimming.
            address.setPais(pais.getName());
            address.setCodigoPostal(d.getCodigoPostal());
            return address;
        };

        // The Ubicaciones container is created even when no locations follow, so the writer's loop
        // always has a list to walk.
        cp.setUbicaciones(new Ubicaciones());

        // Locations keep their input order, and the writer emits them in that order.
        for (CartaPorte20UbicacionExtra u : ccp.getUbicaciones()) {

            UbicacionCartaPorte30 ub = new UbicacionCartaPorte30();
            ub.setTipoUbicacion(u.getTipo());
            ub.setIdUbicacion(u.getIdentificador());
            ub.setRfcRemitenteDestinatario(u.getRfc());
            ub.setNombreRemitenteDestinatario(u.getPersona());
            ub.setNumRegIdTrib(StringUtils.trimToNull(u.getIdentificacionFiscal()));
            ub.setResidenciaFiscal(StringUtils.trimToNull(u.getResidenciaFiscal()));

            // The date must be non-null; it is formatted with the shared local date-time pattern.
            ub.setFechaHoraSalidaLlegada(u.getFecha().format(ConstantsHolder.LOCAL_DATE_TIME_FORMAT));
            ub.setDistanciaRecorrida(ConstantsHolder.formatDecimal(2, u.getDistancia(),null));

            // The new exception carries only the message, not the cause, so the original stack
            // trace is printed first to keep it in the log.
            try {
                ub.setDomicilio(mapperDomicilio.apply(u));
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new RuntimeException("Error en la ubicaci\u00f3n "+u.getIdentificador() + ": "+ex.getMessage());
            }

            cp.getUbicaciones().getUbicaciones().add(ub);
        }

        // The count and gross weight are copied from the payload totals, not summed from the goods
        // below. The count is an int turned into text, and the weight is formatted with three
        // decimals.
        cp.setMercancias(new MercanciasCartaPorte30());
        cp.getMercancias().setNumTotalMercancias(Integer.toString(ccp.getTotalMercancias()));
        cp.getMercancias().setPesoBrutoTotal(ConstantsHolder.formatDecimal(3, ccp.getTotalPeso(),null));
        cp.getMercancias().setUnidadPeso(ccp.getTotalPesoUnidad());
        // The net total is a fixed literal and does not depend on the goods.
        cp.getMercancias().setPesoNetoTotal("0.001");

        // Stored only for SI; a null value makes the writer emit NO.
        if (ConstantsHolder.SI.equals(ccp.getEsLogisticaInversaRecoleccionDevolucion())) {
            cp.getMercancias().setLogisticaInversaRecoleccionDevolucion(ConstantsHolder.SI);
        }

        cp.getMercancias().setMercancias(new ArrayList<>());

        // Each good is mapped field by field. Optional groups such as hazardous material, value,
        // material type, the health-sector block, customs documents and quantities are added only
        // when their guard holds.
        for (CartaPorte30MercanciaExtra m : ccp.getMercancias()) {

            Mercancia mercancia = new Mercancia();

            mercancia.setBienesTransp(m.getCodigoSat());
            mercancia.setClaveUnidad(m.getUnidadSat());
            mercancia.setUnidad(StringUtils.trimToNull(m.getUnidad()));
            mercancia.setDescripcion(m.getDescripcion());
            mercancia.setCantidad(ConstantsHolder.formatDecimal(6, m.getCantidad(),null));
            mercancia.setDimensiones(StringUtils.trimToNull(m.getDimensiones()));
            mercancia.setMaterialPeligroso(m.getMaterialPeligroso());

            // For hazardous goods, the packaging description is looked up from the packaging key
            // in the primary packaging catalog.
            if (ConstantsHolder.SI.equals(m.getMaterialPeligroso())) {

                mercancia.setCveMaterialPeligroso(m.getMaterialPeligrosoSat());
                mercancia.setEmbalaje(m.getEmbalajeSat());
                mercancia.setDescripEmbalaje(DescriptionCatalog.findDescription(m.getEmbalajeSat(), PackagingTypeCatalog.packagingCodesPrimary));
            }

            mercancia.setPesoEnKg(ConstantsHolder.formatDecimal(3, m.getPeso(),null));

            // A value is stored only when it is present and above zero. Its decimals come from the
            // good's own currency, so monedasDto must contain that code, or get returns null and
            // reading the decimals throws.
            if (m.getValor() != null && NumericUtils.gtZero(m.getValor())) {


                mercancia.setValorMercancia(ConstantsHolder.formatDecimal(monedasDto.get(m.getMoneda()).getNoDecimales(),m.getValor(),null));
                mercancia.setMoneda(m.getMoneda());
            }
            // These two fields are set here for every good and set again with the same trimmed
            // values in the health-sector block below.
            mercancia.setFraccionArancelaria(StringUtils.trimToNull(m.getFraccionArancelariaSat()));
            mercancia.setUuidComercioExt(StringUtils.trimToNull(m.getUuidComercioExterior()));

            // The material type and its description travel together; the writer prints them as
            // "type/description".
            if (m.getTipoMateriaSat() != null) {
                mercancia.setTipoMateria(m.getTipoMateriaSat());
                mercancia.setDescripcionMateria(m.getDescripcionMateria());
            }

            // Any sector value other than NO, including null, enters this block. Its setters run
            // after the ones above, so tipoMateria and descripcionMateria end up trimmed, and a
            // null type here leaves both the type and its description as trimmed input.
            if (!ConstantsHolder.NO.equals(m.getSectorCofepris())) {
                mercancia.setSectorCofepris(m.getSectorCofepris());
                mercancia.setPermisoImportacion(StringUtils.trimToNull(m.getPermisoImportacion()));
                mercancia.setFolioImpoVucem(StringUtils.trimToNull(m.getFolioImportacionVucem()));
                mercancia.setRazonSocialEmpImp(StringUtils.trimToNull(m.getRazonSocialEmpImp()));
                mercancia.setFraccionArancelaria(StringUtils.trimToNull(m.getFraccionArancelariaSat()));
                mercancia.setUuidComercioExt(StringUtils.trimToNull(m.getUuidComercioExterior()));
                mercancia.setTipoMateria(StringUtils.trimToNull(m.getTipoMateriaSat()));
                mercancia.setDescripcionMateria(StringUtils.trimToNull(m.getDescripcionMateria()));
                mercancia.setNombreIngredienteActivo(StringUtils.trimToNull(m.getNombreIngredienteActivo()));
                mercancia.setNomQuimico(StringUtils.trimToNull(m.getNombreQuimico()));
                mercancia.setDenominacionGenericaProd(StringUtils.trimToNull(m.getDenominacionGenericaProd()));
                mercancia.setDenominacionDistintivaProd(StringUtils.trimToNull(m.getDenominacionDistintivaProd()));
                mercancia.setFabricante(StringUtils.trimToNull(m.getFabricante()));
                // The expiry date is formatted with formatLocalDate and a null pattern argument,
                // and only when a date is present.
                mercancia.setFechaCaducidad(m.getFechaCaducidad() != null ? ConstantsHolder.formatLocalDate(m.getFechaCaducidad(), (String) null) : null);
                mercancia.setLoteMedicamento(StringUtils.trimToNull(m.getLoteMedicamento()));
                mercancia.setFormaFarmaceutica(StringUtils.trimToNull(m.getFormaFarmaceutica()));
                mercancia.setCondicionesEspTransp(StringUtils.trimToNull(m.getCondicionesEspTransp()));
                mercancia.setRegistroSanitarioFolioAutorizacion(StringUtils.trimToNull(m.getRegistroSanitarioFolioAutorizacion()));
                mercancia.setNumCas(StringUtils.trimToNull(m.getNumeroCas()));
                mercancia.setNumRegSanPlagCofepris(StringUtils.trimToNull(m.getNumRegistroSanitarioPlagCofepris()));
                mercancia.setDatosFabricante(StringUtils.trimToNull(m.getDatosFabricante()));
                mercancia.setDatosFormulador(StringUtils.trimToNull(m.getDatosFormulador()));
                mercancia.setDatosMaquilador(StringUtils.trimToNull(m.getDatosMaquilador()));
                mercancia.setUsoAutorizado(StringUtils.trimToNull(m.getUsoAutorizado()));
            }

            // Each customs document's type goes through validateCatalog against the customs
            // document type list, with the field path given for its message. The other three
            // fields are trimmed to null so the writer can leave them out.
            if (m.getDocuementosAduaneros() != null) {
                mercancia.setDocumentacionesAduaneras(m.getDocuementosAduaneros().stream().map(d -> {
                    DocumentacionAduanera da = new DocumentacionAduanera();
                    da.setTipoDocumento(ConstantsHolder.validateCatalog(CustomsDocumentTypes.listOne, d.getTipoDocumento(), "CartaPorte.Mercancias.Mercancia.DocumentoAduanero"));
                    da.setNumPedimento(StringUtils.trimToNull(d.getNumeroPedimento()));
                    da.setIdentDocAduanero(StringUtils.trimToNull(d.getIdentificador()));
                    da.setRfcImpo(StringUtils.trimToNull(d.getRfcImportador()));
                    return da;
                }).collect(Collectors.toList()));
            }

            // Each transported quantity keeps its origin and destination ids and a six-decimal
            // amount; transport keys are set to null explicitly.
            if (m.getCantidades() != null) {
                mercancia.setCantidadesTransportadas(
                    m.getCantidades().stream().map(c -> {
                        TransportQuantity qty = new TransportQuantity();
                        qty.setOriginId(c.getOrigen());
                        qty.setDestinationId(c.getDestino());
                        qty.setQuantity(ConstantsHolder.formatDecimal(6, c.getCantidad(),null));
                        qty.setTransportKeys(null);
                        return qty;
                    }).collect(Collectors.toList())
                );
            }

            cp.getMercancias().getMercancias().add(mercancia);
        }

        // Autotransporte is always created here, so for a complement built by this method the
        // writer's null check on it always passes.
        Autotransporte at = new Autotransporte();
        cp.getMercancias().setAutotransporte(at);
        at.setPermSct(ccp.getTipoPermisoSct());
        at.setNumPermisoSct(ccp.getNumeroPermisoSct());

        IdentificacionVehicularCartaPorte30 ive = new IdentificacionVehicularCartaPorte30();
        at.setIdentificacionVehicular(ive);
        ive.setConfigVehicular(ccp.getConfigTransporte());
        // The gross vehicle weight goes through requireDecimal with its field path. The plate and
        // model are then read from getAutotransporte() directly, so that object must be present.
        ive.setPesoBrutoVehicular(ConstantsHolder.requireDecimal(ccp.getPesoBrutoVehicular(), "CartaPorte.Mercancias.Autotransporte.IdentificacionVehicular.PesoBrutoVehicular"));
        ive.setPlacaVM(ccp.getAutotransporte().getPlaca());
        ive.setAnioModeloVM(ccp.getAutotransporte().getModelo());

        Seguros se = new Seguros();
        at.setSeguros(se);
        se.setAseguraRespCivil(ccp.getAseguradoraRc());
        se.setPolizaRespCivil(ccp.getPolizaRc());

        // The environmental and cargo insurers are optional pairs; each policy is copied only when
        // its insurer is set.
        if (ccp.getAseguradoraMa() != null) {
            se.setAseguraMedAmbiente(ccp.getAseguradoraMa());
            se.setPolizaMedAmbiente(ccp.getPolizaMa());
        }

        if (ccp.getAseguradoraCarga() != null) {
            se.setAseguraCarga(ccp.getAseguradoraCarga());
            se.setPolizaCarga(ccp.getPolizaCarga());
        }

        if (ccp.getPrimaCarga() != null) {
            // The premium uses the company currency's decimals, not a good's currency.
            se.setPrimaSeguro(ConstantsHolder.formatDecimal(empMoneda.getNoDecimales(),ccp.getPrimaCarga(),null));
        }

        // The first trailer creates the Trailers list. Only the subtype text before the first "/"
        // is kept: "abc/Caja" gives "abc", and text without a slash is kept whole.
        if (ccp.getRemolqueUno() != null) {
            at.setRemolques(new Trailers());

            RemolqueCartaPorte30 remolque = new RemolqueCartaPorte30();
            remolque.setSubTipoRem(StringUtils.substringBefore(ccp.getRemolqueUno().getSubtipo(), "/"));
            remolque.setPlaca(ccp.getRemolqueUno().getPlaca());
            at.getRemolques().getTrailers().add(remolque);
        }

        // The second trailer is appended to the list created for the first one, so it sits at
        // index 1, which writeCartaPorte prints as remolque_dos.
        if (ccp.getRemolqueDos() != null) {
            RemolqueCartaPorte30 remolque = new RemolqueCartaPorte30();
            remolque.setSubTipoRem(StringUtils.substringBefore(ccp.getRemolqueDos().getSubtipo(), "/"));
            remolque.setPlaca(ccp.getRemolqueDos().getPlaca());
            at.getRemolques().getTrailers().add(remolque);
        }

        // Builds one transport figure from a role name and a figure extra, and reuses
        // mapperDomicilio for its address. The tax-id fields, license number and parts are set
        // only when their source values allow it.
        final BiFunction<String,CartaPorte20FiguraExtra,TransportFigure> mapeadorFigura = (tipoFigure, figura) -> {

            TransportFigure tf = new TransportFigure();
            tf.setFigureType(tipoFigure);
            if (figura.getNumeroLicencia() != null) {
                tf.setLicenseNumber(figura.getNumeroLicencia());
            }
            tf.setFigureName(figura.getNombre());

            // When the RFC equals this fixed literal, the figure gets a tax id and fiscal
            // residence instead of an RFC. The writer prints id_fiscal and resi_fiscal only for
            // that case.
            if (!"XEXX010101000".equals(figura.getRfc())) {
                tf.setRfcFigure(figura.getRfc());
            } else {
                tf.setTaxIdNumber(figura.getIdentificacionFiscal());
                tf.setFiscalResidence(figura.getResidenciaFiscal());
            }

            // Unlike the location loop, no stack trace is printed here; only the message is
            // carried into the new exception, prefixed with the figure name.
            try {
                tf.setAddress(mapperDomicilio.apply(figura));
            } catch (Exception ex) {
                throw new RuntimeException("Error en la figura " + figura.getNombre() + ": " + ex.getMessage());
            }

            // Each part name becomes one TransportPart; a null list leaves transportParts unset,
            // so the writer prints no parts.
            if (figura.getPartes() != null) {
                tf.setTransportParts(new ArrayList<>());

                for (String p : figura.getPartes()) {
                    TransportPart part = new TransportPart();
                    part.setPart(p);

                    tf.getTransportParts().add(part);
                }
            }

            return tf;

        };

        // Owners and lessors are grouped by name in insertion-ordered maps, so figures come out in
        // the order their vehicles were first seen. The capacity of 3 matches the three calls
        // below.
        LinkedHashMap<String, CartaPorte20FiguraExtra> propietarios = new LinkedHashMap<>(3);
        LinkedHashMap<String, CartaPorte20FiguraExtra> arrendadores = new LinkedHashMap<>(3);

        // Registers the owner or lessor of one vehicle. The owner wins when both are set. A name
        // already present only gains another part, so RFC and address come from the first vehicle
        // seen for that name. For example, a tractor and its semitrailer both owned by "A" give
        // one owner "A" with parts [tractorTruck, semiTrailer].
        Consumer<CartaPorte20TransporteExtra> establecerPropietarioOArrendador = a -> {
            if (a != null && (a.getPropietario() != null || a.getArrendador() != null)) {
                var prop = a.getPropietario() != null ? propietarios : arrendadores;

                String pro = ObjectUtils.firstNonNull(a.getPropietario(),a.getArrendador());

                if (!prop.containsKey(pro)) {
                    CartaPorte20FiguraExtra f = new CartaPorte20FiguraExtra();
                    f.setRfc(a.getRfc());
                    f.setNombre(pro);
                    f.setIdentificacionFiscal(a.getIdentificacionFiscal());
                    f.setResidenciaFiscal(a.getResidenciaFiscal());
                    f.setCalle(a.getCalle());
                    f.setExterior(a.getExterior());
                    f.setInterior(a.getInterior());
                    f.setColonia(a.getColonia());
                    f.setLocalidad(a.getLocalidad());
                    f.setReferencia(a.getReferencia());
                    f.setMunicipio(a.getMunicipio());
                    f.setEstado(a.getEstado());
                    f.setPais(a.getPais());
                    f.setCodigoPostal(a.getCodigoPostal());
                    f.setPartes(new ArrayList<>());

                    prop.put(pro,f);
                }

                // Maps the vehicle type text to a VehicleType name. An unlisted type adds no part,
                // and the heavy-vehicle type aborts the whole build with a RuntimeException.
                switch (a.getTipo()) {
                    case "Tractocami\u00f3n":
                        prop.get(pro).getPartes().add(VehicleType.tractorTruck.getName());
                        break;
                    case "Cami\u00f3n Unitario":
                        prop.get(pro).getPartes().add(VehicleType.singleTruck.getName());
                        break;
                    case "Cami\u00f3n-Remolque":
                        prop.get(pro).getPartes().add(VehicleType.truck.getName());
                        break;
                    case "Veh\u00edculo Ligero":
                        prop.get(pro).getPartes().add(VehicleType.lightCargoVehicle.getName());
                        break;
                    case "Veh\u00edculo de Gran Peso":
                        throw new RuntimeException("No hay parte de transporte para veh\u00edculo de gran carga");
                    case "Remolque":
                        prop.get(pro).getPartes().add(VehicleType.trailer.getName());
                        break;
                    case "Gr\u00faa de Pluma":
                    case "Gr\u00faa de Plataforma":
                    case "Otro Tipo de Gruas":
                        prop.get(pro).getPartes().add(VehicleType.crane.getName());
                        break;
                    case "Semirremolque":
                        prop.get(pro).getPartes().add(VehicleType.semiTrailer.getName());
                        break;
                }
            }
        };

        // Call order fixes both the part order and the order of the map entries: vehicle, then
        // trailer one, then trailer two. Null trailers are skipped by the guard in the consumer.
        establecerPropietarioOArrendador.accept(ccp.getAutotransporte());
        establecerPropietarioOArrendador.accept(ccp.getRemolqueUno());
        establecerPropietarioOArrendador.accept(ccp.getRemolqueDos());

        // Figures are added in a fixed order: operator one, optional operator two, owners,
        // lessors, then up to two notified parties. The writer emits them in the same order.
        cp.setFiguraTransporte(new FiguraTransporte());

        // Operator one is passed without a null check, so a missing first operator fails inside
        // the mapper.
        cp.getFiguraTransporte().getFiguras().add(mapeadorFigura.apply(OperatorRole.operator.getName(), ccp.getOperadorUno()));

        if (ccp.getOperadorDos() != null) {
            cp.getFiguraTransporte().getFiguras().add(mapeadorFigura.apply(OperatorRole.operator.getName(), ccp.getOperadorDos()));
        }

        for (CartaPorte20FiguraExtra p : propietarios.values()) {
            cp.getFiguraTransporte().getFiguras().add(mapeadorFigura.apply(OperatorRole.owner.getName(), p));
        }

        for (CartaPorte20FiguraExtra a : arrendadores.values()) {
            cp.getFiguraTransporte().getFiguras().add(mapeadorFigura.apply(OperatorRole.lessor.getName(), a));
        }

        if (ccp.getNotificadoUno() != null) {
            cp.getFiguraTransporte().getFiguras().add(mapeadorFigura.apply(OperatorRole.notified.getName(), ccp.getNotificadoUno()));
        }

        if (ccp.getNotificadoDos() != null) {
            cp.getFiguraTransporte().getFiguras().add(mapeadorFigura.apply(OperatorRole.notified.getName(), ccp.getNotificadoDos()));
        }

        return cp;

    }

    /**
     * Appends a cartaPorte block to tbuild for the complement held by the comprobante. encode is
     * applied to free text before it is written, and the two repositories resolve each good's
     * product and unit keys. The Assert checks throw IllegalArgumentException on unknown keys;
     * only the weight-unit check runs before the first append.
     */
    public static void writeCartaPorte(
            GlobalDataContext gdc,
            AppContext cdc,
            final StringBuilder tbuild,
            final Comprobante comprobante,
            final Function<String,String> encode,
            final ProductoServicioSatRepository bienSatDao,
            final UnidadMedidaSatRepository unidadSatDao
    ) {

        // The comprobante must already carry a complement with a CartaPorte30, since every later
        // step reads from cp.
        final CartaPorte30 cp = comprobante.getComplemento().getCartaPorte30();

        // The QR content is built from the comprobante, rendered as PNG bytes, and wrapped as a
        // base64 data URL that goes into the qrcode element.
        final String cadenaOriginal = ConstantsHolder.buildQrContent(comprobante);
        byte[] qrCode = QrCodeHelper.generateQrCode(gdc.contextoEmpresa(), cadenaOriginal);
        final StringBuilder qrBuilder = FormUtils.buildDataUrl(Base64.getEncoder().encodeToString(qrCode),"png");

        var colonias = gdc.globalColoniaSatDao();
        var localidades = gdc.globalLocalidadSatDao();
        var municipios = gdc.globalMunicipioSatDao();
        var matpelDao = gdc.globalMaterialPeligrosoSatDao();

        // Null-safe wrapper: a null input gives null without calling encode, and appendElement
        // then writes it as the text "null". Elsewhere encode gets values already trimmed to
        // empty.
        final Function<String,String> encodeText = text -> text != null ? encode.apply(text) : null;

        // Writes one domicilio block. For Mexican addresses the stored keys are turned into
        // display names through the DAOs, and a lookup that finds nothing gives an empty element.
        // Other countries print their stored text. Both branches end with state, country and
        // postal code.
        final BiConsumer<StringBuilder, Address> writeAddress = (address_builder, address) -> {
            appendText(address_builder, "<domicilio>");

            appendElement(address_builder, "calle", encode.apply(StringUtils.trimToEmpty(address.getCalle())));
            appendElement(address_builder, "exterior", encode.apply(StringUtils.trimToEmpty(address.getNumeroExterior())));
            appendElement(address_builder, "interior", encode.apply(StringUtils.trimToEmpty(address.getNumeroInterior())));
            appendElement(address_builder, "referencia", encode.apply(StringUtils.trimToEmpty(address.getReferencia())));

            // This compares against the name that mapperDomicilio stored as pais, so the test
            // matches exactly the addresses built through the Mexico branch.
            if (CountryCodes2.mexico.getName().equals(address.getPais())) {

                ColoniaSatDto colonia = null;
                LocalidadSatDto localidad = null;
                MunicipioSatDto municipio = null;

                // The colonia is looked up by key together with the postal code, the same pair
                // buildCartaPorte used to resolve it.
                if (StringUtils.trimToNull(address.getColonia()) != null) {
                    colonia = colonias.findOne(toList(
                        FilterFactory.eq("e.clave",address.getColonia()),
                        FilterFactory.eq("e.codigopostal",address.getCodigoPostal())
                    ));
                }

                // Locality and municipality are filtered by key and by the state's catalog name,
                // which mapperDomicilio stored in estado.
                if (StringUtils.trimToNull(address.getLocalidad()) != null) {
                    localidad = localidades.findOne(toList(
                            FilterFactory.eq("e.clave",address.getLocalidad()),
                            FilterFactory.eq("e.estado",address.getEstado())
                    ));
                }
                if (StringUtils.trimToNull(address.getMunicipio()) != null) {
                    municipio = municipios.findOne(toList(
                            FilterFactory.eq("e.clave",address.getMunicipio()),
                            FilterFactory.eq("e.estado",address.getEstado())
                    ));
                }

                appendElement(address_builder, "colonia", colonia != null ? encodeText.apply(colonia.getNombre()) : "");
                appendElement(address_builder, "localidad", localidad != null ? encodeText.apply(localidad.getDescripcion()) : "");
                appendElement(address_builder, "municipio", municipio != null ? encodeText.apply(municipio.getDescripcion()) : "");

            } else {
                appendElement(address_builder, "colonia", encode.apply(StringUtils.trimToEmpty(address.getColonia())));
                appendElement(address_builder, "localidad", encode.apply(StringUtils.trimToEmpty(address.getLocalidad())));
                appendElement(address_builder, "municipio", encode.apply(StringUtils.trimToEmpty(address.getMunicipio())));
            }
            // trimToEmpty keeps a null state, country or postal code from being written as the
            // text "null".
            appendElement(address_builder, "estado", encode.apply(StringUtils.trimToEmpty(address.getEstado())));
            appendElement(address_builder, "pais", encode.apply(StringUtils.trimToEmpty(address.getPais())));
            appendElement(address_builder, "codigo_postal", encode.apply(StringUtils.trimToEmpty(address.getCodigoPostal())));

            appendText(address_builder, "</domicilio>");
        };

        // Writes the inner elements of one figure. The caller passes tbuild as figure_builder, so
        // the parts and the other elements land in the same builder.
        final BiConsumer<StringBuilder, TransportFigure> writeTransportFigure = (figure_builder, figure) -> {
            // findKey turns the stored role name back into its catalog key for display.
            appendElement(tbuild, "tipo", DescriptionCatalog.findKey(figure.getFigureType(), OperatorRole.catalog));

            if (figure.getLicenseNumber() != null) {
                appendElement(tbuild, "licencia", encode.apply(figure.getLicenseNumber()));
            }

            if (figure.getRfcFigure() != null) {
                appendElement(tbuild, "rfc", encode.apply(figure.getRfcFigure()));
            }

            appendElement(tbuild, "nombre", encode.apply(figure.getFigureName()));

            // A tax id is present only for figures that took the fixed-RFC branch in the builder,
            // and the fiscal residence is written with it.
            if (figure.getTaxIdNumber() != null) {
                appendElement(tbuild, "id_fiscal", encode.apply(figure.getTaxIdNumber()));
                appendElement(tbuild, "resi_fiscal", encodeText.apply(figure.getFiscalResidence()));
            }

            if (figure.getAddress() != null) {
                writeAddress.accept(tbuild, figure.getAddress());
            }

            // Each part name is turned back into its vehicle-type key, giving one parte element
            // per part.
            if (figure.getTransportParts() != null) {
                figure.getTransportParts().forEach(p -> appendElement(figure_builder, "parte", DescriptionCatalog.findKey(p.getPart(), VehicleType.catalog)));
            }
        };

        // Leaves the element out entirely when the value is null. appendElement alone would write
        // the text "null".
        BiConsumer<String,String> writeElement = (id,text) -> {
            if (text != null) {
                appendElement(tbuild, id, encode.apply(text));
            }
        };

        final MercanciasCartaPorte30 mercancias = cp.getMercancias();

        
        // The weight unit is resolved before anything is appended, so an unknown key fails with
        // tbuild untouched.
        final UnidadPesoSatDto unidadPeso = gdc.globalUnidadPesoSatDao().findOne(FilterBuilders.eq("e.clave",mercancias.getUnidadPeso()));
        Assert.notNull(unidadPeso, String.format("La clave de unidad de peso SAT '%s' no existe en el cat\u00e1logo de unidades de peso",mercancias.getUnidadPeso()));

        appendText(tbuild, "<cartaPorte>");

        appendElement(tbuild, "version", cp.getVersion());
        appendElement(tbuild, "qrcode", qrBuilder.toString());

        appendElement(tbuild, "id_ccp", encode.apply(StringUtils.trimToEmpty(cp.getIdCcp())));
        appendElement(tbuild, "transporte_internacional", encodeText.apply(cp.getTranspInternac()));
        appendElement(tbuild, "direccion", encode.apply(StringUtils.trimToEmpty(cp.getEntradaSalidaMerc())));

        // The customs regime is shown as a formatted catalog entry inside its own wrapper, and
        // only when one is set.
        if (cp.getRegimenAduanero() != null) {
            appendText(tbuild, "<regimenes_aduaneros>");
            appendElement(tbuild, "regimen_aduanero", DescriptionCatalog.format(CustomsRegime.registryA.find(cp.getRegimenAduanero())));
            appendText(tbuild, "</regimenes_aduaneros>");
        }

        appendElement(tbuild, "pais_origen", encode.apply(StringUtils.trimToEmpty(cp.getPaisOrigenDestino())));

        if (cp.getViaEntradaSalida() != null) {
            appendElement(tbuild, "tipo_transpo", DescriptionCatalog.findKey(cp.getViaEntradaSalida(), TransportModes.listOne));
        }

        if (cp.getTotalDistRec() != null) {
            appendElement(tbuild, "total_dist_km", cp.getTotalDistRec());
        }

        // A null isthmus flag is written as NO, and the pole locations follow only when the flag
        // was set.
        appendElement(tbuild, "registro_istmo", cp.getRegistroIstmo() != null ? cp.getRegistroIstmo() : ConstantsHolder.NO);

        if (cp.getRegistroIstmo() != null) {
            appendElement(tbuild, "ubicacion_polo_origen", DescriptionCatalog.format(Ports.mainList.find(cp.getUbicacionPoloOrigen())));
            appendElement(tbuild, "ubicacion_polo_destino", DescriptionCatalog.format(Ports.mainList.find(cp.getUbicacionPoloDestino())));
        }

        // Reverse logistics is written as NO when the builder left it unset.
        appendElement(tbuild, "logistica_inversa", mercancias.getLogisticaInversaRecoleccionDevolucion() != null ? mercancias.getLogisticaInversaRecoleccionDevolucion() : ConstantsHolder.NO);

        appendElement(tbuild, "total_mercancias", mercancias.getNumTotalMercancias());
        appendElement(tbuild, "total_peso", mercancias.getPesoBrutoTotal());
        // Printed as "key/name" from the catalog row, not from the raw key alone.
        appendElement(tbuild, "total_peso_unidad", unidadPeso.getClave()+"/"+unidadPeso.getNombre());

        appendText(tbuild, "<ubicaciones>");

        // Each location is written in the stored order, and its address block goes through
        // writeAddress.
        for (var u : cp.getUbicaciones().getUbicaciones()) {
            appendText(tbuild, "<ubicacion>");

            appendElement(tbuild, "tipo", encodeText.apply(u.getTipoUbicacion()));
            appendElement(tbuild, "identificador", encodeText.apply(u.getIdUbicacion()));
            appendElement(tbuild, "rfc", encode.apply(u.getRfcRemitenteDestinatario()));
            appendElement(tbuild, "persona", encode.apply(u.getNombreRemitenteDestinatario()));
            appendElement(tbuild, "id_fiscal", encode.apply(StringUtils.trimToEmpty(u.getNumRegIdTrib())));
            appendElement(tbuild, "resi_fiscal", encode.apply(StringUtils.trimToEmpty(u.getResidenciaFiscal())));

            appendElement(tbuild, "fecha", u.getFechaHoraSalidaLlegada());

            if (u.getDistanciaRecorrida() != null) {
                appendElement(tbuild, "distancia", u.getDistanciaRecorrida());
            }

            writeAddress.accept(tbuild,u.getDomicilio());

            appendText(tbuild, "</ubicacion>");
        }

        appendText(tbuild, "</ubicaciones>");

        appendText(tbuild, "<mercancias>");

        // Each good resolves its product and unit keys before writing. A failed Assert here throws
        // after earlier elements are already in tbuild.
        for (Mercancia m : mercancias.getMercancias()) {
            final ProductoServicioSatDto subProdServ = bienSatDao.findOne(FilterBuilders.eq("e.clave",m.getBienesTransp()));
            final UnidadMedidaSatDto unidadMedida = unidadSatDao.findOne(FilterBuilders.eq("e.clave",m.getClaveUnidad()));

            Assert.notNull(subProdServ,String.format("La clave del SAT '%s' para la mercanc\u00eda '%s' no existe en el cat\u00e1logo de bienes/mercanc\u00edas para carta porte",m.getBienesTransp(),m.getDescripcion()));
            Assert.notNull(unidadMedida,String.format("La clave de unidad SAT '%s' para la mercanc\u00eda '%s' no existe en el cat\u00e1logo de unidades de medida",m.getClaveUnidad(),m.getDescripcion()));

            appendText(tbuild, "<mercancia>");

            appendElement(tbuild, "codigo_sat", subProdServ.getClave()+"/"+subProdServ.getDescripcion());
            appendElement(tbuild, "unidad_sat", unidadMedida.getClave()+"/"+unidadMedida.getNombre());
            appendElement(tbuild, "unidad", encode.apply(StringUtils.trimToEmpty(m.getUnidad())));
            appendElement(tbuild, "descripcion", encode.apply(m.getDescripcion()));
            appendElement(tbuild, "cantidad", m.getCantidad());
            appendElement(tbuild, "dimensiones", encode.apply(StringUtils.trimToEmpty(m.getDimensiones())));
            appendElement(tbuild, "mat_pel", encode.apply(StringUtils.trimToEmpty(m.getMaterialPeligroso())));

            // For hazardous goods the material key is resolved through the DAO, and the row is
            // read without a null check. The packaging key is printed through the primary
            // packaging catalog.
            if (ConstantsHolder.SI.equals(m.getMaterialPeligroso())) {
                final MaterialPeligrosoSatDto materialPeligroso = matpelDao.findOne(FilterBuilders.eq("e.clave",m.getCveMaterialPeligroso()));
                appendElement(tbuild, "mat_pel_sat", materialPeligroso.getClave()+"/"+materialPeligroso.getDescripcion());
                appendElement(tbuild, "embalaje_sat", DescriptionCatalog.findKey(m.getEmbalaje(),PackagingTypeCatalog.packagingCodesPrimary));
            }
            appendElement(tbuild, "peso", m.getPesoEnKg());

            // Value and currency appear together, only when the builder stored a positive value.
            if (m.getValorMercancia() != null) {
                appendElement(tbuild, "valor", m.getValorMercancia());
                appendElement(tbuild, "moneda", encodeText.apply(m.getMoneda()));
            }

            // A null sector is written as NO; otherwise the encoded sector is written.
            appendElement(tbuild, "sector_cofepris", m.getSectorCofepris() != null ? encode.apply(m.getSectorCofepris()) : ConstantsHolder.NO);

            // The optional health-sector and customs fields follow, each written only when
            // non-null through writeElement.
            writeElement.accept("permiso_importacion", m.getPermisoImportacion());
            writeElement.accept("folio_importacion_vucem", m.getFolioImpoVucem());
            writeElement.accept("empresa_importadora", m.getRazonSocialEmpImp());
            writeElement.accept("nombre_ingrediente_activo", m.getNombreIngredienteActivo());
            writeElement.accept("nombre_quimico", m.getNomQuimico());
            writeElement.accept("denominacion_generica_prod", m.getDenominacionGenericaProd());
            writeElement.accept("denominacion_distintiva_prod", m.getDenominacionDistintivaProd());
            writeElement.accept("fabricante", m.getFabricante());
            writeElement.accept("fecha_caducidad", m.getFechaCaducidad());
            writeElement.accept("lote_medicamento", m.getLoteMedicamento());
            writeElement.accept("forma_farmaceutica", m.getFormaFarmaceutica());
            writeElement.accept("condiciones_esp_transp", m.getCondicionesEspTransp());
            writeElement.accept("registro_sanitario_folio_autorizacion", m.getRegistroSanitarioFolioAutorizacion());
            writeElement.accept("numero_cas", m.getNumCas());
            writeElement.accept("num_registro_sanitario_plag_cofepris", m.getNumRegSanPlagCofepris());
            writeElement.accept("datos_fabricante", m.getDatosFabricante());
            writeElement.accept("datos_formulador", m.getDatosFormulador());
            writeElement.accept("datos_maquilador", m.getDatosMaquilador());
            writeElement.accept("uso_autorizado", m.getUsoAutorizado());
            writeElement.accept("frac_aran_sat", m.getFraccionArancelaria());
            writeElement.accept("uuid_comercio_exterior", m.getUuidComercioExt());

            // Written as "type/description" in one encoded element.
            if (m.getTipoMateria() != null) {
                appendElement(tbuild, "tipo_materia", encode.apply(m.getTipoMateria()+"/"+m.getDescripcionMateria()));
            }

            // Each customs document prints its catalog type, then its optional pedimento, importer
            // RFC and identifier.
            if (m.getDocumentacionesAduaneras() != null) {
                appendText(tbuild, "<documentacion_aduanera>");

                for (var ad : m.getDocumentacionesAduaneras()) {
                    appendText(tbuild, "<documento>");
                    appendElement(tbuild, "tipo", DescriptionCatalog.format(CustomsDocumentTypes.listOne.find(ad.getTipoDocumento())));
                    writeElement.accept("pedimento", ad.getNumPedimento());
                    writeElement.accept("rfc_importador", ad.getRfcImpo());
                    writeElement.accept("identificador", ad.getIdentDocAduanero());

                    appendText(tbuild, "</documento>");
                }

                appendText(tbuild, "</documentacion_aduanera>");
            }

            // Each quantity prints origin, destination and amount; ids pass through the null-safe
            // encoder.
            if (m.getCantidadesTransportadas() != null) {
                appendText(tbuild, "<cantidades>");

                for (var t : m.getCantidadesTransportadas()) {
                    appendText(tbuild, "<cantidad>");
                    appendElement(tbuild, "origen", encodeText.apply(t.getOriginId()));
                    appendElement(tbuild, "destino", encodeText.apply(t.getDestinationId()));
                    appendElement(tbuild, "cantidad", t.getQuantity());

                    appendText(tbuild, "</cantidad>");
                }

                appendText(tbuild, "</cantidades>");
            }

            appendText(tbuild, "</mercancia>");
        }

        appendText(tbuild, "</mercancias>");

        // The vehicle section prints the permit, vehicle identity, insurance and trailers in that
        // order.
        if (mercancias.getAutotransporte() != null) {
            Autotransporte auto = mercancias.getAutotransporte();

            appendText(tbuild, "<autotransporte>");

            appendElement(tbuild, "tipo_permiso", DescriptionCatalog.findKey(auto.getPermSct(), TransportPermit.registryA));
            appendElement(tbuild, "num_permiso", encodeText.apply(auto.getNumPermisoSct()));

            IdentificacionVehicularCartaPorte30 ive = auto.getIdentificacionVehicular();

            // The vehicle configuration is shown as its catalog description, and the permit above
            // as its catalog key.
            appendElement(tbuild, "config", DescriptionCatalog.findDescription(ive.getConfigVehicular(), VehicleTypeCatalog.allVehicleTypes));
            appendElement(tbuild, "peso", ive.getPesoBrutoVehicular());
            appendElement(tbuild, "placa", encodeText.apply(ive.getPlacaVM()));
            appendElement(tbuild, "modelo", ive.getAnioModeloVM());

            Seguros segs = auto.getSeguros();
            appendElement(tbuild, "aseguradora_rc", encodeText.apply(segs.getAseguraRespCivil()));
            appendElement(tbuild, "poliza_rc", encodeText.apply(segs.getPolizaRespCivil()));

            // The optional insurers and the premium are written only when the builder set them.
            if (segs.getAseguraMedAmbiente() != null) {
                appendElement(tbuild, "aseguradora_ma", encodeText.apply(segs.getAseguraMedAmbiente()));
                appendElement(tbuild, "poliza_ma", encodeText.apply(segs.getPolizaMedAmbiente()));
            }

            if (segs.getAseguraCarga() != null) {
                appendElement(tbuild, "aseguradora_carga", encodeText.apply(segs.getAseguraCarga()));
                appendElement(tbuild, "poliza_carga", encodeText.apply(segs.getPolizaCarga()));
            }

            if (segs.getPrimaSeguro() != null) {
                appendElement(tbuild, "prima_carga", segs.getPrimaSeguro());
            }

            // With a Trailers list present, the first entry is read without a size check, and the
            // second only when the size is above one. Each subtype key is resolved through the DAO
            // and must exist.
            if (auto.getRemolques() != null) {
                final var subtipoRemolquesDao = gdc.globalSubtipoRemolqueSatDao();

                Trailers rem = auto.getRemolques();

                SubtipoRemolqueSatDto subTipoRemolqueDto = subtipoRemolquesDao.findOne(FilterBuilders.eq("e.clave",rem.getTrailers().get(0).getSubTipoRem()));
                Assert.notNull(subTipoRemolqueDto, String.format("La clave de subtipo de remolque SAT '%s' no existe en el cat\u00e1logo de unidades de peso",rem.getTrailers().get(0).getSubTipoRem()));

                appendElement(tbuild, "remolque_uno", subTipoRemolqueDto.getClave()+"/"+subTipoRemolqueDto.getNombre());
                appendElement(tbuild, "remolque_uno_placa", encodeText.apply(rem.getTrailers().get(0).getPlaca()));

                if (rem.getTrailers().size() > 1) {
                    SubtipoRemolqueSatDto subTipoRemolqueDos = subtipoRemolquesDao.findOne(FilterBuilders.eq("e.clave",rem.getTrailers().get(1).getSubTipoRem()));
                    Assert.notNull(subTipoRemolqueDos, String.format("La clave de subtipo de remolque SAT '%s' no existe en el cat\u00e1logo de unidades de peso",rem.getTrailers().get(1).getSubTipoRem()));

                    appendElement(tbuild, "remolque_dos", subTipoRemolqueDos.getClave()+"/"+subTipoRemolqueDos.getNombre());
                    appendElement(tbuild, "remolque_dos_placa", encodeText.apply(rem.getTrailers().get(1).getPlaca()));
                }
            }

            appendText(tbuild, "</autotransporte>");
        }

        // Figures are written in the order the builder added them, each wrapped in its own figura
        // element.
        appendText(tbuild, "<figuras>");

        for (var f : cp.getFiguraTransporte().getFiguras()) {
            appendText(tbuild, "<figura>");

            writeTransportFigure.accept(tbuild,f);

            appendText(tbuild, "</figura>");
        }

        appendText(tbuild, "</figuras>");

        appendText(tbuild, "</cartaPorte>");

    }

    /**
     * Writes <element>text</element> and appends text unchanged, so escaping depends on the encode
     * function the caller applied. A null text becomes the literal "null", following
     * StringBuilder.append(Object).
     */
    private static void appendElement(StringBuilder builder, String element, Object text) {
        builder.append("<");
        builder.append(element);
        builder.append(">");
        builder.append(text);
        builder.append("</");
        builder.append(element);
        builder.append(">");
    }

    /**
     * Raw append, used for opening and closing tags that carry no element content.
     */
    private static void appendText(StringBuilder builder, String text) {
        builder.append(text);
    }

}
