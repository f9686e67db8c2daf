/*
 * Serves one read-only REST endpoint that returns the mail accounts stored for a single company.
 * It fetches them through the DAO from the global data context and wraps them in a Respuesta
 * inside a HATEOAS Resource with a self link.
 */
package com.belnovio.cofac.controller;

import static org.springframework.hateoas.mvc.ControllerLinkBuilder.linkTo;
import static org.springframework.hateoas.mvc.ControllerLinkBuilder.methodOn;

import com.belnovio.cofac.dto.rest.Respuesta;
import com.belnovio.cofac.spring.main.GlobalDataContext;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.hateoas.Resource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/global")
public class CuentaCorreoController extends FilterOrderParser {
    Logger log = Logger.getLogger(CuentaCorreoController.class);

    @Autowired
    private GlobalDataContext globalDataContext;

    @RequestMapping(value="/cuentascorreo/{empresaId}", method=RequestMethod.GET)
    public @ResponseBody Resource<Respuesta> listCuentasCorreo(@PathVariable("empresaId") final int empresaId) {
        log.debug("### obtenerEnvios");
        List result = globalDataContext.globalCuentaCorreoDao().findByCompany(empresaId);
        // methodOn records the call on a proxy instead of running the handler again, so linkTo can
        // rebuild this GET URL with the same empresaId, for example /global/cuentascorreo/7 for
        // company 7.
        return new Resource<Respuesta>(
                new Respuesta(result),
                linkTo(methodOn(CuentaCorreoController.class).listCuentasCorreo(empresaId)).withSelfRel()
        );
    }

}
