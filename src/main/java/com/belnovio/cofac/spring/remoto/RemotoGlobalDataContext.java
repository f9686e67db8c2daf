/*
 * Registers application-wide client beans: the enterprise context, the update holder, a Jackson
 * mapper, and the service implementations. The service beans are lazy, so their constructors run
 * on first use rather than at startup. The AppContext bean is what the HTTP invoker executor
 * autowires to read the enterprise id it sends with each call.
 */
package com.belnovio.cofac.spring.remoto;

import com.belnovio.cfdi.sat.CfdiCancellation;
import com.belnovio.cfdi.sat.CfdiStatusQuery;
import com.belnovio.cofac.facade2.AppService;
import com.belnovio.cofac.facade2.DataSourceFactory;
import com.belnovio.cofac.jobs.CofacRemoteClient;
import com.belnovio.cofac.facade2.PanelFactory;
import com.belnovio.cofac.update.RemoteUpdate;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.jobs.CfdiImporter;
import com.belnovio.cofac.jobs.StatusBar;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

@Configuration
public class RemotoGlobalDataContext {
	private static Log logger = LogFactory.getLog(RemotoGlobalDataContext.class);

	@Bean
	public AppContext contextoEmpresa() {
		
		// This single AppContext instance holds the enterprise id that
		// CofacAuthenticationHttpInvokerRequestExecutor reads on every remote call.
		return new AppContext();
	}

	@Bean
	public RemoteUpdate licenciaHolder()
	{
		logger.debug("licenciaHolder");
		return new RemoteUpdate();
	}

	
	@Bean
	public ObjectMapper jacksonObjectMapper() {
		ObjectMapper mapper = new ObjectMapper();
        // JavaTimeModule lets the mapper read and write java.time values such as LocalDate;
        // without it, Jackson rejects those types.
        mapper.registerModule(new JavaTimeModule());
		return mapper;
	}
	
	/**
	 * The bean is declared as the AppService interface, so injection by type must ask for
	 * AppService; the concrete class is CofacRemoteClient.
	 */
	@Bean
	@Lazy
	public AppService cofacWebService() {
		logger.debug("cofacWebService");
		return new CofacRemoteClient();
	}

	@Bean
	@Lazy
	public DataSourceFactory importerService() {
		logger.debug("importerService");
		return new CfdiImporter();
	}
	

	@Bean
	@Lazy
	public PanelFactory statusBarService() {
		logger.debug("statusBarService");
		return new StatusBar();
	}

	@Bean
	@Lazy
	public CfdiCancellation satCfdiCancelador() {
		logger.debug("satCfdiCancelador");
		return new CfdiCancellation();
	}

	@Bean
	@Lazy
	public CfdiStatusQuery satCfdiValidador() {
		logger.debug("satCfdiValidador");
		return new CfdiStatusQuery();
	}
}
