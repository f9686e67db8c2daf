/*
 * Exposes HTTP endpoints under /emitidos for ingreso CFDI records. They cover creating and
 * modifying records (plain, with carta porte data, or with payments), cancellation, XML and PDF
 * handling, notification, existence checks, counts, listings and history lookups. Write endpoints
 * take the raw request body as a String and parse it with org.json. Each piece is turned back into
 * text so Jackson's ObjectMapper can bind it to a DTO, and the DTOs go to CrudFacade. Most read
 * endpoints query the DAOs exposed by EmpresaDataContext instead. Every endpoint wraps its result
 * in a Respuesta and returns it as a HATEOAS Resource carrying a self link.
 */
package com.belnovio.cofac.emitidos;

import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.cartaporte.CartaPorteDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoIngresoDto;
import com.belnovio.cofac.dto.rest.CrearXmlCfdi;
import com.belnovio.cofac.dto.rest.Respuesta;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.util.CertificateUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.hateoas.Link;
import org.springframework.hateoas.Resource;
import org.springframework.hateoas.mvc.ControllerLinkBuilder;
import org.springframework.stereotype.Controller;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/emitidos")
public class IngresoController extends BaseController {

    /**
     * Used only for one debug line at the start of each endpoint; the logged text does not always
     * match the method name, so search by the logged string when tracing.
     */
    Logger logger = Logger.getLogger(IngresoController.class);

    /**
     * Receives all write operations and the lookups that need more than one DAO: saving, deleting
     * and cancelling ingresos, building XML parameters, storing XML files and notifications.
     */
    @Autowired
    private CrudFacade crudFacade;

    /**
     * Supplies ingresoDao() and impuestoDao() for the simpler read operations and PDF handling;
     * the controller calls these accessors on every request instead of caching the DAOs.
     */
    @Autowired
    private EmpresaDataContext empresaDataContext;

    /**
     * Spring's shared Jackson mapper, so DTO binding follows whatever Jackson configuration the
     * application registers, not defaults.
     */
    @Autowired
    private ObjectMapper objectMapper;

    /**
     * Creates an ingreso from a body of the form
     * {"cfdi":{...},"partidas":[...],"relaciones":[...]}, where relaciones is optional. It returns
     * the id that CrudFacade assigns.
     */
    @RequestMapping(value = "/crear", method = RequestMethod.POST)
    @ResponseBody
    public Resource<Respuesta> crearIngreso(@RequestBody String datos) {
        logger.debug("### crearIngreso");
        // Assert.hasText throws IllegalArgumentException for a null, empty or whitespace-only body
        // before any parsing is attempted.
        Assert.hasText(datos, "La información del cfdi emitido no ha sido enviada");
        // Malformed JSON makes this constructor throw JSONException here, outside the try block,
        // so that error reaches the caller unwrapped.
        JSONObject json = new JSONObject(datos);
        IngresoDto ingresoDto;
        List<PartidaIngresoDto> partidas;
        // Stays null when the body has no relaciones key, so CrudFacade can tell "absent" (null)
        // from "present but empty" (an empty list).
        List<CfdiRelacionadoDto> relaciones = null;
        try {
            // The nested object is turned back into text because Jackson reads a String, not an
            // org.json object. A missing cfdi key throws JSONException, which the catch below
            // wraps.
            ingresoDto = objectMapper.readValue(json.getJSONObject("cfdi").toString(), IngresoDto.class);
            partidas = new ArrayList<>();
            // partidas is required: a missing key or a non-array value throws inside the try. An
            // empty array yields an empty list, and entries keep the order they had in the array.
            JSONArray array = json.getJSONArray("partidas");
            for(int i = 0; i < array.length(); i++) {
                partidas.add(objectMapper.readValue(array.getJSONObject(i).toString(), PartidaIngresoDto.class));
            }
            // has() only checks that the key exists. A key holding null or a non-array still
            // reaches getJSONArray and fails there.
            if (json.has("relaciones")) {
                relaciones = new ArrayList<>();
                array = json.getJSONArray("relaciones");
                for(int i = 0; i < array.length(); i++) {
                    relaciones.add(objectMapper.readValue(array.getJSONObject(i).toString(), CfdiRelacionadoDto.class));
                }
            }
        } catch (Exception e) {
            // Every parse or binding failure is printed and rethrown as an unchecked
            // RuntimeException, so nothing is saved when any part of the body is invalid.
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        // The DTOs are passed to the facade only after the whole body has bound, so a bad partida
        // at index 3 stops the request before anything is written.
        int id = crudFacade.saveIngreso(ingresoDto, partidas, relaciones);
        Respuesta res = new Respuesta(Integer.valueOf(id));
        // methodOn returns a proxy that records the call instead of running it, so passing null
        // here does not re-enter the endpoint; linkTo then builds the URI from the mappings,
        // giving .../emitidos/crear.
        return new Resource<Respuesta>(res, new Link[] { ControllerLinkBuilder
                .linkTo(ControllerLinkBuilder.methodOn(IngresoController.class)
                        .crearIngreso((String) null)).withSelfRel()});

    }

    /**
     * Parses the same body shape as crearIngreso and hands the bound objects to
     * crudFacade.deleteIngreso. It returns true once that call finishes without throwing.
     */
    @RequestMapping(value = "/modificar", method = RequestMethod.POST)
    @ResponseBody
    public Resource<Respuesta> modificarIngreso(@RequestBody String datos) {
        logger.debug("### editarIngreso");
        Assert.hasText(datos, "La información del cfdi emitido no ha sido enviada");
        JSONObject json = new JSONObject(datos);
        IngresoDto ingresoDto;
        List<PartidaIngresoDto> partidas;
        List<CfdiRelacionadoDto> relaciones = null;
        try {
            ingresoDto = objectMapper.readValue(json.getJSONObject("cfdi").toString(), IngresoDto.class);
            partidas = new ArrayList<>();
            JSONArray array = json.getJSONArray("partidas");
            for(int i = 0; i < array.length(); i++) {
                partidas.add(objectMapper.readValue(array.getJSONObject(i).toString(), PartidaIngresoDto.class));
            }
            if (json.has("relaciones")) {
                relaciones = new ArrayList<>();
                array = json.getJSONArray("relaciones");
                for(int i = 0; i < array.length(); i++) {
                    relaciones.add(objectMapper.readValue(array.getJSONObject(i).toString(), CfdiRelacionadoDto.class));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        // Any exception from the facade propagates, so reaching the next line means the call
        // returned normally; the response carries no further status.
        crudFacade.deleteIngreso(ingresoDto, partidas, relaciones);
        Respuesta res = new Respuesta(Boolean.valueOf(true));
        return new Resource<Respuesta>(res, new Link[]{ControllerLinkBuilder
                .linkTo(ControllerLinkBuilder.methodOn(IngresoController.class)
                        .modificarIngreso((String) null)).withSelfRel()});
    }

    /**
     * Same as crearIngreso, plus a required cartaPorte object bound to CartaPorteDto. It returns
     * the id from saveIngresoCartaPorte.
     */
    @RequestMapping(value = "/crear/cartaporte", method = RequestMethod.POST)
    @ResponseBody()
    public Resource<Respuesta> crearIngresoCartaPorte(@RequestBody String datos) {
        logger.debug("### crearIngresoCartaPorte");
        Assert.hasText(datos, "La información del cfdi emitido no ha sido enviada");
        JSONObject json = new JSONObject(datos);
        IngresoDto ingresoDto;
        List<PartidaIngresoDto> partidas;
        List<CfdiRelacionadoDto> relaciones = null;
        CartaPorteDto cartaPorteDto;
        try {
            ingresoDto = objectMapper.readValue(json.getJSONObject("cfdi").toString(), IngresoDto.class);
            partidas = new ArrayList<>();
            JSONArray array = json.getJSONArray("partidas");
            for(int i = 0; i < array.length(); i++) {
                partidas.add(objectMapper.readValue(array.getJSONObject(i).toString(), PartidaIngresoDto.class));
            }
            if (json.has("relaciones")) {
                relaciones = new ArrayList<>();
                array = json.getJSONArray("relaciones");
                for(int i = 0; i < array.length(); i++) {
                    relaciones.add(objectMapper.readValue(array.getJSONObject(i).toString(), CfdiRelacionadoDto.class));
                }
            }
            // Parsed last, so a missing cartaPorte key is only detected after cfdi, partidas and
            // relaciones have already been bound; the catch still prevents any save.
            cartaPorteDto = objectMapper.readValue(json.getJSONObject("cartaPorte").toString(), CartaPorteDto.class);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        // relaciones may be null here when the body lacked that key, as in the plain create
        // endpoint.
        int id = crudFacade.saveIngresoCartaPorte(ingresoDto, partidas, relaciones, cartaPorteDto);
        Respuesta res = new Respuesta(Integer.valueOf(id));
        // Unlike crearIngreso, the recorded call passes the received body. The body is not part of
        // the URI, so the link is still .../emitidos/crear/cartaporte.
        return new Resource<Respuesta>(res, new Link[]{ControllerLinkBuilder
                .linkTo(ControllerLinkBuilder.methodOn(IngresoController.class)
                        .crearIngresoCartaPorte(datos)).withSelfRel()});

    }

    /**
     * Parses the carta porte body shape and hands all four parsed values to
     * crudFacade.deleteIngresoCartaPorte. It answers true when that returns.
     */
    @RequestMapping(value = "/modificar/cartaporte", method = RequestMethod.POST)
    @ResponseBody()
    public Resource<Respuesta> modificarIngresoCartaPorte(@RequestBody String datos) {
        logger.debug("### editarIngresoCartaPorte");
        Assert.hasText(datos, "La información del cfdi emitido no ha sido enviada");
        JSONObject json = new JSONObject(datos);
        IngresoDto ingresoDto;
        List<PartidaIngresoDto> partidas;
        List<CfdiRelacionadoDto> relaciones = null;
        CartaPorteDto cartaPorteDto;
        try {
            ingresoDto = objectMapper.readValue(json.getJSONObject("cfdi").toString(), IngresoDto.class);
            partidas = new ArrayList<>();
            JSONArray array = json.getJSONArray("partidas");
            for(int i = 0; i < array.length(); i++) {
                partidas.add(objectMapper.readValue(array.getJSONObject(i).toString(), PartidaIngresoDto.class));
            }
            if (json.has("relaciones")) {
                relaciones = new ArrayList<>();
                array = json.getJSONArray("relaciones");
                for(int i = 0; i < array.length(); i++) {
                    relaciones.add(objectMapper.readValue(array.getJSONObject(i).toString(), CfdiRelacionadoDto.class));
                }
            }
            cartaPorteDto = objectMapper.readValue(json.getJSONObject("cartaPorte").toString(), CartaPorteDto.class);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        // Called only after every part of the body, including cartaPorte, has bound successfully.
        crudFacade.deleteIngresoCartaPorte(ingresoDto, partidas, relaciones, cartaPorteDto);
        Respuesta res = new Respuesta(Boolean.valueOf(true));
        return new Resource<Respuesta>(res, new Link[]{ControllerLinkBuilder
                .linkTo(ControllerLinkBuilder.methodOn(IngresoController.class)
                        .modificarIngresoCartaPorte(datos)).withSelfRel()});
    }

    /**
     * Creates an ingreso with payments. The body needs cfdi, partidas and pagos, and relaciones is
     * optional; the result is the id from saveIngresoPagos.
     */
    @RequestMapping(value = "/crear/pago", method = RequestMethod.POST)
    @ResponseBody()
    public Resource<Respuesta> crearIngresoPago(@RequestBody String datos) {
        logger.debug("### crearIngresoPago");
        Assert.hasText(datos, "La información del cfdi emitido no ha sido enviada");
        JSONObject json = new JSONObject(datos);
        IngresoDto ingresoDto;
        // Both lists are created before the try, unlike the other create endpoints, but they are
        // only used after a successful parse, so the effect is the same.
        List<PartidaIngresoDto> partidas = new ArrayList<>();
        List<CfdiRelacionadoDto> relaciones = null;
        List<PagoIngresoDto> pagos = new ArrayList<>();
        try {
            ingresoDto = objectMapper.readValue(json.getJSONObject("cfdi").toString(), IngresoDto.class);
            JSONArray array = json.getJSONArray("partidas");
            for(int i = 0; i < array.length(); i++) {
                partidas.add(objectMapper.readValue(array.getJSONObject(i).toString(), PartidaIngresoDto.class));
            }
            if (json.has("relaciones")) {
                relaciones = new ArrayList<>();
                array = json.getJSONArray("relaciones");
                for(int i = 0; i < array.length(); i++) {
                    relaciones.add(objectMapper.readValue(array.getJSONObject(i).toString(), CfdiRelacionadoDto.class));
                }
            }
            // pagos is required. The array variable is reused, so it now refers to the pagos array
            // whether or not relaciones was read.
            array = json.getJSONArray("pagos");
            for(int i = 0; i < array.length(); i++) {
                pagos.add(objectMapper.readValue(array.getJSONObject(i).toString(), PagoIngresoDto.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        // An empty pagos array reaches the facade as an empty list, not null; only relaciones can
        // be null here.
        int id = crudFacade.saveIngresoPagos(ingresoDto, partidas, relaciones, pagos);
        Respuesta res = new Respuesta(Integer.valueOf(id));
        return new Resource<Respuesta>(res, new Link[]{ControllerLinkBuilder
                .linkTo(ControllerLinkBuilder.methodOn(IngresoController.class)
                        .crearIngresoPago(datos)).withSelfRel()});
    }

    /**
     * Parses the same body as crearIngresoPago and calls crudFacade.deleteIngresoPagos with the
     * results. It returns true on completion.
     */
    @RequestMapping(value = "/modificar/pago", method = RequestMethod.POST)
    @ResponseBody
    public Resource<Respuesta> modificarIngresoPago(@RequestBody String datos) {
        logger.debug("### editarIngresoPago");
        Assert.hasText(datos, "La información del cfdi emitido no ha sido enviada");
        JSONObject json = new JSONObject(datos);
        IngresoDto ingresoDto;
        List<PartidaIngresoDto> partidas = new ArrayList<>();
        List<CfdiRelacionadoDto> relaciones = null;
        List<PagoIngresoDto> pagos = new ArrayList<>();
        try {
            ingresoDto = objectMapper.readValue(json.getJSONObject("cfdi").toString(), IngresoDto.class);
            JSONArray array = json.getJSONArray("partidas");
            for(int i = 0; i < array.length(); i++) {
                partidas.add(objectMapper.readValue(array.getJSONObject(i).toString(), PartidaIngresoDto.class));
            }
            if (json.has("relaciones")) {
                relaciones = new ArrayList<>();
                array = json.getJSONArray("relaciones");
                for(int i = 0; i < array.length(); i++) {
                    relaciones.add(objectMapper.readValue(array.getJSONObject(i).toString(), CfdiRelacionadoDto.class));
                }
            }
            array = json.getJSONArray("pagos");
            for(int i = 0; i < array.length(); i++) {
                pagos.add(objectMapper.readValue(array.getJSONObject(i).toString(), PagoIngresoDto.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        // Receives non-null partidas and pagos lists; relaciones is null when the key was absent.
        crudFacade.deleteIngresoPagos(ingresoDto, partidas, relaciones, pagos);
        Respuesta res = new Respuesta(Boolean.valueOf(true));
        return new Resource<Respuesta>(res, new Link[]{ControllerLinkBuilder
                .linkTo(ControllerLinkBuilder.methodOn(IngresoController.class)
                        .modificarIngresoPago(datos)).withSelfRel()});
    }

    /**
     * DELETE /emitidos/eliminar/{id} passes the numeric id to cancelIngresoById and answers true.
     * A non-numeric path segment fails Spring's int conversion before this method runs.
     */
    @RequestMapping(value = "/eliminar/{id}", method = RequestMethod.DELETE)
    @ResponseBody
    public Resource<Respuesta> eliminarIngreso(@PathVariable("id") int ingresoId) {
        logger.debug("### eliminarIngreso");
        crudFacade.cancelIngresoById(ingresoId);
        Respuesta res = new Respuesta(Boolean.valueOf(true));
        return new Resource<Respuesta>(res, new Link[]{ControllerLinkBuilder
                .linkTo(ControllerLinkBuilder.methodOn(IngresoController.class)
                        .eliminarIngreso(ingresoId)).withSelfRel()});
    }

    /**
     * Returns the data needed to build the XML for one ingreso. The Object[] from the facade is
     * wrapped in CrearXmlCfdi, whose constructor decides how the array positions are read.
     */
    @RequestMapping(value = "/timbrar/{id}", method = RequestMethod.GET)
    @ResponseBody
    public Resource<Respuesta> crearXml(@PathVariable("id") int ingresoId) {
        logger.debug("### crearIngresoXml");
        // A null second argument selects the variant without a connection id; crearXmlConexion
        // passes the path value instead.
        Object[] params = crudFacade.findIngresoByFolio(ingresoId, null);
        CrearXmlCfdi datos = new CrearXmlCfdi(params);
        Respuesta res = new Respuesta(datos);
        return new Resource<Respuesta>(res, new Link[]{ControllerLinkBuilder
                .linkTo(ControllerLinkBuilder.methodOn(IngresoController.class)
                        .crearXml(ingresoId)).withSelfRel()});
    }

    /**
     * Same as crearXml, but the connId path segment is forwarded to the facade as the second
     * argument. Example: GET /emitidos/timbrar/15/abc passes (15, "abc").
     */
    @RequestMapping(value = "/timbrar/{id}/{connId}", method = RequestMethod.GET)
    @ResponseBody
    public Resource<Respuesta> crearXmlConexion(@PathVariable("id") int ingresoId, @PathVariable("connId") String verificationId) {
        logger.debug("### crearIngresoXml");
        Object[] params = crudFacade.findIngresoByFolio(ingresoId, verificationId);
        CrearXmlCfdi datos = new CrearXmlCfdi(params);
        Respuesta res = new Respuesta(datos);
        return new Resource<Respuesta>(res, new Link[]{ControllerLinkBuilder
                .linkTo(ControllerLinkBuilder.methodOn(IngresoController.class)
                        .crearXmlConexion(ingresoId,verificationId)).withSelfRel()});
    }

    /**
     * Decodes the XML sent as a Base64 path segment, stores it against the ingreso and returns the
     * facade's result wrapped in CrearXmlCfdi.
     */
    @RequestMapping(value = "/asignarxml/{id}/{xmlBase64}", method = RequestMethod.GET)
    @ResponseBody
    public Resource<Respuesta> asignarXml(@PathVariable("id") int ingresoId, @PathVariable("xmlBase64") String xmlBase64) {
        logger.debug("### asignarIngresoXml");
        // The whole XML travels in the URL path. Characters that standard Base64 uses, such as
        // '/', would split the segment and break route matching unless the client encodes them.
        byte[] xml = CertificateUtils.fromBase64(xmlBase64);
        // The facade gets the decoded raw bytes, not the Base64 text, and returns the Object[]
        // that CrearXmlCfdi expects.
        Object[] params = crudFacade.saveIngresoArchivo(ingresoId, xml);
        CrearXmlCfdi datos = new CrearXmlCfdi(params);
        Respuesta res = new Respuesta(datos);
        // The recorded call uses the literal "xml_base_64" instead of the received text, so the
        // self link reads .../asignarxml/{id}/xml_base_64 and never repeats the payload.
        return new Resource<Respuesta>(res, new Link[]{ControllerLinkBuilder
                .linkTo(ControllerLinkBuilder.methodOn(IngresoController.class)
                        .asignarXml(ingresoId,"xml_base_64")).withSelfRel()});
    }

    /**
     * Returns the PDF bytes that the ingreso DAO generates for the id. How byte[] is serialized
     * depends on Respuesta and the JSON setup; Jackson writes byte arrays as Base64 strings by
     * default.
     */
    @RequestMapping(value = "/pdf/crear/{id}", method = RequestMethod.GET)
    @ResponseBody()
    public Resource<Respuesta> crearPdf(@PathVariable("id") int ingresoId) {
        logger.debug("### crearIngresoPdf");
        byte[] datos = empresaDataContext.ingresoDao().crearPdf(ingresoId);
        Respuesta res = new Respuesta(datos);
        return new Resource<Respuesta>(res, new Link[]{ControllerLinkBuilder
                .linkTo(ControllerLinkBuilder.methodOn(IngresoController.class)
                        .crearPdf(ingresoId)).withSelfRel()});
    }

    /**
     * Removes the ingreso's PDF through the DAO and answers true; any DAO exception propagates as
     * an error response.
     */
    @RequestMapping(value = "/pdf/eliminar/{id}", method = RequestMethod.DELETE)
    @ResponseBody
    public Resource<Respuesta> eliminarPdf(@PathVariable("id") int ingresoId) {
        logger.debug("### eliminarIngresoPdf");
        empresaDataContext.ingresoDao().eliminarPdf(ingresoId);
        Respuesta res = new Respuesta(Boolean.valueOf(true));
        return new Resource<Respuesta>(res, new Link[]{ControllerLinkBuilder
                .linkTo(ControllerLinkBuilder.methodOn(IngresoController.class)
                        .eliminarPdf(ingresoId)).withSelfRel()});
    }

    /**
     * POST body {"correo":...,"titulo":...,"cuerpo":...}: correo is required and the other two are
     * optional. The values go to updateIngresoDatos together with the account and ingreso ids.
     */
    @RequestMapping(value = "/notificar/{cuentaId}/{id}", method = RequestMethod.POST)
    @ResponseBody
    public Resource<Respuesta> notificarIngreso(@PathVariable("cuentaId") int cuentaId, @PathVariable("id") int ingresoId, @RequestBody String datos) {
        logger.debug("### notificarIngreso");
        JSONObject json = new JSONObject(datos);
        // getString throws JSONException when correo is missing, while optString("...", null)
        // yields null for an absent titulo or cuerpo, so the facade must accept nulls there.
        crudFacade.updateIngresoDatos(cuentaId, ingresoId, json.getString("correo"),
                json.optString("titulo", null), json.optString("cuerpo", null));

        Respuesta res = new Respuesta(Boolean.valueOf(true));
        return new Resource<Respuesta>(res, new Link[]{ControllerLinkBuilder
                .linkTo(ControllerLinkBuilder.methodOn(IngresoController.class)
                        .notificarIngreso(cuentaId, ingresoId, null)).withSelfRel()});
    }

    /**
     * GET with the cancellation motive and substitute UUID as path segments. It calls
     * updateIngresoFlags with true and no connection id.
     */
    @RequestMapping(value = "/cancelar/{id}/{motivo}/{uuidSust}", method = RequestMethod.GET)
    @ResponseBody
    public Resource<Respuesta> cancelarIngreso(@PathVariable("id") int ingresoId,
                                               @PathVariable("motivo") String motivo,
                                               @PathVariable("uuidSust") String uuidSustituto) {
        logger.debug("### cancelarIngreso");
        // The fourth argument is always true from both cancellation endpoints; the last argument
        // is null here and the connId in cancelarIngresoConexion.
        crudFacade.updateIngresoFlags(ingresoId, motivo, uuidSustituto, true, null);
        Respuesta res = new Respuesta(Boolean.valueOf(true));
        return new Resource<Respuesta>(res, new Link[]{ControllerLinkBuilder
                .linkTo(ControllerLinkBuilder.methodOn(IngresoController.class)
                        .cancelarIngreso(ingresoId, motivo, uuidSustituto)).withSelfRel()});
    }

    /**
     * Same as cancelarIngreso, but the connId segment is forwarded as verificationId. Example:
     * /cancelar/9/02/x/c1 calls updateIngresoFlags(9, "02", "x", true, "c1").
     */
    @RequestMapping(value = "/cancelar/{id}/{motivo}/{uuidSust}/{connId}", method = RequestMethod.GET)
    @ResponseBody
    public Resource<Respuesta> cancelarIngresoConexion(@PathVariable("id") int ingresoId,
                                                       @PathVariable("motivo") String motivo,
                                                       @PathVariable("uuidSust") String uuidSustituto,
                                                       @PathVariable("connId") String verificationId) {
        logger.debug("### cancelarIngreso");
        // Shares the facade call with cancelarIngreso; only the last argument differs.
        crudFacade.updateIngresoFlags(ingresoId, motivo, uuidSustituto, true, verificationId);
        Respuesta res = new Respuesta(Boolean.valueOf(true));
        return new Resource<Respuesta>(res, new Link[]{ControllerLinkBuilder
                .linkTo(ControllerLinkBuilder.methodOn(IngresoController.class)
                        .cancelarIngresoConexion(ingresoId, motivo, uuidSustituto, verificationId)).withSelfRel()});
    }

    /**
     * Looks up the cancellation acknowledgement for the ingreso through findIngresoByUuid and
     * returns the int it yields as the response payload.
     */
    @RequestMapping(value = "/cancelacion/acuse/descargar/{id}/{connId}", method = RequestMethod.GET)
    @ResponseBody
    public Resource<Respuesta> descargarAcuseCancelacion(@PathVariable("id") int ingresoId, @PathVariable("connId") String verificationId) {
        logger.debug("### asignarIngresoCancelacion");
        // The result is an int id, not the acknowledgement content, so callers fetch the document
        // separately.
        int acuseId = crudFacade.findIngresoByUuid(ingresoId, verificationId);
        Respuesta res = new Respuesta(Integer.valueOf(acuseId));
        return new Resource<Respuesta>(res, new Link[]{ControllerLinkBuilder
                .linkTo(ControllerLinkBuilder.methodOn(IngresoController.class)
                        .descargarAcuseCancelacion(ingresoId, verificationId)).withSelfRel()});
    }

    @RequestMapping(value = "/cancelacion/notificar/{cuentaId}/{id}", method = RequestMethod.GET)
    @ResponseBody
    public Resource<Respuesta> notificarCancelacion(@PathVariable("cuentaId") int cuentaId, @PathVariable("id") int ingresoId, @RequestBody String datos) {
        logger.debug("### notificarIngresoCancelacion");
        JSONObject json = new JSONObject(datos);
        // correo is required and titulo and cuerpo default to null, exactly as in
        // notificarIngreso; the facade returns a String.
        String uuid = crudFacade.buildIngresoXml(cuentaId, ingresoId, json.getString("correo"),
                json.optString("titulo", null), json.optString("cuerpo", null));
        // Integer.valueOf requires the returned String to be a decimal integer; otherwise
        // NumberFormatException escapes and no response body is built.
        Respuesta res = new Respuesta(Integer.valueOf(uuid));
        return new Resource<Respuesta>(res, new Link[]{ControllerLinkBuilder
                .linkTo(ControllerLinkBuilder.methodOn(IngresoController.class)
                        .notificarCancelacion(cuentaId, ingresoId, null)).withSelfRel()});
    }

    /**
     * Checks by RFC, series and folio whether an ingreso already exists, for example before
     * issuing a duplicate. Each value is a single path segment, so none may contain '/'.
     */
    @RequestMapping(value = "/existe/{rfc}/{serie}/{folio}", method = RequestMethod.GET)
    @ResponseBody
    public Resource<Respuesta> existeIngresoPorFolio(@PathVariable("rfc") String identidadTributaria,
                                                     @PathVariable("serie") String serie,
                                                     @PathVariable("folio") String folio) {
        logger.debug("### obtenerIngresoExiste");
        // The DAO's boolean is boxed and returned as the payload: true when a match exists.
        boolean datos = empresaDataContext.ingresoDao().existePorFolio(identidadTributaria, serie, folio);
        Respuesta res = new Respuesta(Boolean.valueOf(datos));
        return new Resource<Respuesta>(res, new Link[]{ControllerLinkBuilder
                .linkTo(ControllerLinkBuilder.methodOn(IngresoController.class)
                        .existeIngresoPorFolio(identidadTributaria, serie, folio)).withSelfRel()});
    }

    /**
     * Same existence check keyed by the folio fiscal (UUID). It shares the /existe prefix with the
     * three-segment route, and Spring tells them apart by segment count.
     */
    @RequestMapping(value = "/existe/{uuid}", method = RequestMethod.GET)
    @ResponseBody
    public Resource<Respuesta> existeIngresoPorUuid(@PathVariable("uuid") String folioFiscal) {
        logger.debug("### obtenerIngresoExiste");
        boolean datos = empresaDataContext.ingresoDao().existePorUuid(folioFiscal);
        Respuesta res = new Respuesta(Boolean.valueOf(datos));
        return new Resource<Respuesta>(res, new Link[]{ControllerLinkBuilder
                .linkTo(ControllerLinkBuilder.methodOn(IngresoController.class)
                        .existeIngresoPorUuid(folioFiscal)).withSelfRel()});
    }

    /**
     * Counts ingresos matching the filters in the POST body, turned into a criteria list by the
     * inherited obtenerFiltros helper.
     */
    @RequestMapping(value = "/cantidad", method = RequestMethod.POST)
    @ResponseBody
    public Resource<Respuesta> contarIngresos(@RequestBody String datos) {
        logger.debug("### obtenerIngresoCantidadParaCatalogo");
        // Raw List types are used because the helper and DAO work with untyped criteria lists.
        List criterios = obtenerFiltros(datos);
        int cantidad = empresaDataContext.ingresoDao().contar(criterios);
        Respuesta res = new Respuesta(Integer.valueOf(cantidad));
        return new Resource<Respuesta>(res, new Link[]{ControllerLinkBuilder
                .linkTo(ControllerLinkBuilder.methodOn(IngresoController.class)
                        .contarIngresos(null)).withSelfRel()});
    }

    /**
     * Paged listing. The optional body supplies filters, ordering, tamanioPagina and numeroPagina;
     * with a blank or missing body, criteria and order stay null and both paging values stay 0.
     */
    @RequestMapping(value = "/lista", method = RequestMethod.POST)
    @ResponseBody
    public Resource<Respuesta> listarIngresos(@RequestBody String datos) {
        logger.debug("### obtenerIngresoListaParaCatalogo");
        // These defaults are what the DAO receives when no body is sent, so listar must handle
        // null lists and zero paging.
        List criterios = null;
        List orden = null;
        int tamanioPagina = 0;
        int numeroPagina = 0;
        // StringUtils.isNotBlank skips parsing for null, empty or whitespace-only bodies, so this
        // endpoint, unlike the create ones, accepts no body at all.
        if(StringUtils.isNotBlank(datos)) {
            JSONObject json = new JSONObject(datos);
            criterios = obtenerFiltrosJson(json);
            orden = obtenerOrden(json);
            // optInt returns 0 for a missing or non-numeric key. A body of {"tamanioPagina":20}
            // alone therefore yields page size 20 and page number 0.
            tamanioPagina = json.optInt("tamanioPagina", 0);
            numeroPagina = json.optInt("numeroPagina", 0);
        }
        // The page arguments are forwarded as-is. How 0 is read, such as no paging or the first
        // page, is decided by the DAO.
        List lista = empresaDataContext.ingresoDao().listar(criterios,
                orden, tamanioPagina, numeroPagina);
        Respuesta res = new Respuesta(lista);
        return new Resource<Respuesta>(res, new Link[]{ControllerLinkBuilder
                .linkTo(ControllerLinkBuilder.methodOn(IngresoController.class)
                        .listarIngresos(null)).withSelfRel()});
    }

    /**
     * Returns the single IngresoDto that matches the filters built by obtenerFiltros. When nothing
     * matches, the result depends on what obtenerUnico returns or throws.
     */
    @RequestMapping(value = "/unico", method = RequestMethod.POST)
    @ResponseBody
    public Resource<Respuesta> obtenerIngresoUnico(@RequestBody String datos) {
        logger.debug("### obtenerIngresoPorFiltros");
        List criterios = obtenerFiltros(datos);
        // The DTO goes straight into the response, so every field Jackson serializes on IngresoDto
        // is exposed to the client.
        IngresoDto ingresoDto = empresaDataContext.ingresoDao().obtenerUnico(criterios);
        Respuesta res = new Respuesta(ingresoDto);
        return new Resource<Respuesta>(res, new Link[]{ControllerLinkBuilder
                .linkTo(ControllerLinkBuilder.methodOn(IngresoController.class)
                        .obtenerIngresoUnico(null)).withSelfRel()});
    }

    /**
     * Returns the tax history from impuestoDao, not ingresoDao, queried with a fixed key string.
     */
    @RequestMapping(value = "/impuestos/historico", method = RequestMethod.GET)
    @ResponseBody
    public Resource<Respuesta> obtenerHistorialImpuestos() {
        logger.debug("### obtenerIngresoHistorialImpuestos");
        // The key is hard-coded and takes no request input, so every caller receives the same
        // history list.
        List lista = empresaDataContext.impuestoDao().obtenerHistorial("__5003__");
        Respuesta res = new Respuesta(lista);
        return new Resource<Respuesta>(res, new Link[]{ControllerLinkBuilder
                .linkTo(ControllerLinkBuilder.methodOn(IngresoController.class)
                        .obtenerHistorialImpuestos()).withSelfRel()});
    }

    /**
     * Returns the payment-terms history for the category in the path, as provided by the ingreso
     * DAO.
     */
    @RequestMapping(value = "/condicionespago/historico/{categoria}", method = RequestMethod.GET)
    @ResponseBody
    public Resource<Respuesta> obtenerHistorialCondicionesPago(@PathVariable("categoria") String categoria) {
        logger.debug("### obtenerIngresoHistorialCondicionesPago");
        List lista = empresaDataContext.ingresoDao().obtenerHistorialCondicionesPago(categoria);
        Respuesta res = new Respuesta(lista);
        return new Resource<Respuesta>(res, new Link[]{ControllerLinkBuilder
                .linkTo(ControllerLinkBuilder.methodOn(IngresoController.class)
                        .obtenerHistorialCondicionesPago(categoria)).withSelfRel()});
    }

    /**
     * Returns preview PDF bytes for the ingreso from obtenerPdfPreview, wrapped in Respuesta the
     * same way as crearPdf.
     */
    @RequestMapping(value = "/pdf/preview/{id}", method = RequestMethod.GET)
    @ResponseBody
    public Resource<Respuesta> obtenerPdfPreview(@PathVariable("id") int ingresoId) {
        logger.debug("### obtenerArchivoPdfPreview");
        byte[] datos = empresaDataContext.ingresoDao().obtenerPdfPreview(ingresoId);
        Respuesta res = new Respuesta(datos);
        return new Resource<Respuesta>(res, new Link[]{ControllerLinkBuilder
                .linkTo(ControllerLinkBuilder.methodOn(IngresoController.class)
                        .obtenerPdfPreview(ingresoId)).withSelfRel()});
    }

}
