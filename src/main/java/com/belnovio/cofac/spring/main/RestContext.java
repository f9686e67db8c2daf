/*
 * Registers five REST controller beans and switches on Spring MVC, both through @EnableWebMvc and
 * by extending WebMvcConfigurationSupport. Each factory method logs at debug level and returns a
 * new controller. Spring calls each method once and keeps the result as a singleton. Bean names
 * come from the method names, not the controller classes, so lookups by name must use names such
 * as globalRestController.
 */
package com.belnovio.cofac.spring.main;

import com.belnovio.cofac.controller.CuentaCorreoController;
import com.belnovio.cofac.controller.PersonaController;
import com.belnovio.cofac.controller.CuentaPorCobrarController;
import com.belnovio.cofac.controller.ArchivoSucursalConfigController;
import com.belnovio.cofac.controller.IngresoController;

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
	 * Registered as "globalRestController" although it builds a CuentaCorreoController, so any
	 * code that resolves this bean by name must use the method name.
	 */
	@Bean
	public CuentaCorreoController globalRestController(){
		logger.debug("### globalRestController");
		return new CuentaCorreoController();
	}

	@Bean
	public ArchivoSucursalConfigController empresaRestController() {
		logger.debug("### empresaRestController");
		return new ArchivoSucursalConfigController();
	}

	@Bean
	public PersonaController personaRestController() {
		logger.debug("### personaRestController");
		return new PersonaController();
	}

	@Bean
	public IngresoController ingresoRestController() {
		logger.debug("### ingresoRestController");
		return new IngresoController();
	}

	@Bean
	public CuentaPorCobrarController cuentaPorCobrarRestController(){
		logger.debug("### cuentaPorCobrarRestController");
		return new CuentaPorCobrarController();
	}
	

}
