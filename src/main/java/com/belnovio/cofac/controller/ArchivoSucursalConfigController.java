/*
 * Serves three read-only GET lookups: a stored file by numeric id, a branch by id, and a
 * configuration string by name. Each one asks the matching DAO from the injected
 * EmpresaDataContext. Whatever the DAO returns is wrapped in a Respuesta, then in a HATEOAS
 * Resource with a self link. The link is built by replaying the same handler through methodOn, so
 * it carries the same path variable. No state is kept between requests beyond the injected data
 * context and the logger.
 */
package com.belnovio.cofac.controller;

import com.belnovio.cofac.dto.common.ArchivoDto;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.rest.Respuesta;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.common.querier.Filters;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.hateoas.Resource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

import static org.springframework.hateoas.mvc.ControllerLinkBuilder.linkTo;
import static org.springframework.hateoas.mvc.ControllerLinkBuilder.methodOn;

@Controller
public class ArchivoSucursalConfigController extends FilterOrderParser {
    Logger logger = Logger.getLogger(ArchivoSucursalConfigController.class);
    @Autowired
    private EmpresaDataContext dataContext;

    @RequestMapping(method = RequestMethod.GET, value = "/archivo/{id}")
    public
    @ResponseBody
    Resource<Respuesta> obtenerArchivo(
            @PathVariable("id")
            int archivoId
    ) {
        logger.debug("### obtenerArchivo");

        ArchivoDto archivoDto = dataContext.archivoDao().getArchivo(archivoId);

        // methodOn returns a recording proxy, so the nested obtenerArchivo call only captures the
        // mapping and id for linkTo; the handler body does not run again.
        return new Resource<Respuesta>(
                new Respuesta(archivoDto),
                linkTo(methodOn(ArchivoSucursalConfigController.class).obtenerArchivo(archivoId)).withSelfRel()
        );
    }

    @RequestMapping(method = RequestMethod.GET, value = "/sucursal/{id}")
    public
    @ResponseBody
    Resource<Respuesta> obtenerSucursal(
            @PathVariable("id")
            int sucursalId
    ) {
        logger.debug("### obtenerSucursal");

        // The branch is fetched through a filter built from the id with
        // Filters.on().id(...).get(), not through a direct getter, and the DAO result is wrapped
        // unchanged.
        SucursalDto sucursalDto = dataContext.sucursalDao().findOne(Filters.on().id(sucursalId).get());

        return new Resource<Respuesta>(
                new Respuesta(sucursalDto),
                linkTo(methodOn(ArchivoSucursalConfigController.class).obtenerSucursal(sucursalId)).withSelfRel()
        );
    }

    @RequestMapping(method = RequestMethod.GET, value = "/configuracion/{nombre}")
    public
    @ResponseBody
    Resource<Respuesta> obtenerConfiguracion(
            @PathVariable("nombre")
            String nombre
    ) {
        logger.debug("### obtenerConfString");

        // The configuration key comes straight from the path segment, and the string from
        // getString is returned unchanged as the payload.
        String configString = dataContext.configuracionDao().getString(nombre);

        return new Resource<Respuesta>(
                new Respuesta(configString),
                linkTo(methodOn(ArchivoSucursalConfigController.class).obtenerConfiguracion(nombre)).withSelfRel()
        );
    }

}
