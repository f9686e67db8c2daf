/*
 * Exposes the "/emitidos" HTTP endpoints, which turn JSON request bodies and path variables into
 * calls on RecordService or on the DAOs from EmpresaDataContext. The write endpoints parse the
 * body with org.json and bind each fragment to a DTO with Jackson: "cfdi", "partidas", an optional
 * "relaciones", and then "cartaPorte" or "pagos" depending on the route. The query endpoints pass
 * filters and orders built by the inherited FilterOrderParser methods to ingresoDao. Every handler
 * returns its result inside a Respuesta, wrapped in a HATEOAS Resource with a self link. The
 * injected collaborators are the only state the handlers share.
 */
package com.belnovio.cofac.controller;

import static org.springframework.hateoas.mvc.ControllerLinkBuilder.linkTo;
import static org.springframework.hateoas.mvc.ControllerLinkBuilder.methodOn;

import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.cartaporte.CartaPorteDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoIngresoDto;
import com.belnovio.cofac.dto.rest.CrearXmlCfdi;
import com.belnovio.cofac.dto.rest.Respuesta;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.certs.CertificateUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.hateoas.Resource;
import org.springframework.stereotype.Controller;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/emitidos")
public class IngresoController extends FilterOrderParser {

    /**
     * Each handler writes a "###" marker at debug level on entry, which is the only logging done
     * here.
     */
    Logger log = Logger.getLogger(IngresoController.class);

    /**
     * Handles the writes, cancellations, XML building and mail notifications; the read endpoints
     * go to the DAOs directly instead.
     */
    @Autowired
    private RecordService ingresoService;

    /**
     * Supplies ingresoDao() and impuestoDao() for lookups that need no service logic.
     */
    @Autowired
    private EmpresaDataContext empresaDataContext;

    /**
     * Binds each JSON fragment to its DTO. The fragment is first serialized back to text with
     * org.json's toString, because the body is parsed as a JSONObject rather than bound as a
     * whole.
     */
    @Autowired
    private ObjectMapper objectMapper;

    ////////////////////////////////////////////////////////////////////////////
    //       Servicios de captura y modificación de datos
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Crear ingreso
     */
    @RequestMapping(value = "/crear", method = RequestMethod.POST)
    @ResponseBody
    public Resource<Respuesta> crear(@RequestBody String _body) {
        // Assert.hasText rejects a null, empty or whitespace-only body with
        // IllegalArgumentException before any parsing.
        log.debug("### crearIngreso");

        // cfdi y partidas
        Assert.hasText(_body, "La información del cfdi emitido no ha sido enviada");
        // Malformed JSON throws JSONException here, outside the try, so it propagates unwrapped
        // rather than as a RuntimeException.
        JSONObject requestJson = new JSONObject(_body);
        // These are left unassigned on purpose; the catch block always throws, so the compiler
        // accepts them as definitely assigned at the service call.
        IngresoDto ingreso;
        List<PartidaIngresoDto> partidas;
        // Stays null when the body has no "relaciones" key, and becomes an empty list when the key
        // holds []. The service sees these two cases differently.
        List<CfdiRelacionadoDto> pagos = null;
        try {
            // getJSONObject throws if "cfdi" is missing or is not an object. That exception is
            // caught below and wrapped, so nothing is saved.
            ingreso = objectMapper.readValue(
                requestJson.getJSONObject("cfdi").toString(),
                IngresoDto.class);
            partidas = new ArrayList<>();
            // "partidas" is required. An empty array gives an empty list, and the service is still
            // called.
            JSONArray lista = requestJson.getJSONArray("partidas");
            // Order is preserved, so array element 0 becomes list index 0. An element that is not
            // an object makes getJSONObject throw.
            for (int i = 0; i < lista.length(); i++) {
                partidas.add(objectMapper.readValue(
                    lista.getJSONObject(i).toString(),
                    PartidaIngresoDto.class));
            }
            // has() checks only that the key is present. An explicit null value for "relaciones"
            // passes this check and then fails in getJSONArray.
            if (requestJson.has("relaciones")) {
                pagos = new ArrayList<>();
                lista = requestJson.getJSONArray("relaciones");
                for (int i = 0; i < lista.length(); i++) {
                    pagos.add(objectMapper.readValue(
                        lista.getJSONObject(i).toString(),
                        CfdiRelacionadoDto.class));
                }
            }
        } catch (Exception ex) {
            // Every parse or binding failure ends here and is rethrown unchecked, so the service
            // is never called with partly built data.
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }

        // invocar servicio
        int id = ingresoService.saveIngreso(ingreso, partidas, pagos);
        // The new record's id is boxed into Respuesta. methodOn gets null for the body because
        // only path variables shape the link, so the link is just the route.
        return new Resource<Respuesta>(new Respuesta(new Integer(id)),
            linkTo(methodOn(IngresoController.class).crear(null)).withSelfRel());
    }

    /**
     * Modificar ingreso
     */
    @RequestMapping(value = "/modificar", method = RequestMethod.POST)
    @ResponseBody
    public Resource<Respuesta> modificar(@RequestBody String _body) {
        // Parsing below matches crear step for step; only the service call and the response
        // differ.
        log.debug("### editarIngreso");

        // cfdi y partidas
        Assert.hasText(_body, "La información del cfdi emitido no ha sido enviada");
        // Malformed JSON again escapes as JSONException, not wrapped like the binding errors.
        JSONObject requestJson = new JSONObject(_body);
        IngresoDto ingreso;
        List<PartidaIngresoDto> partidas;
        List<CfdiRelacionadoDto> pagos = null;
        try {
            // The record being updated is identified by whatever the "cfdi" DTO carries; no id
            // comes from the path.
            ingreso = objectMapper.readValue(
                requestJson.getJSONObject("cfdi").toString(),
                IngresoDto.class);
            partidas = new ArrayList<>();
            JSONArray lista = requestJson.getJSONArray("partidas");
            for (int i = 0; i < lista.length(); i++) {
                partidas.add(objectMapper.readValue(
                    lista.getJSONObject(i).toString(),
                    PartidaIngresoDto.class));
            }
            if (requestJson.has("relaciones")) {
                pagos = new ArrayList<>();
                lista = requestJson.getJSONArray("relaciones");
                for (int i = 0; i < lista.length(); i++) {
                    pagos.add(objectMapper.readValue(
                        lista.getJSONObject(i).toString(),
                        CfdiRelacionadoDto.class));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }

        // invocar servicio
        ingresoService.updateIngreso(ingreso, partidas, pagos);
        // No id is returned. Success is signalled by Boolean.TRUE, and failures surface only as
        // exceptions from the service.
        return new Resource<Respuesta>(new Respuesta(Boolean.TRUE),
            linkTo(methodOn(IngresoController.class).modificar(null)).withSelfRel());
    }

    /**
     * Crear ingreso con carta porte
     */
    @RequestMapping(value = "/crear/cartaporte", method = RequestMethod.POST)
    @ResponseBody
    public Resource<Respuesta> crearConCartaPorte(@RequestBody String _body) {
        // Parses the same fields as crear and then additionally requires "cartaPorte".
        log.debug("### crearIngresoCartaPorte");

        // cfdi, partidas y carta porte
        Assert.hasText(_body, "La información del cfdi emitido no ha sido enviada");
        JSONObject requestJson = new JSONObject(_body);
        IngresoDto ingreso;
        List<PartidaIngresoDto> partidas;
        List<CfdiRelacionadoDto> pagos = null;
        // Must be assigned inside the try; a missing "cartaPorte" throws there and aborts the
        // whole request.
        CartaPorteDto cartaPorte;
        try {
            ingreso = objectMapper.readValue(
                requestJson.getJSONObject("cfdi").toString(),
                IngresoDto.class);
            partidas = new ArrayList<>();
            JSONArray lista = requestJson.getJSONArray("partidas");
            for (int i = 0; i < lista.length(); i++) {
                partidas.add(objectMapper.readValue(
                    lista.getJSONObject(i).toString(),
                    PartidaIngresoDto.class));
            }
            if (requestJson.has("relaciones")) {
                pagos = new ArrayList<>();
                lista = requestJson.getJSONArray("relaciones");
                for (int i = 0; i < lista.length(); i++) {
                    pagos.add(objectMapper.readValue(
                        lista.getJSONObject(i).toString(),
                        CfdiRelacionadoDto.class));
                }
            }
            // Unlike "relaciones", "cartaPorte" is required. It is read last, so a bad carta porte
            // still costs a full parse of the earlier parts.
            cartaPorte = objectMapper.readValue(
                requestJson.getJSONObject("cartaPorte").toString(),
                CartaPorteDto.class);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }

        // invocar servicio
        int id = ingresoService.saveIngresoCartaPorte(ingreso, partidas, pagos, cartaPorte);
        // Here methodOn receives the real body instead of null. The body is not a path variable,
        // so the link is the same either way.
        return new Resource<Respuesta>(new Respuesta(new Integer(id)),
            linkTo(methodOn(IngresoController.class).crearConCartaPorte(_body)).withSelfRel());
    }

    /**
     * Modificar ingreso con carta porte
     */
    @RequestMapping(value = "/modificar/cartaporte", method = RequestMethod.POST)
    @ResponseBody
    public Resource<Respuesta> modificarConCartaPorte(@RequestBody String _body) {
        // Parsing below matches crearConCartaPorte; only the service method and the response
        // differ.
        log.debug("### editarIngresoCartaPorte");

        // cfdi, partidas y carta porte
        Assert.hasText(_body, "La información del cfdi emitido no ha sido enviada");
        JSONObject requestJson = new JSONObject(_body);
        IngresoDto ingreso;
        List<PartidaIngresoDto> partidas;
        List<CfdiRelacionadoDto> pagos = null;
        CartaPorteDto cartaPorte;
        try {
            ingreso = objectMapper.readValue(
                requestJson.getJSONObject("cfdi").toString(),
                IngresoDto.class);
            partidas = new ArrayList<>();
            JSONArray lista = requestJson.getJSONArray("partidas");
            for (int i = 0; i < lista.length(); i++) {
                partidas.add(objectMapper.readValue(
                    lista.getJSONObject(i).toString(),
                    PartidaIngresoDto.class));
            }
            if (requestJson.has("relaciones")) {
                pagos = new ArrayList<>();
                lista = requestJson.getJSONArray("relaciones");
                for (int i = 0; i < lista.length(); i++) {
                    pagos.add(objectMapper.readValue(
                        lista.getJSONObject(i).toString(),
                        CfdiRelacionadoDto.class));
                }
            }
            // "cartaPorte" is required for updates as well; getJSONObject throws when it is
            // absent.
            cartaPorte = objectMapper.readValue(
                requestJson.getJSONObject("cartaPorte").toString(),
                CartaPorteDto.class);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }

        // invocar servicio
        ingresoService.updateIngresoCartaPorte(ingreso, partidas, pagos, cartaPorte);
        // Reports success only as Boolean.TRUE, like the other update routes.
        return new Resource<Respuesta>(new Respuesta(Boolean.TRUE),
            linkTo(methodOn(IngresoController.class).modificarConCartaPorte(_body)).withSelfRel());
    }

    /**
     * Crear ingreso Pago
     */
    @RequestMapping(value = "/crear/pago", method = RequestMethod.POST)
    @ResponseBody
    public Resource<Respuesta> crearPago(@RequestBody String _body) {
        // Payment variant: the body carries "pagos" in addition to "cfdi", "partidas" and the
        // optional "relaciones".
        log.debug("### crearIngresoPago");

        // cfdi y partidas
        Assert.hasText(_body, "La información del cfdi emitido no ha sido enviada");
        JSONObject requestJson = new JSONObject(_body);
        IngresoDto ingreso;
        // These lists are created before the try, unlike in the earlier handlers, so they exist
        // even when parsing stops partway. They are never used in that case, because the catch
        // rethrows.
        List<PartidaIngresoDto> partidas = new ArrayList<>();
        // Null means no "relaciones" key; it keeps the same null-versus-empty distinction as in
        // crear.
        List<CfdiRelacionadoDto> relaciones = null;
        // Here "pagos" holds PagoIngresoDto payment records, whereas in the handlers above the
        // variable named pagos held CfdiRelacionadoDto relations.
        List<PagoIngresoDto> pagos = new ArrayList<>();
        try {
            // factura
            ingreso = objectMapper.readValue(requestJson.getJSONObject("cfdi").toString(), IngresoDto.class);

            // partidas
            JSONArray lista = requestJson.getJSONArray("partidas");
            // Each partida is bound in array order, the same way as in crear.
            for (int i = 0; i < lista.length(); i++) {
                partidas.add(objectMapper.readValue(
                    lista.getJSONObject(i).toString(), PartidaIngresoDto.class));
            }

            // relaciones
            if (requestJson.has("relaciones")) {
                // Created only when the key is present, so the service receives null otherwise.
                relaciones = new ArrayList<>();
                lista = requestJson.getJSONArray("relaciones");
                for (int i = 0; i < lista.length(); i++) {
                    relaciones.add(objectMapper.readValue(
                        lista.getJSONObject(i).toString(),
                        CfdiRelacionadoDto.class));
                }
            }

            // pagos
            lista = requestJson.getJSONArray("pagos");
            // "pagos" is required; getJSONArray above throws if it is absent. An empty array
            // passes an empty list to saveIngresoPagos.
            for (int i = 0; i < lista.length(); i++) {
                pagos.add(objectMapper.readValue(lista.getJSONObject(i).toString(), PagoIngresoDto.class));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }

        // invocar servicio
        int id = ingresoService.saveIngresoPagos(ingreso, partidas, relaciones, pagos);
        // Returns the id produced by saveIngresoPagos.
        return new Resource<Respuesta>(new Respuesta(new Integer(id)),
            linkTo(methodOn(IngresoController.class).crearPago(_body)).withSelfRel());
    }

    /**
     * Modificar ingreso Pago
     */
    @RequestMapping(value = "/modificar/pago", method = RequestMethod.POST)
    @ResponseBody
    public Resource<Respuesta> modificarPago(@RequestBody String _body) {
        // Parsing below matches crearPago; only updateIngresoPagos and the Boolean response
        // differ.
        log.debug("### editarIngresoPago");

        // cfdi y partidas
        Assert.hasText(_body, "La información del cfdi emitido no ha sido enviada");
        // A blank body is already rejected by the Assert above, so this only fails on syntax
        // errors.
        JSONObject requestJson = new JSONObject(_body);
        IngresoDto ingreso;
        List<PartidaIngresoDto> partidas = new ArrayList<>();
        List<CfdiRelacionadoDto> relaciones = null;
        List<PagoIngresoDto> pagos = new ArrayList<>();
        try {
            // factura
            ingreso = objectMapper.readValue(requestJson.getJSONObject("cfdi").toString(), IngresoDto.class);

            // partidas
            JSONArray lista = requestJson.getJSONArray("partidas");
            // Partidas keep their array order in the list.
            for (int i = 0; i < lista.length(); i++) {
                partidas.add(objectMapper.readValue(
                    lista.getJSONObject(i).toString(), PartidaIngresoDto.class));
            }

            // relaciones
            if (requestJson.has("relaciones")) {
                // Left null when the body has no "relaciones" key.
                relaciones = new ArrayList<>();
                lista = requestJson.getJSONArray("relaciones");
                for (int i = 0; i < lista.length(); i++) {
                    relaciones.add(objectMapper.readValue(
                        lista.getJSONObject(i).toString(), CfdiRelacionadoDto.class));
                }
            }

            // pagos
            lista = requestJson.getJSONArray("pagos");
            // Every element of "pagos" must be a JSON object that binds to PagoIngresoDto, or the
            // update is aborted before the service runs.
            for (int i = 0; i < lista.length(); i++) {
                pagos.add(objectMapper.readValue(lista.getJSONObject(i).toString(), PagoIngresoDto.class));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }

        // invocar servicio
        ingresoService.updateIngresoPagos(ingreso, partidas, relaciones, pagos);
        // As with the other updates, success is reported only as Boolean.TRUE.
        return new Resource<Respuesta>(new Respuesta(Boolean.TRUE),
            linkTo(methodOn(IngresoController.class).modificarPago(_body)).withSelfRel());
    }

    ////////////////////////////////////////////////////////////////////////////
    //       Servicios para operaciones de facturas XML
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Eliminar ingreso
     */
    @RequestMapping(value = "/eliminar/{id}", method = RequestMethod.DELETE)
    @ResponseBody
    public Resource<Respuesta> eliminar(@PathVariable("id") int id) {
        // Mapped to DELETE. It calls cancelIngreso with only the id, with no reason or substitute
        // UUID.
        log.debug("### eliminarIngreso");
        // Any failure in the service propagates as an exception; otherwise the response is TRUE.
        ingresoService.cancelIngreso(id);
        // The link is rebuilt with the same id, so it points back at this record's route.
        return new Resource<Respuesta>(new Respuesta(Boolean.TRUE),
            linkTo(methodOn(IngresoController.class).eliminar(id)).withSelfRel());
    }

    /**
     * Generar el XML del comprobante de tipo ingreso
     */
    @RequestMapping(value = "/timbrar/{id}", method = RequestMethod.GET)
    @ResponseBody
    public Resource<Respuesta> timbrar(@PathVariable("id") int id) {
        // A GET route that asks the service to produce the XML for the stored record with this id.
        log.debug("### crearIngresoXml");
        // The CrearXmlCfdi result is returned whole inside Respuesta; this method does not inspect
        // it.
        CrearXmlCfdi result = ingresoService.generarXmlCfdi(id);
        return new Resource<Respuesta>(new Respuesta(result),
            linkTo(methodOn(IngresoController.class).timbrar(id)).withSelfRel());
    }

    /**
     * Asignar a un comprobante de tipo ingreso un XML recibido en Base64
     */
    @RequestMapping(value = "/asignarxml/{id}/{xmlBase64}", method = RequestMethod.GET)
    @ResponseBody
    public Resource<Respuesta> asignarXml(@PathVariable("id") int id,
                                          @PathVariable("xmlBase64") String xmlBase64) {
        // The XML document travels Base64-encoded as a path segment, not in a request body.
        log.debug("### asignarIngresoXml");
        // The segment is decoded to raw bytes before the service sees it.
        byte[] xml = CertificateUtils.decodeBase64(xmlBase64);
        // buildCfdiXml receives the id and the decoded bytes and returns a CrearXmlCfdi that is
        // passed back unchanged.
        CrearXmlCfdi result = ingresoService.buildCfdiXml(id, xml);
        // The self link puts the literal "xml_base_64" in place of the payload, so the response
        // does not echo the submitted document.
        return new Resource<Respuesta>(new Respuesta(result),
            linkTo(methodOn(IngresoController.class).asignarXml(id, "xml_base_64")).withSelfRel());
    }

    /**
     * Crear PDF para factura de ingreso
     */
    @RequestMapping(value = "/pdf/crear/{id}", method = RequestMethod.GET)
    @ResponseBody
    public Resource<Respuesta> crearPdf(@PathVariable("id") int id) {
        // The bytes returned come from ingresoDao().findXml(id) and are placed in Respuesta
        // without any conversion here.
        log.debug("### crearIngresoPdf");
        // This reads straight from the DAO, so no service logic runs for this route.
        byte[] pdf = empresaDataContext.ingresoDao().findXml(id);
        return new Resource<Respuesta>(new Respuesta(pdf),
            linkTo(methodOn(IngresoController.class).crearPdf(id)).withSelfRel());
    }

    /**
     * Envía el ingreso por correo
     */
    @RequestMapping(value = "/notificar/{cuentaId}/{id}", method = RequestMethod.POST)
    @ResponseBody
    public Resource<Respuesta> notificar(@PathVariable("cuentaId") int cuentaId,
                                         @PathVariable("id") int id,
                                         @RequestBody String _body) {
        // Sends the notification through updateIngresoSeries, using the account and record ids
        // taken from the path.
        log.debug("### notificarIngreso");
        // The body must be valid JSON. No Assert guards it, so a blank body fails in the
        // JSONObject constructor.
        JSONObject request = new JSONObject(_body);
        // "correo" is required, and getString throws JSONException when it is missing. "titulo"
        // and "cuerpo" are optional and arrive as null when absent.
        ingresoService.updateIngresoSeries(
            cuentaId,
            id,
            request.getString("correo"),
            request.optString("titulo", null),
            request.optString("cuerpo", null));
        // The self link is built with a null body because only cuentaId and id appear in the
        // route.
        return new Resource<>(new Respuesta(Boolean.TRUE),
            linkTo(methodOn(IngresoController.class).notificar(cuentaId, id, null)).withSelfRel());
    }

    /**
     * Cancelar factura de ingreso
     */
    @RequestMapping(value = "/cancelar/{id}/{motivo}/{uuidSust}", method = RequestMethod.GET)
    @ResponseBody
    public Resource<Respuesta> cancelar(@PathVariable("id") int id,
                                        @PathVariable("motivo") String motivo,
                                        @PathVariable("uuidSust") String uuidSust) {
        // The route matches only when all three segments (id, motivo and uuidSust) are present.
        // The two strings are forwarded without any checks here.
        log.debug("### cancelarIngreso");
        // The /cancelar route goes through cancelIngresoMotivo with the flag set to true, while
        // /eliminar goes through cancelIngreso; the two are separate service paths.
        ingresoService.cancelIngresoMotivo(id, motivo, uuidSust, true);
        // Success is reported as Boolean.TRUE; the service's own outcome is not returned.
        return new Resource<Respuesta>(new Respuesta(Boolean.TRUE),
            linkTo(methodOn(IngresoController.class).cancelar(id, motivo, uuidSust)).withSelfRel());
    }

    /**
     * Descarga el acuse de cancelación de una factura de ingreso
     */
    @RequestMapping(value = "/cancelacion/acuse/descargar/{id}/{connId}", method = RequestMethod.GET)
    @ResponseBody
    public Resource<Respuesta> descargarAcuseCancelacion(@PathVariable("id") int id) {
        // Only the id path variable is bound and used by this handler.
        log.debug("### descargarIngresoCancelacion");
        // cancelTimbre returns an int, which is handed back to the caller as the file id.
        int fileId = ingresoService.cancelTimbre(id);
        // The id is boxed as an Integer inside Respuesta.
        return new Resource<Respuesta>(new Respuesta(new Integer(fileId)),
            linkTo(methodOn(IngresoController.class).descargarAcuseCancelacion(id)).withSelfRel());
    }

    /**
     * Notifica por correo la cancelación de una factura de ingreso
     */
    @RequestMapping(value = "/cancelacion/notificar/{cuentaId}/{id}", method = RequestMethod.GET)
    @ResponseBody
    public Resource<Respuesta> notificarCancelacion(@PathVariable("cuentaId") int cuentaId,
                                                    @PathVariable("id") int id,
                                                    @RequestBody String _body) {
        // Reads the same "correo", "titulo" and "cuerpo" fields as notificar, with the same
        // required and optional rules.
        log.debug("### notificarIngresoCancelacion");
        // No blank-body check is made, so an empty body throws JSONException here.
        JSONObject request = new JSONObject(_body);
        // buildCfdiCadena returns a String, which the response then reads as a number.
        String result = ingresoService.buildCfdiCadena(
            cuentaId,
            id,
            request.getString("correo"),
            request.optString("titulo", null),
            request.optString("cuerpo", null));
        // new Integer(String) parses the string as a decimal number, so "42" becomes 42. A
        // non-numeric or null string throws NumberFormatException after the service call has
        // already run.
        return new Resource<>(new Respuesta(new Integer(result)),
            linkTo(methodOn(IngresoController.class).notificarCancelacion(cuentaId, id, null)).withSelfRel());
    }

    ////////////////////////////////////////////////////////////////////////////
    //       Servicios de Consulta para CFDI emitidos
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Verificar existencia de ingreso por rfc, serie y folio
     */
    @RequestMapping(value = "/existe/{rfc}/{serie}/{folio}", method = RequestMethod.GET)
    @ResponseBody
    public Resource<Respuesta> existe(@PathVariable("rfc") String rfc,
                                      @PathVariable("serie") String serie,
                                      @PathVariable("folio") String folio) {
        // Spring tells this route apart from /existe/{uuid} by its three path segments versus one.
        log.debug("### obtenerIngresoExiste");
        // Checks for an existing record matching rfc, serie and folio; the boolean is boxed for
        // the response.
        boolean result = empresaDataContext.ingresoDao().existsByFields(rfc, serie, folio);
        // Respuesta carries the boolean only; no record data is returned.
        return new Resource<Respuesta>(new Respuesta(new Boolean(result)),
            linkTo(methodOn(IngresoController.class).existe(rfc, serie, folio)).withSelfRel());
    }

    /**
     * Verificar existencia de ingreso por UUID
     */
    @RequestMapping(value = "/existe/{uuid}", method = RequestMethod.GET)
    @ResponseBody
    public Resource<Respuesta> existeUuid(@PathVariable("uuid") String uuid) {
        // Shares its log marker with existe, so the two lookups cannot be told apart in the debug
        // log.
        log.debug("### obtenerIngresoExiste");
        // Looks up by UUID alone and returns only whether a match exists.
        boolean result = empresaDataContext.ingresoDao().existsByUuid(uuid);
        // The UUID is echoed into the self link.
        return new Resource<Respuesta>(new Respuesta(new Boolean(result)),
            linkTo(methodOn(IngresoController.class).existeUuid(uuid)).withSelfRel());
    }

    /**
     * Obtener cantidad de registros de CFDI de ingreso filtrados
     *
     * @param _body Filtros en formato JSON de la consulta
     */
    @RequestMapping(value = "/cantidad", method = RequestMethod.POST)
    @ResponseBody
    public Resource<Respuesta> cantidad(@RequestBody String _body) {
        // Counts matching rows. Its filters use the same format as lista, so the two can drive a
        // paged catalog together.
        log.debug("### obtenerIngresoCantidadParaCatalogo");
        // The body is handed whole to the inherited parseFilters, while lista parses the JSON
        // itself and uses parseFilters(JSONObject).
        List filters = parseFilters(_body);
        // The count uses only the filters; orders and page fields in the body are not read here.
        int count = empresaDataContext.ingresoDao().getCount(filters);
        // The count is boxed as an Integer.
        return new Resource<Respuesta>(new Respuesta(new Integer(count)),
            linkTo(methodOn(IngresoController.class).cantidad(null)).withSelfRel());
    }

    /**
     * Obtener lista de registros para catálogo de facturas de ingreso filtrados
     *
     * @param _body Filtros, orden y paginado en formato JSON de la consulta
     */
    @RequestMapping(value = "/lista", method = RequestMethod.POST)
    @ResponseBody
    public Resource<Respuesta> lista(@RequestBody String _body) {
        // Unlike cantidad and unico, a blank body is allowed here and means "no filters, no order,
        // no paging".
        log.debug("### obtenerIngresoListaParaCatalogo");
        // These defaults reach getList unchanged when the body is blank: null filters and orders,
        // and 0 for both page size and page index.
        List filters = null;
        List orders = null;
        int size = 0;
        int idx = 0;
        // isNotBlank also treats a whitespace-only body as absent, so it never reaches the
        // JSONObject constructor.
        if (StringUtils.isNotBlank(_body)) {
            JSONObject requestJson = new JSONObject(_body);
            filters = parseFilters(requestJson);
            orders = parseOrders(requestJson);
            // Missing or non-numeric paging keys fall back to 0. For example,
            // {"tamanioPagina":20,"numeroPagina":2} gives size 20 and idx 2, while {} gives 0 and
            // 0.
            size = requestJson.optInt("tamanioPagina", 0);
            idx = requestJson.optInt("numeroPagina", 0);
        }
        // How a size of 0 or a null filter list is treated is decided by getList.
        List list = empresaDataContext.ingresoDao().getList(filters, orders, size, idx);
        return new Resource<Respuesta>(new Respuesta(list),
            linkTo(methodOn(IngresoController.class).lista(null)).withSelfRel());
    }

    /**
     * Obtener un registro de CFDI de ingreso de acuerdo a filtros especificados en JSON
     *
     * @param _body Filtros en formato JSON de la consulta
     */
    @RequestMapping(value = "/unico", method = RequestMethod.POST)
    @ResponseBody
    public Resource<Respuesta> unico(@RequestBody String _body) {
        // Returns a single record selected by JSON filters, using the same parser overload that
        // cantidad uses.
        log.debug("### obtenerIngresoPorFiltros");
        // The raw body goes straight to parseFilters(String) without the blank check that lista
        // makes.
        List filters = parseFilters(_body);
        // The DTO returned by getOne is wrapped directly in Respuesta.
        IngresoDto ingreso = empresaDataContext.ingresoDao().getOne(filters);
        return new Resource<Respuesta>(new Respuesta(ingreso),
            linkTo(methodOn(IngresoController.class).unico(null)).withSelfRel());
    }

    /**
     * Obtener historial de impuestos de ingreso
     */
    @RequestMapping(value = "/impuestos/historico", method = RequestMethod.GET)
    @ResponseBody
    public Resource<Respuesta> historialImpuestos() {
        // Takes no parameters; it reads the tax history through impuestoDao rather than
        // ingresoDao.
        log.debug("### obtenerIngresoHistorialImpuestos");
        // The history is always requested with the fixed literal key shown, and the caller cannot
        // change it.
        List list = empresaDataContext.impuestoDao().getImpuestoHistory("__5003__");
        return new Resource<Respuesta>(new Respuesta(list),
            linkTo(methodOn(IngresoController.class).historialImpuestos()).withSelfRel());
    }

    /**
     * Obtener historial de condiciones de pago por categoría
     */
    @RequestMapping(value = "/condicionespago/historico/{categoria}", method = RequestMethod.GET)
    @ResponseBody
    public Resource<Respuesta> historialCondicionesPago(@PathVariable("categoria") String _text) {
        // The {categoria} segment is bound to _text and used as the only lookup argument.
        log.debug("### obtenerIngresoHistorialCondicionesPago");
        // The list from findUuidListAlt is returned as-is.
        List list = empresaDataContext.ingresoDao().findUuidListAlt(_text);
        return new Resource<Respuesta>(new Respuesta(list),
            linkTo(methodOn(IngresoController.class).historialCondicionesPago(_text)).withSelfRel());
    }

    /**
     * Obtener versión PDF de la factura emitida
     */
    @RequestMapping(value = "/pdf/preview/{id}", method = RequestMethod.GET)
    @ResponseBody
    public Resource<Respuesta> previewPdf(@PathVariable("id") int id) {
        // Returns stored PDF bytes for the given id with no service processing.
        log.debug("### obtenerArchivoPdfPreview");
        // Preview reads through findPdf, which is a different DAO call from findXml behind
        // /pdf/crear.
        byte[] pdf = empresaDataContext.ingresoDao().findPdf(id);
        // The PDF bytes are wrapped directly in Respuesta, the same way crearPdf wraps its bytes.
        return new Resource<Respuesta>(new Respuesta(pdf),
            linkTo(methodOn(IngresoController.class).previewPdf(id)).withSelfRel());
    }
}
