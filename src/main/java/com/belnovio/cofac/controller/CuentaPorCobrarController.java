/*
 * Exposes receivable endpoints under /cuentasporcobrar. Write endpoints create, update and cancel
 * charges, apply and remove discount amounts, and record, update and cancel collections. Query
 * endpoints count, list with paging, or fetch one receivable, credit charge, collection or
 * movement. Write endpoints take the raw JSON body, extract fields with org.json, and call the
 * cuenta por cobrar or cobro realizado DAOs from EmpresaDataContext. Collection saves and updates
 * instead bind DTOs with Jackson and go through RecordService. Query endpoints turn the body into
 * filter and order lists with the inherited parseFilters and parseOrders, and every response is a
 * Respuesta inside a HATEOAS Resource with a self link.
 */
package com.belnovio.cofac.controller;

import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarCreditoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.rest.Respuesta;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.common.util.FormatUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

import static org.springframework.hateoas.mvc.ControllerLinkBuilder.linkTo;
import static org.springframework.hateoas.mvc.ControllerLinkBuilder.methodOn;

@Controller
@RequestMapping("/cuentasporcobrar")
public class CuentaPorCobrarController extends FilterOrderParser {
    Logger logger = Logger.getLogger(CuentaPorCobrarController.class);
    /**
     * Used only to save or update a collection together with its movements; every other write goes
     * straight to a DAO.
     */
    @Autowired
    private RecordService cobroService;
    @Autowired
    private EmpresaDataContext dataContext;
    /**
     * Binds the cobro object and each movement object to DTOs after org.json has split the body
     * into those parts.
     */
    @Autowired
    private ObjectMapper objectMapper;

    @RequestMapping(method = RequestMethod.POST, value = "/crear")
    public
    @ResponseBody
    Resource<Respuesta> crearCuentaPorCobrar(
            @RequestBody
                    String json
    ) {
        logger.debug("### crearCuentaPorCobrarParaCfdi");
        // The body must hold ingresoId, fecha and concepto; getInt and getString throw
        // JSONException when a key is missing, so the request fails before the DAO is reached.
        JSONObject jObj = new JSONObject(json);

        int comprobanteId = jObj.getInt("ingresoId");
        // fecha is parsed with FormatUtils.TimestampSatFormat, the same format the update endpoint
        // uses, so clients send dates in one shape for both calls.
        Date fecha = FormatUtils.parse(FormatUtils.TimestampSatFormat, jObj.getString("fecha"));
        String concepto = jObj.getString("concepto");
        // optString with a null default means an absent comentarios reaches the DAO as null.
        String comentarios = jObj.optString("comentarios", null);

        // The int returned by insertCharge is sent back unchanged as the response payload.
        int result = dataContext.cuentaPorCobrarDao().insertCharge(
                comprobanteId,
                fecha,
                concepto,
                comentarios
        );

        return new Resource<Respuesta>(
                new Respuesta(new Integer(result)),
                linkTo(methodOn(CuentaPorCobrarController.class).crearCuentaPorCobrar(json)).withSelfRel()
        );
    }

    @RequestMapping(method = RequestMethod.POST, value = "/modificar")
    public
    @ResponseBody
    Resource<Respuesta> modificarCuentaPorCobrar(
            @RequestBody
                    String json
    ) {
        logger.debug("### modificarCuentaPorCobrar");
        JSONObject jObj = new JSONObject(json);

        // Unlike creation, which is keyed by ingresoId, an update is keyed by cuentaPorCobrarId.
        int registroId = jObj.getInt("cuentaPorCobrarId");
        Date fecha = FormatUtils.parse(FormatUtils.TimestampSatFormat, jObj.getString("fecha"));
        String concepto = jObj.getString("concepto");
        String comentarios = jObj.optString("comentarios", null);

        // The DAO result is not used; the response is always true unless an exception propagates.
        dataContext.cuentaPorCobrarDao().updateCharge(
                registroId,
                fecha,
                concepto,
                comentarios
        );

        return new Resource<Respuesta>(
                new Respuesta(true),
                linkTo(methodOn(CuentaPorCobrarController.class).modificarCuentaPorCobrar(json)).withSelfRel()
        );
    }

    @RequestMapping(method = RequestMethod.DELETE, value = "/eliminar/{id}")
    public
    @ResponseBody
    Resource<Respuesta> eliminarCuentaPorCobrar(
            @PathVariable("id")
            int registroId
    ) {
        logger.debug("### eliminarCuentaPorCobrar");
        // The delete endpoint calls cancelCharge with the path id and answers true whenever no
        // exception is thrown.
        dataContext.cuentaPorCobrarDao().cancelCharge(registroId);

        return new Resource<Respuesta>(
                new Respuesta(true),
                linkTo(methodOn(CuentaPorCobrarController.class).eliminarCuentaPorCobrar(registroId)).withSelfRel()
        );
    }

    @RequestMapping(method = RequestMethod.POST, value = "/descuentos/crear")
    public
    @ResponseBody
    Resource<Respuesta> crearDescuentos(
            @RequestBody
                    String json
    ) {
        logger.debug("### descontarCuentaPorCobrar");
        JSONObject jObj = new JSONObject(json);

        // The target comes from cuentaPorCobrarDescuentoId, while each array element names its own
        // cuentaId together with an amount.
        int cuentaId = jObj.getInt("cuentaPorCobrarDescuentoId");
        // Because amounts are keyed by cuentaId, a repeated id keeps only its last amount. For
        // example, [{cuentaId:5,monto:10},{cuentaId:5,monto:3}] becomes {5=3}. An empty array
        // passes an empty map to applyAmounts.
        Map<Integer, BigDecimal> descuentos = new HashMap<Integer, BigDecimal>();
        JSONArray jArr = jObj.getJSONArray("descuentos");
        for(int i=0; i<jArr.length(); i++) {
            JSONObject jDescuento = jArr.getJSONObject(i);
            // getBigDecimal keeps the amount as a BigDecimal, so decimal amounts are not converted
            // to floating point.
            descuentos.put(jDescuento.getInt("cuentaId"), jDescuento.getBigDecimal("monto"));
        }

        dataContext.cuentaPorCobrarDao().applyAmounts(cuentaId, descuentos);

        return new Resource<Respuesta>(
                new Respuesta(true),
                linkTo(methodOn(CuentaPorCobrarController.class).crearDescuentos(json)).withSelfRel()
        );
    }

    @RequestMapping(method = RequestMethod.DELETE, value = "/descuentos/eliminar/{id}")
    public
    @ResponseBody
    Resource<Respuesta> cancelarDescuento(
            @PathVariable("id")
            int movimientoId
    ) {
        logger.debug("### cancelarDescuentoCuentaPorCobrar");

        // The path id names a movement, which is passed to removeCharge; the response is true
        // unless the call throws.
        dataContext.cuentaPorCobrarDao().removeCharge(movimientoId);

        return new Resource<Respuesta>(
                new Respuesta(true),
                linkTo(methodOn(CuentaPorCobrarController.class).cancelarDescuento(movimientoId)).withSelfRel()
        );
    }

    @RequestMapping(method = RequestMethod.POST, value = "/cobros/crear-para-cuenta")
    public
    @ResponseBody
    Resource<Respuesta> crearCobro(
            @RequestBody
                    String json
    ) {
        logger.debug("### crearCobroRealizadoParaCxc");
        // hasText throws IllegalArgumentException for a null, empty or whitespace-only body before
        // any parsing.
        Assert.hasText(json, "La información del cfdi emitido no ha sido enviada");

        JSONObject jsonObj = new JSONObject(json);
        CobroRealizadoDto cobro;
        List<CuentaPorCobrarMovimientoDto> movimientos = new ArrayList<CuentaPorCobrarMovimientoDto>();

        try {
            // The cobro sub-object is serialized back to text so Jackson can bind it into
            // CobroRealizadoDto; a missing cobro key makes getJSONObject throw.
            cobro = objectMapper.readValue(jsonObj.getJSONObject("cobro").toString(), CobroRealizadoDto.class);

            JSONArray jsonMovimientos = jsonObj.getJSONArray("cuentas");
            for(int i=0; i<jsonMovimientos.length(); i++) {
                CuentaPorCobrarMovimientoDto movimiento = objectMapper.readValue(
                        jsonMovimientos.getJSONObject(i).toString(),
                        CuentaPorCobrarMovimientoDto.class
                );
                // Each movement's tax string is parsed again into a JSONObject and stored on the
                // DTO, so the service receives the taxes as an object. If that string is missing
                // or is not valid JSON, parsing throws and the catch below handles it.
                movimiento.setImpuestosJson(new JSONObject(movimiento.getImpuestosJsonStr()));

                movimientos.add(movimiento);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        // The collection and all its movements go to the service in one call, and the int it
        // returns becomes the payload.
        int cobroId = cobroService.saveCobro(cobro, movimientos);

        return new Resource<Respuesta>(
                new Respuesta(new Integer(cobroId)),
                linkTo(methodOn(CuentaPorCobrarController.class).crearCobro(json)).withSelfRel()
        );
    }

    @RequestMapping(method = RequestMethod.POST, value = "/cobros/modificar-para-cuenta")
    public
    @ResponseBody
    Resource<Respuesta> modificarCobro(
            @RequestBody
                    String json
    ) {
        logger.debug("### modificarCobroRealizadoParaCxc");
        Assert.hasText(json, "La información del cfdi emitido no ha sido enviada");

        JSONObject jsonObj = new JSONObject(json);
        CobroRealizadoDto cobro;
        List<CuentaPorCobrarMovimientoDto> movimientos = new ArrayList<CuentaPorCobrarMovimientoDto>();

        try {
            // Binding is identical to the create endpoint, including the tax reparse per movement;
            // only the service call at the end differs.
            cobro = objectMapper.readValue(jsonObj.getJSONObject("cobro").toString(), CobroRealizadoDto.class);

            JSONArray jsonMovimientos = jsonObj.getJSONArray("cuentas");
            for(int i=0; i<jsonMovimientos.length(); i++) {
                CuentaPorCobrarMovimientoDto movimiento = objectMapper.readValue(
                        jsonMovimientos.getJSONObject(i).toString(),
                        CuentaPorCobrarMovimientoDto.class
                );
                movimiento.setImpuestosJson(new JSONObject(movimiento.getImpuestosJsonStr()));

                movimientos.add(movimiento);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        // The result of updateCobro is not used; the response is true unless an exception
        // propagates.
        cobroService.updateCobro(cobro, movimientos);

        return new Resource<Respuesta>(
                new Respuesta(true),
                linkTo(methodOn(CuentaPorCobrarController.class).modificarCobro(json)).withSelfRel()
        );
    }

    @RequestMapping(method = RequestMethod.DELETE, value = "/cobros/eliminar/{id}")
    public
    @ResponseBody
    Resource<Respuesta> eliminarCobro(
            @PathVariable("id")
            int movimientoId
    ) {
        logger.debug("### eliminarCobroRealizado");

        // The path id is passed to cancelCollectionById on the collections DAO, not to the
        // receivable DAO.
        dataContext.cobroRealizadoDao().cancelCollectionById(movimientoId);

        return new Resource<Respuesta>(
                new Respuesta(true),
                linkTo(methodOn(CuentaPorCobrarController.class).eliminarCobro(movimientoId)).withSelfRel()
        );
    }


    /* Cuenta por cobrar */

    @RequestMapping(method = RequestMethod.POST, value = "/cantidad")
    public
    @ResponseBody
    Resource<Respuesta> obtenerCantidadCuentasPorCobrar(
            @RequestBody
                    String json
    ) {
        logger.debug("### obtenerCuentaPorCobrarCantidadParaCatalogo");

        // Count endpoints pass the raw body string to the String overload of parseFilters, and
        // ordering and paging do not apply to counts.
        List filtros = parseFilters(json);

        int numReg = dataContext.cuentaPorCobrarDao().countCuentasPorCobrar(filtros);

        return new Resource<Respuesta>(
                new Respuesta(new Integer(numReg)),
                linkTo(methodOn(CuentaPorCobrarController.class).obtenerCantidadCuentasPorCobrar(json)).withSelfRel()
        );
    }

    @RequestMapping(method = RequestMethod.POST, value = "/lista")
    public
    @ResponseBody
    Resource<Respuesta> obtenerListaCuentasPorCobrar(
            @RequestBody
                    String json
    ) {
        logger.debug("### obtenerCuentaPorCobrarListaParaCatalogo");

        // With a blank body, these defaults reach the DAO unchanged: null filters, null orders and
        // page size and number 0.
        List filtros = null;
        List ordenes = null;
        int tamanioPag = 0, numeroPag = 0;

        // Only a blank body skips parsing; a non-blank body that is not valid JSON makes the
        // JSONObject constructor throw.
        if (StringUtils.isNotBlank(json)) {
            JSONObject jObj = new JSONObject(json);

            filtros = parseFilters(jObj);
            ordenes = parseOrders(jObj);
            // optInt returns 0 when tamanioPagina or numeroPagina is absent or cannot be converted
            // to a number, so those cases behave exactly like a blank body.
            tamanioPag = jObj.optInt("tamanioPagina", 0);
            numeroPag = jObj.optInt("numeroPagina", 0);
        }

        List<CuentaPorCobrarDto> registros = dataContext.cuentaPorCobrarDao().findCuentasPorCobrar(
                filtros, ordenes, tamanioPag, numeroPag
        );

        return new Resource<Respuesta>(
                new Respuesta(registros),
                linkTo(methodOn(CuentaPorCobrarController.class).obtenerListaCuentasPorCobrar(json)).withSelfRel()
        );
    }

    @RequestMapping(method = RequestMethod.POST, value = "/unico")
    public
    @ResponseBody
    Resource<Respuesta> obtenerCuentaPorCobrar(
            @RequestBody
                    String json
    ) {
        logger.debug("### obtenerCuentaPorCobrar");

        List filtros = parseFilters(json);

        // A single receivable is selected only by filters; any order or paging keys in the body
        // are ignored.
        CuentaPorCobrarDto registro = dataContext.cuentaPorCobrarDao().findOneCuentaPorCobrar(filtros);

        return new Resource<Respuesta>(
                new Respuesta(registro),
                linkTo(methodOn(CuentaPorCobrarController.class).obtenerCuentaPorCobrar(json)).withSelfRel()
        );
    }


    /* Crédito */


    @RequestMapping(method = RequestMethod.POST, value = "/credito/cantidad")
    public
    @ResponseBody
    Resource<Respuesta> obtenerCantidadCreditos(
            @RequestBody
                    String json
    ) {
        logger.debug("### obtenerCuentaPorCobrarCreditoCantidadParaCatalogo");

        List filtros = parseFilters(json);

        // Credit counts use countCharges, while receivable counts use countCuentasPorCobrar, with
        // the same filter list shape.
        int numReg = dataContext.cuentaPorCobrarDao().countCharges(filtros);

        return new Resource<Respuesta>(
                new Respuesta(new Integer(numReg)),
                linkTo(methodOn(CuentaPorCobrarController.class).obtenerCantidadCreditos(json)).withSelfRel()
        );
    }

    @RequestMapping(method = RequestMethod.POST, value = "/credito/lista")
    public
    @ResponseBody
    Resource<Respuesta> obtenerListaCreditos(
            @RequestBody
                    String json
    ) {
        logger.debug("### obtenerCuentaPorCobrarCreditoListaParaCatalogo");

        List filtros = null;
        List ordenes = null;
        int tamanioPag = 0, numeroPag = 0;

        if (StringUtils.isNotBlank(json)) {
            JSONObject jObj = new JSONObject(json);

            filtros = parseFilters(jObj);
            ordenes = parseOrders(jObj);
            tamanioPag = jObj.optInt("tamanioPagina", 0);
            numeroPag = jObj.optInt("numeroPagina", 0);
        }

        // Credit listing follows the same parsing and defaults as the receivable list, but reads
        // through findCreditCharges.
        List<CuentaPorCobrarCreditoDto> registros = dataContext.cuentaPorCobrarDao().findCreditCharges(
                filtros, ordenes, tamanioPag, numeroPag
        );

        return new Resource<Respuesta>(
                new Respuesta(registros),
                linkTo(methodOn(CuentaPorCobrarController.class).obtenerListaCreditos(json)).withSelfRel()
        );
    }

    @RequestMapping(method = RequestMethod.POST, value = "/credito/unico")
    public
    @ResponseBody
    Resource<Respuesta> obtenerCredito(
            @RequestBody
                    String json
    ) {
        logger.debug("### obtenerCuentaPorCobrarCredito");

        List filtros = parseFilters(json);

        // A single credit charge is selected only by the parsed filters.
        CuentaPorCobrarCreditoDto registro = dataContext.cuentaPorCobrarDao().findCreditCharge(filtros);

        return new Resource<Respuesta>(
                new Respuesta(registro),
                linkTo(methodOn(CuentaPorCobrarController.class).obtenerCredito(json)).withSelfRel()
        );
    }


    /* Cobro */


    @RequestMapping(method = RequestMethod.POST, value = "/cobros/cantidad")
    public
    @ResponseBody
    Resource<Respuesta> obtenerCantidadCobros(
            @RequestBody
                    String json
    ) {
        logger.debug("### obtenerCobroRealizadoCantidadParaCatalogo");

        List filtros = parseFilters(json);

        // Collection queries go to the cobro realizado DAO and its contarCobros method.
        int numReg = dataContext.cobroRealizadoDao().contarCobros(filtros);

        return new Resource<Respuesta>(
                new Respuesta(new Integer(numReg)),
                linkTo(methodOn(CuentaPorCobrarController.class).obtenerCantidadCobros(json)).withSelfRel()
        );
    }

    @RequestMapping(method = RequestMethod.POST, value = "/cobros/lista")
    public
    @ResponseBody
    Resource<Respuesta> obtenerListaCobros(
            @RequestBody
                    String json
    ) {
        logger.debug("### obtenerCobroRealizadoListaParaCatalogo");

        List filtros = null;
        List ordenes = null;
        int tamanioPag = 0, numeroPag = 0;

        if (StringUtils.isNotBlank(json)) {
            JSONObject jObj = new JSONObject(json);

            filtros = parseFilters(jObj);
            ordenes = parseOrders(jObj);
            tamanioPag = jObj.optInt("tamanioPagina", 0);
            numeroPag = jObj.optInt("numeroPagina", 0);
        }

        // Same paging pattern as the other lists: blank-body defaults pass straight through to
        // buscarCobros.
        List<CobroRealizadoDto> registros = dataContext.cobroRealizadoDao().buscarCobros(
                filtros, ordenes, tamanioPag, numeroPag
        );

        return new Resource<Respuesta>(
                new Respuesta(registros),
                linkTo(methodOn(CuentaPorCobrarController.class).obtenerListaCobros(json)).withSelfRel()
        );
    }

    @RequestMapping(method = RequestMethod.POST, value = "/cobros/unico")
    public
    @ResponseBody
    Resource<Respuesta> obtenerCobro(
            @RequestBody
                    String json
    ) {
        logger.debug("### obtenerCobroRealizado");

        List filtros = parseFilters(json);

        // A single collection is selected only by the parsed filters through buscarCobro.
        CobroRealizadoDto registro = dataContext.cobroRealizadoDao().buscarCobro(filtros);

        return new Resource<Respuesta>(
                new Respuesta(registro),
                linkTo(methodOn(CuentaPorCobrarController.class).obtenerCobro(json)).withSelfRel()
        );
    }


    /* Movimiento */


    @RequestMapping(method = RequestMethod.POST, value = "/movimientos/cantidad")
    public
    @ResponseBody
    Resource<Respuesta> obtenerCantidadMovimientos(
            @RequestBody
                    String json
    ) {
        logger.debug("### obtenerCuentaPorCobrarMovimientoCantidadParaCatalogo");

        List filtros = parseFilters(json);

        // Movement queries also read from the cobro realizado DAO, counting with countCollections
        // rather than a receivable method.
        int numReg = dataContext.cobroRealizadoDao().countCollections(filtros);

        return new Resource<Respuesta>(
                new Respuesta(new Integer(numReg)),
                linkTo(methodOn(CuentaPorCobrarController.class).obtenerCantidadMovimientos(json)).withSelfRel()
        );
    }

    @RequestMapping(method = RequestMethod.POST, value = "/movimientos/lista")
    public
    @ResponseBody
    Resource<Respuesta> obtenerListaMovimientos(
            @RequestBody
                    String json
    ) {
        logger.debug("### obtenerCuentaPorCobrarMovimientoListaParaCatalogo");

        List filtros = null;
        List ordenes = null;
        int tamanioPag = 0, numeroPag = 0;

        if (StringUtils.isNotBlank(json)) {
            JSONObject jObj = new JSONObject(json);

            filtros = parseFilters(jObj);
            ordenes = parseOrders(jObj);
            tamanioPag = jObj.optInt("tamanioPagina", 0);
            numeroPag = jObj.optInt("numeroPagina", 0);
        }

        // The movement list uses the same filter, order and page defaults as the other lists.
        List<CuentaPorCobrarMovimientoDto> registros = dataContext.cobroRealizadoDao().findCollectionMovements(
                filtros, ordenes, tamanioPag, numeroPag
        );

        return new Resource<Respuesta>(
                new Respuesta(registros),
                linkTo(methodOn(CuentaPorCobrarController.class).obtenerListaMovimientos(json)).withSelfRel()
        );
    }

    @RequestMapping(method = RequestMethod.POST, value = "/movimientos/unico")
    public
    @ResponseBody
    Resource<Respuesta> obtenerMovimiento(
            @RequestBody
                    String json
    ) {
        logger.debug("### obtenerCuentaPorCobrarMovimiento");

        List filtros = parseFilters(json);

        // A single movement is selected only by filters through findCollectionMovement.
        CuentaPorCobrarMovimientoDto registro = dataContext.cobroRealizadoDao().findCollectionMovement(filtros);

        return new Resource<Respuesta>(
                new Respuesta(registro),
                linkTo(methodOn(CuentaPorCobrarController.class).obtenerMovimiento(json)).withSelfRel()
        );
    }

}
