/*
 * Exposes POST and DELETE endpoints under /personas that work on persons and their fiscal
 * addresses. Create and modify split the JSON body into a persona object and an optional
 * domicilios array, which Jackson binds to DTOs and hands to the RecordService. Reads take filter
 * and order criteria parsed from the body by the inherited FilterOrderParser helpers and query the
 * person DAO from the company data context. Every handler wraps its result in a Respuesta inside a
 * HATEOAS Resource carrying a self link.
 */
package com.belnovio.cofac.controller;

import static org.springframework.hateoas.mvc.ControllerLinkBuilder.linkTo;
import static org.springframework.hateoas.mvc.ControllerLinkBuilder.methodOn;

import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.rest.Respuesta;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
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
@RequestMapping("/personas")
public class PersonaController extends FilterOrderParser {
    Logger log = Logger.getLogger(PersonaController.class);

    /**
     * savePersona returns an int that crearPersona sends back as the response value.
     */
    @Autowired
    private RecordService personaService;

    @Autowired
    private EmpresaDataContext empresaDataContext;

    @Autowired
    private ObjectMapper objectMapper;


    /**
     * Expects a body shaped like {"persona":{...},"domicilios":[{...}]}. A blank body fails
     * Assert.hasText with IllegalArgumentException. Malformed JSON fails in the JSONObject
     * constructor, which is outside the try, so that exception is not wrapped. Failures inside the
     * try, such as a missing persona key or a DTO binding error, are printed and rethrown as
     * RuntimeException.
     */
    @RequestMapping(value="/crear", method= RequestMethod.POST)
    public @ResponseBody Resource<Respuesta> crearPersona(@RequestBody String jsonString) {
        log.debug("### crearPersona");
        Assert.hasText(jsonString, "La información de la persona no ha sido enviada");
        JSONObject json = new JSONObject(jsonString);
        PersonaDto pdto = null;
        List<DomicilioFiscalDto> dfdtoL = null;
        try {
            pdto = objectMapper.readValue(json.getJSONObject("persona").toString(), PersonaDto.class);
            // With no domicilios key the service receives null, while an empty array gives an
            // empty list, so the two cases reach the service differently.
            if(json.has("domicilios")) {
                dfdtoL = new ArrayList<>();
                JSONArray jsonArr = json.getJSONArray("domicilios");
                for(int i=0; i<jsonArr.length() ; i++) {
                    // Each element is written back to text, because ObjectMapper reads the DTO
                    // from a string here.
                    DomicilioFiscalDto domicilioFiscalDto = objectMapper.readValue(jsonArr.getJSONObject(i).toString(), DomicilioFiscalDto.class);
                    dfdtoL.add(domicilioFiscalDto);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        int id = personaService.savePersona(pdto, dfdtoL);
        // The null argument only lets the proxy record the mapping; the request body plays no part
        // in the link, which points at /personas/crear.
        return new Resource<Respuesta>(
                new Respuesta(new Integer(id)),
                linkTo(methodOn(PersonaController.class).crearPersona(null)).withSelfRel()
        );
    }

    /**
     * Parses the body exactly like crearPersona, including the null versus empty-list case for
     * domicilios, but calls updatePersona and answers TRUE once that call returns without
     * throwing.
     */
    @RequestMapping(value="/modificar", method= RequestMethod.POST)
    public @ResponseBody Resource<Respuesta> editarPersona(@RequestBody String jsonString) {
        log.debug("### editarPersona");
        Assert.hasText(jsonString, "La información de la persona no ha sido enviada");
        JSONObject json = new JSONObject(jsonString);
        PersonaDto pdto = null;
        List<DomicilioFiscalDto> dfdtoL = null;
        try {
            pdto = objectMapper.readValue(json.getJSONObject("persona").toString(), PersonaDto.class);
            if(json.has("domicilios")) {
                dfdtoL = new ArrayList<>();
                JSONArray jsonArr = json.getJSONArray("domicilios");
                for(int i=0; i<jsonArr.length() ; i++) {
                    DomicilioFiscalDto domicilioFiscalDto = objectMapper.readValue(jsonArr.getJSONObject(i).toString(), DomicilioFiscalDto.class);
                    dfdtoL.add(domicilioFiscalDto);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        personaService.updatePersona(pdto, dfdtoL);
        return new Resource<Respuesta>(
                new Respuesta(Boolean.TRUE),
                linkTo(methodOn(PersonaController.class).editarPersona(null)).withSelfRel()
        );
    }

    @RequestMapping(value="/eliminar/{id}", method= RequestMethod.DELETE)
    public @ResponseBody Resource<Respuesta> eliminarPersona(@PathVariable("id") final int id) {
        log.debug("### eliminarPersona");
        personaService.printEtiquetaPersona(id);
        return new Resource<Respuesta>(
                new Respuesta(Boolean.TRUE),
                linkTo(methodOn(PersonaController.class).eliminarPersona(id)).withSelfRel()
        );
    }

    /**
     * The raw body goes to the String overload of parseFilters, and only filters are read for the
     * count, with no ordering or paging.
     */
    @RequestMapping(value="/cantidad", method=RequestMethod.POST)
    public @ResponseBody Resource<Respuesta> contarPersonas(@RequestBody String filterJson) {
        log.debug("### obtenerPersonaCantidadParaCatalogo");
        List filters = parseFilters(filterJson);
        int result = empresaDataContext.personaDao().countPersonas(filters);

        return new Resource<Respuesta>(
                new Respuesta(new Integer(result)),
                linkTo(methodOn(PersonaController.class).contarPersonas(null)).withSelfRel()
        );
    }

    @RequestMapping(value="/lista", method=RequestMethod.POST)
    public @ResponseBody Resource<Respuesta> listarPersonas(@RequestBody String orderJson) {
        log.debug("### obtenerPersonaListaParaCatalogo");
        List filters = null;
        List orders = null;
        int size = 0;
        int page = 0;
        // A blank body leaves filters and orders null and size and page 0, and the DAO is still
        // called with those values.
        if(StringUtils.isNotBlank(orderJson)) {
            JSONObject json = new JSONObject(orderJson);
            filters = parseFilters(json);
            orders = parseOrders(json);
            // optInt falls back to 0 when a key is missing or not numeric.
            // {"tamanioPagina":20,"numeroPagina":2} gives size 20 and page 2, while
            // {"tamanioPagina":"x"} gives size 0.
            size = json.optInt("tamanioPagina", 0);
            page = json.optInt("numeroPagina", 0);
        }
        List<PersonaDto> result = empresaDataContext.personaDao().findPersonas(filters, orders, size, page);
        return new Resource<Respuesta>(
                new Respuesta(result),
                linkTo(methodOn(PersonaController.class).listarPersonas(null)).withSelfRel()
        );
    }

    /**
     * Whatever the DAO returns for the parsed filters, null included, is wrapped unchanged.
     */
    @RequestMapping(value="/unico", method=RequestMethod.POST)
    public @ResponseBody Resource<Respuesta> obtenerPersona(@RequestBody String filtrosJson) {
        log.debug("### obtenerPersona");
        List filters = parseFilters(filtrosJson);
        PersonaDto result = empresaDataContext.personaDao().findPersona(filters);
        return new Resource<Respuesta>(
                new Respuesta(result),
                linkTo(methodOn(PersonaController.class).obtenerPersona(null)).withSelfRel()
        );
    }

    @RequestMapping(value="/domicilios/unico", method=RequestMethod.POST)
    public @ResponseBody Resource<Respuesta> obtenerPersonaDomicilio(@RequestBody String filtrosJson) {
        log.debug("### obtenerPersonaDomicilio");
        List filters = parseFilters(filtrosJson);
        DomicilioFiscalDto result = empresaDataContext.personaDao().findDomicilio(filters);
        return new Resource<Respuesta>(
                new Respuesta(result),
                linkTo(methodOn(PersonaController.class).obtenerPersonaDomicilio(null)).withSelfRel()
        );
    }

    /**
     * Uses the same blank-body handling as listarPersonas but has no paging, so findDomicilios
     * receives only filters and orders.
     */
    @RequestMapping(value="/domicilios/lista", method=RequestMethod.POST)
    public @ResponseBody Resource<Respuesta> listarDomicilios(@RequestBody String orderJson) {
        log.debug("### obtenerPersonaDomicilios");
        List filters = null;
        List orders = null;
        if(StringUtils.isNotBlank(orderJson)) {
            JSONObject json = new JSONObject(orderJson);
            filters = parseFilters(json);
            orders = parseOrders(json);
        }
        List<DomicilioFiscalDto> result = empresaDataContext.personaDao().findDomicilios(filters, orders);
        return new Resource<Respuesta>(
                new Respuesta(result),
                linkTo(methodOn(PersonaController.class).listarDomicilios(null)).withSelfRel()
        );
    }

}
