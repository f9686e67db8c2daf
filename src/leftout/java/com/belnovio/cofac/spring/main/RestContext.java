/*
 * Registers the application's REST controllers as Spring beans inside a Spring MVC setup, which is
 * turned on both by the annotation and by extending the MVC configuration support class. Each
 * factory method only logs at debug level and builds a new controller, and the container keeps one
 * instance per method.
 */
package com.belnovio.cofac.spring.main;

import com.belnovio.cofac.emitidos.GlobalRestController;
import com.belnovio.cofac.emitidos.PersonaRestController;
import com.belnovio.cofac.emitidos.CuentaPorCobrarRestController;
import com.belnovio.cofac.emitidos.SatRestController;
import com.belnovio.cofac.emitidos.EmpresaRestController;
import com.belnovio.cofac.emitidos.IngresoController;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurationSupport;

@Configuration
@EnableWebMvc
public class RestContext extends WebMvcConfigurationSupport {

	private static Log logger = LogFactory.getLog(RestContext.class);

	/**
	 * Because these methods live in a configuration class, each runs once per container, so each
	 * debug line appears only when that controller is first created.
	 */
	@Bean
	public GlobalRestController globalRestController() {
		logger.debug("### globalRestController");
		return new GlobalRestController();
	}
	@Bean
	public SatRestController satRestController() {
		logger.debug("### satRestController");
		return new SatRestController();
	}

	@Bean
	public EmpresaRestController empresaRestController() {
		logger.debug("### empresaRestController");
		return new EmpresaRestController();
	} // m: empresaRestController

	@Bean
	public PersonaRestController personaRestController() {
		logger.debug("### personaRestController");
		return new PersonaRestController();
	} // m:personaRestController

	/**
	 * The bean takes its name from the method, ingresoRestController, and not from its
	 * IngresoController class, so lookups by name must use the method name.
	 */
	@Bean
	public IngresoController ingresoRestController() {
		logger.debug("### ingresoRestController");
		return new IngresoController();
	} // m: ingresoRestController

	@Bean
    public CuentaPorCobrarRestController cuentaPorCobrarRestController() {
	    logger.debug("### cuentaPorCobrarRestController");
        return new CuentaPorCobrarRestController();
    } // m: cuentaPorCobrarRestController


} // class: RestContext
