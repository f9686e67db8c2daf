package com.belnovio.cofac.cartaporte;

import com.belnovio.aux.auX.AUx.Aux.cartaporte20.CartaPorte;
import com.belnovio.aux.auX.AUx.Aux.cartaporte20.Vehiculo;
import com.belnovio.aux.auX.AUx.Aux.cartaporte20.Figuras;
import com.belnovio.aux.auX.AUx.Aux.cartaporte20.Ubicacion;
import com.belnovio.aux.auX.AUx.Aux.cartaporte20.Remolques;
import com.belnovio.aux.auX.AUx.Aux.cartaporte20.FiguraParte;
import com.belnovio.aux.auX.AUx.Aux.cartaporte20.Mercancia;
import com.belnovio.aux.auX.AUx.Aux.cartaporte20.Domicilio;
import com.belnovio.aux.auX.AUx.Aux.cartaporte20.Seguros;
import com.belnovio.aux.auX.AUx.Aux.cartaporte20.Ubicaciones;
import com.belnovio.aux.auX.AUx.Aux.cartaporte20.Figura;
import com.belnovio.aux.auX.AUx.Aux.cartaporte20.Mercancias;
import com.belnovio.aux.auX.AUx.Aux.cartaporte20.Autotransporte;
import com.belnovio.aux.auX.AUx.Aux.cartaporte20.MercanciaCantidad;
import com.belnovio.aux.auX.AUx.Aux.cartaporte20.MercanciaPedimento;
import com.belnovio.aux.auX.AUx.Aux.cartaporte20.Remolque;
import com.belnovio.aux.catalog.GeographyCatalog;
import com.belnovio.aux.catalog.CountryCodes2;
import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.catalog.VehicleType;
import com.belnovio.catalog.OperatorRole;
import com.belnovio.catalog.PackagingTypeCatalog;
import com.belnovio.catalog.TransportModes;
import com.belnovio.catalog.VehicleTypeCatalog;
import com.belnovio.catalog.TransportPermit;
import com.belnovio.certs.ConstantsHolder;
import com.belnovio.cfdi.wrapper.CfdiWrapper;
import com.belnovio.cofac.cfdi.repository.MunicipioSatRepository;
import com.belnovio.cofac.cfdi.repository.ColoniaSatRepository;
import com.belnovio.cofac.cfdi.repository.CodigoPostalSatRepository;
import com.belnovio.cofac.cfdi.repository.SubtipoRemolqueSatRepository;
import com.belnovio.cofac.cfdi.repository.ProductoServicioSatRepository;
import com.belnovio.cofac.cfdi.repository.MaterialPeligrosoSatRepository;
import com.belnovio.cofac.cfdi.repository.LocalidadSatRepository;
import com.belnovio.cofac.cfdi.repository.UnidadMedidaSatRepository;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.dto.common.DomicilioBaseDto;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20Extra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20FiguraExtra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20MercanciaCantidadExtra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20MercanciaExtra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20TransporteExtra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20UbicacionExtra;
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
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NumericUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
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
 * Converts captured Carta Porte 2.0 data into the complement node, and writes an existing
 * complement as plain XML elements into a StringBuilder.
 */
public class CartaPorte20Builder {

    /**
     * Builds the CartaPorte 2.0 node from the 'cartaPorte' object of the requisition JSON. Steps
     * run in the order locations, goods, motor transport, figures. Any catalog or data error
     * aborts with a RuntimeException, and no partial node is returned.
     */
    public static CartaPorte buildCartaPorte20(GlobalDataContext appContext,
                                               Map<String, MonedaDto> mapaMonedas,
                                               MonedaDto moneda,
                                               JSONObject datosRequisicion) {

        // Se obtiene el módulo de objetos mapeadores JSON
        final ObjectMapper mapper = appContext.jacksonObjectMapper();

        // Se obtienen los repositorios de datos necesarios
        final ColoniaSatRepository rColonias = appContext.globalColoniaSatDao();
        // Captured by the address function below to resolve Mexican postal codes.
        final CodigoPostalSatRepository rCodigos = appContext.globalCodigoPostalDao();

        // Se lee la información de la Carta Porte contenida en el JSON de la requisición
        final CartaPorte20Extra cartaPorteExtra = VentaJsonUtils.readJsonAs(mapper,
                datosRequisicion.getJSONObject("cartaPorte"), CartaPorte20Extra.class);

        // Se crea la instancia del nodo XML "cartaporte20:CartaPorte"
        final CartaPorte cartaPorte = new CartaPorte();
        // Registers the prefix, namespace URI and schema location on the node itself.
        cartaPorte.addNamespace("cartaporte20", "http://www.sat.gob.mx/CartaPorte20", "http://www.sat.gob.mx/sitio_internet/cfd/CartaPorte/CartaPorte20.xsd");

        // Se asignan todos los datos perteneciente al nodo XML del nodo de la Carta Porte
        cartaPorte.setTranspInternac(cartaPorteExtra.getTransporteInternacional());
        cartaPorte.setEntradaSalidaMerc(cartaPorteExtra.getDireccion());
        cartaPorte.setPaisOrigenDestino(cartaPorteExtra.getPaisOrigen());
        cartaPorte.setViaEntradaSalida(cartaPorteExtra.getTipoTransporte());
        cartaPorte.setTotalDistRec(ConstantsHolder.formatDecimal(2, cartaPorteExtra.getTotalDistanciaEnKm(), null));

        // Se crea la función que se utilizará más adelante para obtener la instancia de domicilio
        final Function<DomicilioBaseDto, Domicilio> funcionDomicilio = p -> {

            // Se crean e inicializan las propiedades básicas del domicilio
            final Domicilio domicilio = new Domicilio();
            // trimToNull turns blank or whitespace-only input into null rather than an empty
            // string.
            domicilio.setCalle(StringUtils.trimToNull(p.getCalle()));
            domicilio.setNumeroExterior(StringUtils.trimToNull(p.getExterior()));
            domicilio.setNumeroInterior(StringUtils.trimToNull(p.getInterior()));
            domicilio.setReferencia(StringUtils.trimToNull(p.getReferencia()));

            // Se verifica si el país del domicilio es México
            final NamedDescription pais = CountryCodes2.allCountries.find(p.getPais());
            // The captured country is matched through the country catalog, and the comparison is
            // against the returned entry, not the raw text.
            if (CountryCodes2.mexico.equals(pais)) {

                // Se buscan y obtienen el estado dentro del catálogo predefinido de estados
                final NamedDescription estado = GeographyCatalog.mexicanStatesDifCatalog().find(p.getEstado());
                // A missing state aborts the address. The caller rewraps the exception with the
                // location identifier or the figure name.
                if (estado == null)
                    throw new RuntimeException("El estado no existe en el catálogo de estados del SAT para MEX: " +
                            p.getEstado());

                // Se obtiene un código postal con el código postal indicado en el domicilio
                final CodigoPostalSatDto codigoPostal = rCodigos.findOne(
                        FilterBuilders.eq("e.codigo", p.getCodigoPostal()));

                // Se rellenan las propiedades del domicilio con los datos provenientes del código postal
                domicilio.setEstado(estado.getName());
                // For Mexico the locality and municipality keys come from the postal code record,
                // and the captured localidad and municipio are not used. The postal code is
                // expected to exist, since the record is dereferenced directly.
                domicilio.setLocalidad(StringUtils.trimToNull(codigoPostal.getClaveLocalidad()));
                domicilio.setMunicipio(StringUtils.trimToNull(codigoPostal.getClaveMunicipio()));

                // Si se indicó una colonia esta se busca y se coloca
                if (StringUtils.trimToNull(p.getColonia()) != null) {

                    // Colonia
                    ColoniaSatDto colonia = null;

                    // Si la colonia incluye el símbolo '/' se considera que se asignó una clave, de lo
                    // contrario se considera que se asignó un nombre
                    final int indice = StringUtils.indexOf(p.getColonia(), '/');
                    // indice > 0 means a '/' at position 0 is treated as part of a name. The key
                    // is the text before the first '/', e.g. 'AB12/Texto' searches key 'AB12'.
                    // When several colonias share a name under the postal code, the lowest clave
                    // wins. An unmatched key or name leaves the colonia unset without error.
                    if (indice > 0) {

                        // Se busca la colonia mediante el código postal y la clave
                        colonia = rColonias.findOne(CollectionUtils.toList(new Filter[]{FilterFactory.eq(
                                "e.codigopostal", codigoPostal.getCodigo()),
                                FilterFactory.eq("e.clave", StringUtils.substring(p.getColonia(), 0, indice))}));

                    } else {

                        // Se busca la colonia mediante el código postal y su nombre
                        final List<ColoniaSatDto> colonias = rColonias.findPage(CollectionUtils.toList(new Filter[]{
                                FilterFactory.eq("e.codigopostal", codigoPostal.getCodigo()),
                                FilterFactory.eq("e.nombre", p.getColonia())}),
                                CollectionUtils.toList(new Order[]{Order.asc("e.clave")}), -1, -1);

                        // Se obtiene la primera colonia
                        colonia = colonias.size() > 0 ? colonias.get(0) : null;
                    }

                    // Se asigna la colonia al domicilio
                    if (colonia != null)
                        domicilio.setColonia(colonia.getClave());
                }

            } else {

                // Only the United States and Canada validate the state against a catalog. Other
                // countries accept any text, and a blank value becomes null.
                if (!CountryCodes2.unitedStates.equals(pais) && !CountryCodes2.canada.equals(pais)) {

                    // Para otros países el estado se toma tal como se capturó
                    domicilio.setEstado(StringUtils.trimToNull(p.getEstado()));

                } else {

                    // Se obtiene la descripción del estado en el catálogo del país correspondiente
                    final NamedDescription estado = (CountryCodes2.unitedStates.equals(pais) ?
                            GeographyCatalog.usStatesCatalog().find(p.getEstado()) :
                            GeographyCatalog.canadianProvincesCatalog().find(p.getEstado()));
                    if (estado == null)
                        throw new RuntimeException("El estado no existe en el catálogo de estados del SAT para USA o CAN: " +
                                p.getEstado());

                    // Se actualiza la descripción del estado
                    domicilio.setEstado(estado.getName());
                }

                // Outside Mexico these fields are stored as free text, trimmed, with blank values
                // turned into null.
                domicilio.setColonia(StringUtils.trimToNull(p.getColonia()));
                domicilio.setLocalidad(StringUtils.trimToNull(p.getLocalidad()));
                domicilio.setMunicipio(StringUtils.trimToNull(p.getMunicipio()));
            }

            // The writer decides whether to resolve catalog names by comparing this value with
            // CountryCodes2.mexico.getName(), so both sides must use the catalog entry name.
            domicilio.setPais(pais.getName());
            // Stored as captured, without trimming. For Mexico the same value was also the postal
            // code lookup key.
            domicilio.setCodigoPostal(p.getCodigoPostal());

            return domicilio;
        };

        // Nuevo nodo XML: cartaporte20:CartaPorte/cartaporte20:Ubicaciones
        cartaPorte.setUbicaciones(new Ubicaciones());

        // Lectura de los nodos XML de cartaporte20:CartaPorte/cartaporte20:Ubicaciones/cartaporte20:Ubicacion
        for (final CartaPorte20UbicacionExtra cartaPorteUbicacionExtra : cartaPorteExtra.getUbicaciones()) {

            // Nuevo nodo XML: cartaporte20:Ubicacion
            final Ubicacion ubicacion = new Ubicacion();

            // Se asignan todos los datos propios pertenecientes al nodo XML de la ubicación
            ubicacion.setTipoUbicacion(cartaPorteUbicacionExtra.getTipo());
            ubicacion.setIdUbicacion(cartaPorteUbicacionExtra.getIdentificador());
            ubicacion.setRfc(cartaPorteUbicacionExtra.getRfc());
            ubicacion.setNombre(cartaPorteUbicacionExtra.getPersona());
            ubicacion.setNumRegIdTrib(StringUtils.trimToNull(cartaPorteUbicacionExtra.getIdentificacionFiscal()));
            ubicacion.setResidenciaFiscal(StringUtils.trimToNull(cartaPorteUbicacionExtra.getResidenciaFiscal()));
            // The date is required, and a null fecha fails here before the address is built.
            ubicacion.setFechaHoraSalidaLlegada(cartaPorteUbicacionExtra.getFecha().format(ConstantsHolder.LOCAL_DATE_TIME_FORMAT));
            ubicacion.setDistanciaRecorrida(ConstantsHolder.formatDecimal(2, cartaPorteUbicacionExtra.getDistancia(), null));

            // Se asigna el domicilio utilizando la función creada anteriormente
            try {
                // Any failure, including a catalog lookup error, is rethrown as a RuntimeException
                // carrying only the original message prefixed by the location identifier. The
                // original exception is not attached as cause.
                ubicacion.setDomicilio(funcionDomicilio.apply(cartaPorteUbicacionExtra));
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new RuntimeException("Error en la ubicación " + cartaPorteUbicacionExtra.getIdentificador() + ": " + ex.getMessage());
            }

            // Se coloca el nodo
            cartaPorte.getUbicaciones().getUbicaciones().add(ubicacion);
        }

        // Nuevo nodo XML: cartaporte20:Mercancias
        cartaPorte.setMercancias(new Mercancias());

        // Se asignan todos los datos perteneciente al nodo XML: cartaporte20:Mercancias
        cartaPorte.getMercancias().setNumTotalMercancias(Integer.toString(cartaPorteExtra.getTotalMercancias()));
        // The totals come from the captured data and are not recomputed from the items added
        // below. In this method weights use 3 decimals, distances 2 and quantities 6.
        cartaPorte.getMercancias().setPesoBrutoTotal(ConstantsHolder.formatDecimal(3, cartaPorteExtra.getTotalPeso(), null));
        cartaPorte.getMercancias().setUnidadPeso(cartaPorteExtra.getTotalPesoUnidad());
        // Set to the same fixed text for every document, independent of the item weights.
        cartaPorte.getMercancias().setPesoNetoTotal("0.001");

        // Nuevo nodo XML: cartaporte20:Mercancias/cartaporte20:Mercancia
        cartaPorte.getMercancias().setMercancias(new ArrayList<>());
        // The mercancías list is required, and a null list fails in this loop.
        for (final CartaPorte20MercanciaExtra cartaPorteMercanciaExtra : cartaPorteExtra.getMercancias()) {

            // Nuevo nodo XML: cartaporte20:Mercancias/cartaporte20:Mercancia
            final Mercancia cartaPorteMercancia = new Mercancia();

            // Se asignan todos los datos perteneciente al nodo XML: cartaporte20:Mercancias/cartaporte20:Mercancia
            cartaPorteMercancia.setBienesTransp(cartaPorteMercanciaExtra.getCodigoSat());
            cartaPorteMercancia.setClaveUnidad(cartaPorteMercanciaExtra.getUnidadSat());
            cartaPorteMercancia.setUnidad(StringUtils.trimToNull(cartaPorteMercanciaExtra.getUnidad()));
            cartaPorteMercancia.setDescripcion(cartaPorteMercanciaExtra.getDescripcion());
            cartaPorteMercancia.setCantidad(ConstantsHolder.formatDecimal(6, cartaPorteMercanciaExtra.getCantidad(), null));
            cartaPorteMercancia.setDimensiones(StringUtils.trimToNull(cartaPorteMercanciaExtra.getDimensiones()));
            cartaPorteMercancia.setMaterialPeligroso(cartaPorteMercanciaExtra.getMaterialPeligroso());

            // Si es material peligroso se colocan los atributos principales del material peligroso SAT
            if (ConstantsHolder.SI.equals(cartaPorteMercanciaExtra.getMaterialPeligroso())) {
                // Hazardous fields are filled only when the flag equals ConstantsHolder.SI. Any
                // other value keeps the flag but omits these fields. The writer uses the same test
                // before looking up the hazardous catalog.
                cartaPorteMercancia.setCveMaterialPeligroso(cartaPorteMercanciaExtra.getMaterialPeligrosoSat());
                cartaPorteMercancia.setEmbalaje(cartaPorteMercanciaExtra.getEmbalajeSat());
                // The description is looked up from the primary packaging catalog with the same
                // code, so code and description stay consistent.
                cartaPorteMercancia.setDescripEmbalaje(DescriptionCatalog.findDescription(cartaPorteMercanciaExtra.getEmbalajeSat(),
                        PackagingTypeCatalog.packagingCodesPrimary));
            }

            // Se coloca el peso
            cartaPorteMercancia.setPesoEnKg(ConstantsHolder.formatDecimal(3, cartaPorteMercanciaExtra.getPeso(), null));

            // Si se tiene un valor de mercancía para el importe
            if (cartaPorteMercanciaExtra.getValor() != null && NumericUtils.gtZero(cartaPorteMercanciaExtra.getValor())) {
                // Value and currency are set only for a positive value. The item's currency must
                // be a key of mapaMonedas, and its number of decimals sets the precision, e.g. a
                // currency with 2 decimals gives 2 decimal places.
                cartaPorteMercancia.setValorMercancia(
                        ConstantsHolder.formatDecimal(mapaMonedas.get(cartaPorteMercanciaExtra.getMoneda()).getNoDecimales(),
                                cartaPorteMercanciaExtra.getValor(), null));
                cartaPorteMercancia.setMoneda(cartaPorteMercanciaExtra.getMoneda());
            }

            // Propiedad opcional: fraccionArancelaria
            cartaPorteMercancia.setFraccionArancelaria(StringUtils.trimToNull(cartaPorteMercanciaExtra.getFraccionArancelariaSat()));

            // Si se indicaron pedimentos
            if (cartaPorteMercanciaExtra.getPedimentos() != null) {
                // A non-null but empty list still produces an empty Pedimentos list rather than
                // none.
                cartaPorteMercancia.setPedimentos(new ArrayList<>());
                for (final String pedimentoMercancia : cartaPorteMercanciaExtra.getPedimentos()) {
                    final MercanciaPedimento parentescoPedimento = new MercanciaPedimento();
                    parentescoPedimento.setPedimento(pedimentoMercancia);
                    cartaPorteMercancia.getPedimentos().add(parentescoPedimento);
                }
            }

            // Se agregan las cantidades transportadas
            if (cartaPorteMercanciaExtra.getCantidades() != null) {
                // Same rule as for pedimentos: the list is created whenever the captured list is
                // non-null, even if it is empty.
                cartaPorteMercancia.setCantidadesTransporta(new ArrayList<>());
                for (final CartaPorte20MercanciaCantidadExtra cartaPorteMercanciaCantidadExtra :
                        cartaPorteMercanciaExtra.getCantidades()) {
                    final MercanciaCantidad cartaPorteMercanciaCantidad = new MercanciaCantidad();
                    cartaPorteMercanciaCantidad.setIdOrigen(cartaPorteMercanciaCantidadExtra.getOrigen());
                    cartaPorteMercanciaCantidad.setIdDestino(cartaPorteMercanciaCantidadExtra.getDestino());
                    cartaPorteMercanciaCantidad.setCantidad(ConstantsHolder.formatDecimal(6, cartaPorteMercanciaCantidadExtra.getCantidad(), null));
                    cartaPorteMercanciaCantidad.setCvesTransporte(null);
                    cartaPorteMercancia.getCantidadesTransporta().add(cartaPorteMercanciaCantidad);
                }
            }

            // Se agrega la mercancía al nodo mercancias
            cartaPorte.getMercancias().getMercancias().add(cartaPorteMercancia);
        }

        // Nuevo nodo XML: cartaporte20:Mercancias/cartaporte20:Autotransporte
        final Autotransporte autotransporte = new Autotransporte();
        cartaPorte.getMercancias().setAutotransporte(autotransporte);

        // Se asignan todos los datos perteneciente al nodo XML: cartaporte20:Mercancias/cartaporte20:Autotransporte
        autotransporte.setPermSCT(cartaPorteExtra.getTipoPermisoSct());
        autotransporte.setNumPermisoSCT(cartaPorteExtra.getNumeroPermisoSct());

        // Nuevo nodo XML con los datos del vehículo dentro de cartaporte20:Autotransporte
        final Vehiculo vehiculo = new Vehiculo();
        autotransporte.setIdentificacionVehicular(vehiculo);

        // Se asignan la configuración, placa y modelo del vehículo
        vehiculo.setConfigVehicular(cartaPorteExtra.getConfigTransporte());
        // The vehicle block is dereferenced without a null check, so getAutotransporte() is
        // required here, although the transport consumer below tolerates null.
        vehiculo.setPlaca(cartaPorteExtra.getAutotransporte().getPlaca());
        vehiculo.setAnioModelo(cartaPorteExtra.getAutotransporte().getModelo());

        // Nuevo nodo XML: cartaporte20:Mercancias/cartaporte20:Autotransporte/cartaporte20:Seguros
        final Seguros seguros = new Seguros();
        autotransporte.setSeguros(seguros);

        // Se asignan todos los datos perteneciente al nodo XML:
        // cartaporte20:Mercancias/cartaporte20:Autotransporte/cartaporte20:Seguros
        seguros.setAseguradoraRespCivil(cartaPorteExtra.getAseguradoraRc());
        seguros.setPolizaRespCivil(cartaPorteExtra.getPolizaRc());

        // Se asignan datos opcionales solo si se indicó la aseguradora MA
        if (cartaPorteExtra.getAseguradoraMa() != null) {
            // A policy number captured without its insurer is dropped.
            seguros.setAseguradoraMedAmbiente(cartaPorteExtra.getAseguradoraMa());
            seguros.setPolizaMedAmbiente(cartaPorteExtra.getPolizaMa());
        }

        // Se asignan datos opcionales solo si se indicó la aseguradora de carga
        if (cartaPorteExtra.getAseguradoraCarga() != null) {
            seguros.setAseguradoraCarga(cartaPorteExtra.getAseguradoraCarga());
            seguros.setPolizaCarga(cartaPorteExtra.getPolizaCarga());
        }

        // Prima del seguro de carga es opcional
        if (cartaPorteExtra.getPrimaCarga() != null) {
            // The premium uses the decimals of the document currency (moneda), not those of the
            // item currencies.
            seguros.setPrimaSeguro(ConstantsHolder.formatDecimal(moneda.getNoDecimales(), cartaPorteExtra.getPrimaCarga(), null));
        }

        // Si se indicó un remolque, entonces se procede a crear los nodos XML opcionales para el remolque
        if (cartaPorteExtra.getRemolqueUno() != null) {

            // Se crea el nodo remolques
            autotransporte.setRemolques(new Remolques());

            // Se crea el nodo remolque
            final Remolque remolque = new Remolque();
            // Keeps the text before the first '/', e.g. 'AB12/Texto' gives 'AB12'. The writer
            // looks this value up as a key in the trailer subtype catalog.
            remolque.setSubtipoRemolque(StringUtils.substringBefore(cartaPorteExtra.getRemolqueUno().getSubtipo(), "/"));
            remolque.setPlaca(cartaPorteExtra.getRemolqueUno().getPlaca());

            // Se coloca el remolque
            autotransporte.getRemolques().getRemolques().add(remolque);
        }

        // Si se indicó un segundo remolque se crea el nodo remolque
        if (cartaPorteExtra.getRemolqueDos() != null) {
            // Adds to the Remolques node created for the first trailer, so a second trailer is
            // expected only together with a first one.
            final Remolque remolque = new Remolque();
            remolque.setSubtipoRemolque(StringUtils.substringBefore(cartaPorteExtra.getRemolqueDos().getSubtipo(), "/"));
            remolque.setPlaca(cartaPorteExtra.getRemolqueDos().getPlaca());

            // Se coloca el segundo remolque
            autotransporte.getRemolques().getRemolques().add(remolque);
        }

        // Función para crear el nodo de una figura con el tipo indicado
        final BiFunction<String, CartaPorte20FiguraExtra, Figura> funcionFigura = (rol, figuraExtra) -> {

            // Se crea el nodo principal
            final Figura figura = new Figura();
            figura.setTipoFigura(rol);

            // Número de licencia es opcional
            if (figuraExtra.getNumeroLicencia() != null)
                figura.setNumLicencia(figuraExtra.getNumeroLicencia());

            // Se coloca el nombre común de la figura
            figura.setNombreFigura(figuraExtra.getNombre());

            // Con el RFC genérico de extranjeros se usan la identificación y residencia fiscal
            if (!"XEXX010101000".equals(figuraExtra.getRfc())) {
                figura.setRfcFigura(figuraExtra.getRfc());
            } else {
                figura.setNumRegIdTribFigura(figuraExtra.getIdentificacionFiscal());
                figura.setResidenciaFiscalFigura(figuraExtra.getResidenciaFiscal());
            }

            // Se agregan el domicilio utilizando la función ya creada para obtener el domicilio
            try {
                // Same rewrapping as for locations, prefixed with the figure name, but without
                // printing the stack trace.
                figura.setDomicilio(funcionDomicilio.apply(figuraExtra));
            } catch (Exception ex) {
                throw new RuntimeException("Error en la figura " + figuraExtra.getNombre() + ": " + ex.getMessage());
            }

            // Se agregan las partes a la figura capturada
            if (figuraExtra.getPartes() != null) {
                figura.setPartesTransporte(new ArrayList<>());
                for (final String parte : figuraExtra.getPartes()) {
                    final FiguraParte partes = new FiguraParte();
                    partes.setParteTransporte(parte);
                    figura.getPartesTransporte().add(partes);
                }
            }

            return figura;
        };

        // Propietarios y arrendadores agrupados por nombre
        final Map<String, CartaPorte20FiguraExtra> propietarios = new LinkedHashMap<>(3);
        // LinkedHashMap keeps first-seen order, so figures follow the order vehicle, trailer one,
        // trailer two. The capacity of 3 matches those three sources.
        final Map<String, CartaPorte20FiguraExtra> arrendadores = new LinkedHashMap<>(3);

        // Se crean las partes del transporte en base a las figuras capturadas
        final Consumer<CartaPorte20TransporteExtra> transportes = transporte -> {

            // Si no se obtuvo medio de transporte o todos los datos del propietario y arrendador son nulos
            if (transporte == null || (transporte.getPropietario() == null && transporte.getArrendador() == null))
                return;

            // Se elige el mapa de propietarios o el de arrendadores
            final Map<String, CartaPorte20FiguraExtra> figuras = transporte.getPropietario() != null ?
                    propietarios : arrendadores;

            // El identificador es el nombre del propietario o arrendado (siempre y cuando uno de los dos tenga
            // algún valor)
            final String id = ObjectUtils.firstNonNull(transporte.getPropietario(), transporte.getArrendador());

            // En caso de que el identificador no exista previamente, se crea primeramente la figura
            if (!figuras.containsKey(id)) {

                // Se crea la figura
                final CartaPorte20FiguraExtra figura = new CartaPorte20FiguraExtra();
                // Only the first transport carrying a given name supplies the RFC, fiscal data and
                // address. Later transports with the same name only add their part to that figure.
                // The same name in both maps yields two separate figures.
                figura.setRfc(transporte.getRfc());
                figura.setNombre(id);
                figura.setIdentificacionFiscal(transporte.getIdentificacionFiscal());
                figura.setResidenciaFiscal(transporte.getResidenciaFiscal());
                figura.setCalle(transporte.getCalle());
                figura.setExterior(transporte.getExterior());
                figura.setInterior(transporte.getInterior());
                figura.setColonia(transporte.getColonia());
                figura.setLocalidad(transporte.getLocalidad());
                figura.setReferencia(transporte.getReferencia());
                figura.setMunicipio(transporte.getMunicipio());
                figura.setEstado(transporte.getEstado());
                figura.setPais(transporte.getPais());
                figura.setCodigoPostal(transporte.getCodigoPostal());
                figura.setPartes(new ArrayList<>());

                // Se coloca la figura
                figuras.put(id, figura);
            }

            // Se agrega la parte de transporte según el tipo de transporte
            switch (transporte.getTipo()) {
                // Switching on a null String throws NullPointerException, so every transport that
                // reaches this point with an owner or lessor needs a tipo. A tipo not listed below
                // adds no part, but the figure is still created and emitted.
                case "Vehículo Ligero": figuras.get(id).getPartes().add(VehicleType.lightCargoVehicle.getName()); break;
                case "Camión Unitario": figuras.get(id).getPartes().add(VehicleType.singleTruck.getName()); break;
                case "Camión-Remolque": figuras.get(id).getPartes().add(VehicleType.truck.getName()); break;
                case "Tractocamión": figuras.get(id).getPartes().add(VehicleType.tractorTruck.getName()); break;
                // This type has no matching part, so capturing it with an owner or lessor aborts
                // the whole build.
                case "Vehículo de Gran Peso": throw new RuntimeException("No hay parte de transporte para vehículo de gran carga");
                // All three crane types map to the same part.
                case "Grúa de Pluma":
                case "Grúa de Plataforma":
                case "Otro Tipo de Gruas": figuras.get(id).getPartes().add(VehicleType.crane.getName()); break;
                case "Remolque": figuras.get(id).getPartes().add(VehicleType.trailer.getName()); break;
                case "Semirremolque": figuras.get(id).getPartes().add(VehicleType.semiTrailer.getName()); break;
            }
        };

        // Se crean las partes de acuerdo a las figuras capturadas
        transportes.accept(cartaPorteExtra.getAutotransporte());
        // The order of these calls fixes the order of owner and lessor figures in the output.
        transportes.accept(cartaPorteExtra.getRemolqueUno());
        transportes.accept(cartaPorteExtra.getRemolqueDos());

        // Nuevo nodo XML: cartaporte20:CartaPorte/cartaporte20:Figuras
        cartaPorte.setFiguraTransporte(new Figuras());

        // Operador de la carta porte
        cartaPorte.getFiguraTransporte().getTiposFigura().add(funcionFigura.apply(OperatorRole.operator.getName(), cartaPorteExtra.getOperadorUno()));

        // Segundo operador de la carta porte
        if (cartaPorteExtra.getOperadorDos() != null)
            cartaPorte.getFiguraTransporte().getTiposFigura().add(funcionFigura.apply(OperatorRole.operator.getName(), cartaPorteExtra.getOperadorDos()));

        // Propietarios
        for (final CartaPorte20FiguraExtra propietario : propietarios.values())
            cartaPorte.getFiguraTransporte().getTiposFigura().add(funcionFigura.apply(OperatorRole.owner.getName(), propietario));

        // Arrendadores
        for (final CartaPorte20FiguraExtra arrendador : arrendadores.values())
            cartaPorte.getFiguraTransporte().getTiposFigura().add(funcionFigura.apply(OperatorRole.lessor.getName(), arrendador));

        // Notificados
        if (cartaPorteExtra.getNotificadoUno() != null)
            cartaPorte.getFiguraTransporte().getTiposFigura().add(funcionFigura.apply(OperatorRole.notified.getName(), cartaPorteExtra.getNotificadoUno()));
        if (cartaPorteExtra.getNotificadoDos() != null)
            cartaPorte.getFiguraTransporte().getTiposFigura().add(funcionFigura.apply(OperatorRole.notified.getName(), cartaPorteExtra.getNotificadoDos()));

        // Figures are ordered as first operator, optional second operator, owners, lessors, then
        // notified parties. The first operator is passed without a null check, so it is required.
        return cartaPorte;
    }

    /*
     * Escribe la Carta Porte del comprobante como elementos XML en el builder indicado
     */
    public static void writeCartaPorte20Xml(GlobalDataContext appContext,
                                            AppContext empresaContext,
                                            StringBuilder builder,
                                            CfdiWrapper comprobante,
                                            Function<String, String> escaparXml,
                                            ProductoServicioSatRepository rProductos,
                                            UnidadMedidaSatRepository rUnidades) {

        // Se obtiene la Carta Porte del complemento del comprobante
        final CartaPorte cartaPorte = comprobante.isCfdi40() ? comprobante.getCfdi40().getComplemento().getCartaPorte20() :
                comprobante.getCfdi33().getComplemento().getCartaPorte();

        // Se obtienen los repositorios de datos necesarios
        final ColoniaSatRepository rColonia = appContext.globalColoniaSatDao();
        final LocalidadSatRepository rLocalidad = appContext.globalLocalidadSatDao();
        final MunicipioSatRepository rMunicipio = appContext.globalMunicipioSatDao();
        final MaterialPeligrosoSatRepository rPeligroso = appContext.globalMaterialPeligrosoSatDao();

        // Se crea la función que se utilizará más adelante para cualquier domicilio
        final BiConsumer<StringBuilder, Domicilio> funcionDomicilio = (builder0, domicilio) -> {
            // Every element is written even when empty, because null values become empty text
            // through trimToEmpty. Every address therefore has the same element set.
            appendRaw(builder0, "<domicilio>");
            appendElement(builder0, "calle", StringUtils.trimToEmpty(domicilio.getCalle()), escaparXml);
            appendElement(builder0, "exterior", StringUtils.trimToEmpty(domicilio.getNumeroExterior()), escaparXml);
            appendElement(builder0, "interior", StringUtils.trimToEmpty(domicilio.getNumeroInterior()), escaparXml);
            appendElement(builder0, "referencia", StringUtils.trimToEmpty(domicilio.getReferencia()), escaparXml);

            // Para México se consultan los nombres en los catálogos SAT
            if (CountryCodes2.mexico.getName().equals(domicilio.getPais())) {

                // Buscando datos extra
                ColoniaSatDto colonia = null;
                LocalidadSatDto localidad = null;
                MunicipioSatDto municipio = null;

                // Buscando colonia
                if (StringUtils.trimToNull(domicilio.getColonia()) != null)
                    colonia = rColonia.findOne(CollectionUtils.toList(new Filter[]{
                            FilterFactory.eq("e.clave", domicilio.getColonia()),
                            FilterFactory.eq("e.codigopostal", domicilio.getCodigoPostal())}));

                // Buscando localidad
                if (StringUtils.trimToNull(domicilio.getLocalidad()) != null)
                    localidad = rLocalidad.findOne(CollectionUtils.toList(new Filter[]{
                            FilterFactory.eq("e.clave", domicilio.getLocalidad()),
                            FilterFactory.eq("e.estado", domicilio.getEstado())}));

                // Buscando municipio
                if (StringUtils.trimToNull(domicilio.getMunicipio()) != null)
                    municipio = rMunicipio.findOne(CollectionUtils.toList(new Filter[]{
                            FilterFactory.eq("e.clave", domicilio.getMunicipio()),
                            FilterFactory.eq("e.estado", domicilio.getEstado())}));

                // Se escriben todos los datos
                appendElement(builder0, "colonia", colonia != null ? colonia.getNombre() : "", escaparXml);
                appendElement(builder0, "localidad", localidad != null ? localidad.getDescripcion() : "", escaparXml);
                appendElement(builder0, "municipio", municipio != null ? municipio.getDescripcion() : "", escaparXml);

            } else {

                // Se agregan el resto de los atributos del nodo domicilio
                appendElement(builder0, "colonia", StringUtils.trimToEmpty(domicilio.getColonia()), escaparXml);
                appendElement(builder0, "localidad", StringUtils.trimToEmpty(domicilio.getLocalidad()), escaparXml);
                appendElement(builder0, "municipio", StringUtils.trimToEmpty(domicilio.getMunicipio()), escaparXml);
            }

            appendElement(builder0, "estado", StringUtils.trimToEmpty(domicilio.getEstado()), escaparXml);
            appendElement(builder0, "pais", StringUtils.trimToEmpty(domicilio.getPais()), escaparXml);
            appendElement(builder0, "codigo_postal", StringUtils.trimToEmpty(domicilio.getCodigoPostal()), escaparXml);

            appendRaw(builder0, "</domicilio>");
        };

        // Se crea la función que se utilizará más adelante para cualquier figura
        final BiConsumer<StringBuilder, Figura> funcionFigura = (builder0, figura) -> {

            // Se agregan los atributos del nodo figura
            appendElement(builder, "tipo", DescriptionCatalog.findKey(figura.getTipoFigura(), OperatorRole.catalog));
            // Licence and RFC are written only when present. id_fiscal and resi_fiscal are written
            // as a pair whenever the fiscal identification is present.
            if (figura.getNumLicencia() != null)
                appendElement(builder, "licencia", figura.getNumLicencia(), escaparXml);
            if (figura.getRfcFigura() != null)
                appendElement(builder, "rfc", escaparXml.apply(figura.getRfcFigura()));
            appendElement(builder, "nombre", escaparXml.apply(figura.getNombreFigura()));
            if (figura.getNumRegIdTribFigura() != null) {
                appendElement(builder, "id_fiscal", figura.getNumRegIdTribFigura(), escaparXml);
                appendElement(builder, "resi_fiscal", figura.getResidenciaFiscalFigura(), escaparXml);
            }

            // Se crea el domicilio
            if (figura.getDomicilio() != null)
                funcionDomicilio.accept(builder, figura.getDomicilio());

            // Se agregan las partes
            if (figura.getPartesTransporte() != null)
                figura.getPartesTransporte().forEach(p -> appendElement(builder0, "parte", DescriptionCatalog.findKey(p.getParteTransporte(), VehicleType.catalog)));
        };

        // Nodo XML: cartaporte20:CartaPorte/cartaporte20:Mercancias
        final Mercancias mercancias = cartaPorte.getMercancias();

        // Se obtiene la unidad de peso utilizada
        final UnidadPesoSatDto unidadPeso = appContext.globalUnidadPesoSatDao().
                findOne(FilterBuilders.eq("e.clave", mercancias.getUnidadPeso()));

        // Se asegura de que exista una clave de unidad de peso SAT si fue indicada
        Assert.notNull(unidadPeso, String.format("La clave de unidad de peso SAT '%s' no existe en el catálogo de " +
                "unidades de peso", mercancias.getUnidadPeso()));

        // <cartaPorte>
        appendRaw(builder, "<cartaPorte>");

        // Se asignan los atributos del nodo cartaPorte
        appendElement(builder, "version", cartaPorte.getVersion(), escaparXml);
        appendElement(builder, "transporteInternacional", cartaPorte.getTranspInternac(), escaparXml);
        appendElement(builder, "direccion", StringUtils.trimToEmpty(cartaPorte.getEntradaSalidaMerc()), escaparXml);
        appendElement(builder, "pais_origen", StringUtils.trimToEmpty(cartaPorte.getPaisOrigenDestino()), escaparXml);
        // The transport type is optional here and is written as its key in TransportModes.listOne.
        if (cartaPorte.getViaEntradaSalida() != null)
            appendElement(builder, "tipo_transpo", DescriptionCatalog.findKey(cartaPorte.getViaEntradaSalida(), TransportModes.listOne));

        // Propiedades opcionales
        if (cartaPorte.getTotalDistRec() != null)
            appendElement(builder, "total_dist_km", cartaPorte.getTotalDistRec());

        // Totales de las mercancías
        appendElement(builder, "total_mercancias", mercancias.getNumTotalMercancias());
        appendElement(builder, "total_peso", mercancias.getPesoBrutoTotal());
        // Written as 'clave/nombre', e.g. clave 'A1' with nombre 'Uno' gives 'A1/Uno'. If the key
        // is unknown, the lookup above fails with IllegalArgumentException before '<cartaPorte>'
        // is appended.
        appendElement(builder, "total_peso_unidad", unidadPeso.getClave() + "/" + unidadPeso.getNombre(), escaparXml);

        // <ubicaciones>
        appendRaw(builder, "<ubicaciones>");

        // Se generan los nodos <ubicacion>
        for (final Ubicacion ubicacion : cartaPorte.getUbicaciones().getUbicaciones()) {
            appendRaw(builder, "<ubicacion>");
            appendElement(builder, "tipo", ubicacion.getTipoUbicacion(), escaparXml);
            appendElement(builder, "identificador", ubicacion.getIdUbicacion(), escaparXml);
            appendElement(builder, "rfc", escaparXml.apply(ubicacion.getRfc()));
            appendElement(builder, "persona", escaparXml.apply(ubicacion.getNombre()));
            // Blank fiscal data is written as an empty element.
            appendElement(builder, "id_fiscal", escaparXml.apply(StringUtils.trimToEmpty(ubicacion.getNumRegIdTrib())));
            appendElement(builder, "resi_fiscal", StringUtils.trimToEmpty(ubicacion.getResidenciaFiscal()), escaparXml);
            appendElement(builder, "fecha", ubicacion.getFechaHoraSalidaLlegada());
            // Skipped when null.
            if (ubicacion.getDistanciaRecorrida() != null)
                appendElement(builder, "distancia", ubicacion.getDistanciaRecorrida());

            // Se crea el domicilio de la ubicación
            funcionDomicilio.accept(builder, ubicacion.getDomicilio());

            appendRaw(builder, "</ubicacion>");
        }

        // </ubicaciones>
        appendRaw(builder, "</ubicaciones>");

        // <mercancias>
        appendRaw(builder, "<mercancias>");

        // Se generan los nodos <mercancia>
        for (final Mercancia mercancia : mercancias.getMercancias()) {

            // Se consultan los dos datos del catálogo SAT necesarios
            final ProductoServicioSatDto producto = rProductos.findOne(FilterBuilders.eq("e.clave", mercancia.getBienesTransp()));
            final UnidadMedidaSatDto unidadMedida = rUnidades.findOne(FilterBuilders.eq("e.clave", mercancia.getClaveUnidad()));

            // Ahora se comienzan a escribir los nodos XML
            appendRaw(builder, "<mercancia>");
            // Both catalog results are dereferenced directly, so the product and unit keys are
            // expected to exist. They are written as 'clave/descripción' and 'clave/nombre'.
            appendElement(builder, "codigo_sat", producto.getClave() + "/" + producto.getDescripcion(), escaparXml);
            appendElement(builder, "unidad_sat", unidadMedida.getClave() + "/" + unidadMedida.getNombre(), escaparXml);
            appendElement(builder, "unidad", StringUtils.trimToEmpty(mercancia.getUnidad()), escaparXml);
            appendElement(builder, "descripcion", escaparXml.apply(mercancia.getDescripcion()));
            appendElement(builder, "cantidad", mercancia.getCantidad());
            appendElement(builder, "dimensiones", StringUtils.trimToEmpty(mercancia.getDimensiones()), escaparXml);
            appendElement(builder, "mat_pel", StringUtils.trimToEmpty(mercancia.getMaterialPeligroso()), escaparXml);

            // Se buscan los catálogos correspondientes para el material peligroso y embalaje
            if (ConstantsHolder.SI.equals(mercancia.getMaterialPeligroso())) {
                final MaterialPeligrosoSatDto peligroso = rPeligroso.findOne(FilterBuilders.eq(
                        "e.clave", mercancia.getCveMaterialPeligroso()));
                // Same condition as in the builder, and the hazardous key must exist in the
                // catalog.
                appendElement(builder, "mat_pel_sat", peligroso.getClave() + "/" + peligroso.getDescripcion(), escaparXml);
                appendElement(builder, "embalaje_sat", DescriptionCatalog.findKey(mercancia.getEmbalaje(),
                        PackagingTypeCatalog.packagingCodesPrimary), escaparXml);
            }

            appendElement(builder, "peso", mercancia.getPesoEnKg());

            // Si se indicó un valor para el importe
            if (mercancia.getValorMercancia() != null) {
                appendElement(builder, "valor", mercancia.getValorMercancia());
                appendElement(builder, "moneda", mercancia.getMoneda(), escaparXml);
            }

            // Propiedad opcional: fraccionArancelaria
            if (mercancia.getFraccionArancelaria() != null)
                appendElement(builder, "frac_aran_sat", mercancia.getFraccionArancelaria(), escaparXml);
            // Pedimentos are joined into a single element, e.g. 'A' and 'B' give 'A, B'. An empty
            // list gives an empty element.
            if (mercancia.getPedimentos() != null)
                appendElement(builder, "pedimentos", mercancia.getPedimentos().stream().
                        map(MercanciaPedimento::getPedimento).collect(Collectors.joining(", ")), escaparXml);

            // <cantidades>
            if (mercancia.getCantidadesTransporta() != null) {
                // Quantities are nested as cantidades/cantidad, each holding origin, destination
                // and amount.
                appendRaw(builder, "<cantidades>");
                for (final MercanciaCantidad cantidad : mercancia.getCantidadesTransporta()) {
                    appendRaw(builder, "<cantidad>");
                    appendElement(builder, "origen", cantidad.getIdOrigen(), escaparXml);
                    appendElement(builder, "destino", cantidad.getIdDestino(), escaparXml);
                    appendElement(builder, "cantidad", cantidad.getCantidad());
                    appendRaw(builder, "</cantidad>");
                }
                appendRaw(builder, "</cantidades>");
            }

            appendRaw(builder, "</mercancia>");
        }

        // </mercancias>
        appendRaw(builder, "</mercancias>");

        // Optional in the writer, so the whole autotransporte block is skipped when absent.
        if (mercancias.getAutotransporte() != null) {

            // Nodo XML: cartaporte20:Mercancias/cartaporte20:Autotransporte
            final Autotransporte autotransporte = mercancias.getAutotransporte();

            // <autotransporte>
            appendRaw(builder, "<autotransporte>");
            // Writes the permit key from TransportPermit.registryA, unescaped.
            appendElement(builder, "tipo_permiso", DescriptionCatalog.findKey(
                    autotransporte.getPermSCT(), TransportPermit.registryA));
            appendElement(builder, "num_permiso", autotransporte.getNumPermisoSCT(), escaparXml);

            // Datos del vehículo
            final Vehiculo vehiculo = autotransporte.getIdentificacionVehicular();
            // Unlike the other coded fields, the vehicle configuration is written as its
            // description, not its key.
            appendElement(builder, "config", DescriptionCatalog.findDescription(
                    vehiculo.getConfigVehicular(), VehicleTypeCatalog.allVehicleTypes), escaparXml);
            appendElement(builder, "placa", vehiculo.getPlaca(), escaparXml);
            appendElement(builder, "modelo", vehiculo.getAnioModelo(), escaparXml);

            // Datos de los seguros
            final Seguros seguros = autotransporte.getSeguros();
            appendElement(builder, "aseguradora_rc", seguros.getAseguradoraRespCivil(), escaparXml);
            appendElement(builder, "poliza_rc", seguros.getPolizaRespCivil(), escaparXml);

            if (seguros.getAseguradoraMedAmbiente() != null) {
                appendElement(builder, "aseguradora_ma", seguros.getAseguradoraMedAmbiente(), escaparXml);
                appendElement(builder, "poliza_ma", seguros.getPolizaMedAmbiente(), escaparXml);
            }

            if (seguros.getAseguradoraCarga() != null) {
                appendElement(builder, "aseguradora_carga", seguros.getAseguradoraCarga(), escaparXml);
                appendElement(builder, "poliza_carga", seguros.getPolizaCarga(), escaparXml);
            }

            if (seguros.getPrimaSeguro() != null)
                appendElement(builder, "prima_carga", seguros.getPrimaSeguro());

            // When Remolques is present, the first trailer must exist. The builder only creates
            // the node together with the first trailer.
            if (autotransporte.getRemolques() != null) {

                // Se obtiene el catálogo de subtipos de remolque SAT
                final SubtipoRemolqueSatRepository catalogoSubtipos = appContext.globalSubtipoRemolqueSatDao();

                // Remolque
                final Remolques remolques = autotransporte.getRemolques();

                // Se consulta el subtipo SAT del remolque uno
                final SubtipoRemolqueSatDto subtipoUno = catalogoSubtipos.findOne(FilterBuilders.eq(
                        "e.clave", remolques.getRemolques().get(0).getSubtipoRemolque()));

                // Se asegura de que exista la clave de subtipo de remolque SAT
                Assert.notNull(subtipoUno, String.format("La clave de subtipo de remolque SAT '%s' no existe en el " +
                        "catálogo de unidades de peso", remolques.getRemolques().get(0).getSubtipoRemolque()));

                // Se agregan los remolques
                appendElement(builder, "remolque_uno", subtipoUno.getClave() + "/" + subtipoUno.getNombre(), escaparXml);
                appendElement(builder, "remolque_uno_placa", remolques.getRemolques().get(0).getPlaca(), escaparXml);

                // Only the first two trailers are written, and any further entries are ignored.
                if (remolques.getRemolques().size() > 1) {

                    final SubtipoRemolqueSatDto subtipoDos = catalogoSubtipos.findOne(FilterBuilders.eq(
                            "e.clave", remolques.getRemolques().get(1).getSubtipoRemolque()));

                    // Se asegura de que exista la clave de subtipo de remolque SAT
                    Assert.notNull(subtipoDos, String.format("La clave de subtipo de remolque SAT '%s' no existe en el " +
                            "catálogo de unidades de peso", remolques.getRemolques().get(1).getSubtipoRemolque()));

                    // Se agregan los remolques
                    appendElement(builder, "remolque_dos", subtipoDos.getClave() + "/" + subtipoDos.getNombre(), escaparXml);
                    appendElement(builder, "remolque_dos_placa", remolques.getRemolques().get(1).getPlaca(), escaparXml);
                }
            }

            // </autotransporte>
            appendRaw(builder, "</autotransporte>");
        }

        // <figuras>
        appendRaw(builder, "<figuras>");

        // Se escribe cada figura
        for (final Figura figura : cartaPorte.getFiguraTransporte().getTiposFigura()) {

            // <figura>
            appendRaw(builder, "<figura>");

            // The figure's elements are written between its own tags.
            funcionFigura.accept(builder, figura);

            // </figura>
            appendRaw(builder, "</figura>");
        }

        // </figuras>
        appendRaw(builder, "</figuras>");

        // </cartaPorte>
        appendRaw(builder, "</cartaPorte>");
    }

    /**
     * Writes val without escaping, so callers pass escaped text or numeric strings. A null val is
     * appended as the text 'null', which is why optional values are checked or passed through
     * trimToEmpty first.
     */
    private static void appendElement(StringBuilder output, String el, Object val) {
        // Se escribe la cabecera del nodo
        output.append("<");
        output.append(el);
        output.append(">");

        output.append(val);

        // Se escribe la cabecera de cierre del nodo
        output.append("</");
        output.append(el);
        output.append(">");
    }

    /**
     * Escapes the string form of val. A null val skips escaping and reaches the overload above as
     * null.
     */
    private static void appendElement(StringBuilder output, String el, Object val, Function<String, String> escaparXml) {
        appendElement(output, el, val != null ? escaparXml.apply(val.toString()) : null);
    }

    /**
     * Appends markup as is, for opening and closing tags.
     */
    private static void appendRaw(StringBuilder output, String val) {
        output.append(val);
    }
}
