/*
 * Publishes back-end services for remote calls over Spring's HTTP invoker, and defines the
 * endpoint and embedded server that carry them. Each exporter bean pairs one service interface
 * with an implementation taken from the injected GlobalDataContext or EmpresaDataContext, and only
 * the methods of that interface can be called. Every bean is lazy, so nothing is built until it is
 * first requested. The server bean receives the ApplicationContext together with a port read from
 * the environment.
 */
package com.belnovio.cofac.spring.main;

import com.belnovio.cofac.connector.CancelacionEndpoint;
import com.belnovio.cofac.connector.WebServer;
import com.belnovio.cofac.api.RemoteApi;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.GenericQuerier;
import com.belnovio.cofac.report.IdListSource;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.report.ReportService2;
import com.belnovio.cofac.report.XdataFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.core.env.Environment;
import org.springframework.remoting.httpinvoker.HttpInvokerServiceExporter;

@Configuration
public class HttpExporterContext {

	private static Log logger = LogFactory.getLog(HttpExporterContext.class);

	@Autowired
	private Environment env;

	@Autowired
	private ApplicationContext appContext;

	/**
	 * Because the configuration classes themselves are injected, calls such as globalServiceBsi()
	 * go through Spring's configuration proxy and return the container's bean for that method,
	 * subject to its scope, instead of a fresh object each time.
	 */
	@Autowired
	private GlobalDataContext gDataContext;

	@Autowired
	private EmpresaDataContext eDataContext;

	/**
	 * The bean is registered under the short name gloBsi instead of the method name, so any lookup
	 * by name must use gloBsi.
	 */
	@Bean(name = "gloBsi")
	@Lazy
	public HttpInvokerServiceExporter globalBsiServiceExporter() {
		logger.debug("globalBsiServiceExporter");
		HttpInvokerServiceExporter exporter = new HttpInvokerServiceExporter();
		// Only DataAccess methods are exposed, and the service object must implement that
		// interface for remote invocations to reach it.
		exporter.setServiceInterface(DataAccess.class);
		exporter.setService(gDataContext.globalServiceBsi());
		return exporter;
	}

	@Bean(name = "reaBsi")
	@Lazy
	public HttpInvokerServiceExporter reaBsiServiceExporter() {
		logger.debug("readBsiServiceExporter");
		HttpInvokerServiceExporter exporter = new HttpInvokerServiceExporter();
		exporter.setServiceInterface(CatalogoDao.class);
		exporter.setService(eDataContext.readServiceBsi());
		return exporter;
	}

	@Bean(name = "wriBsi")
	@Lazy
	public HttpInvokerServiceExporter writeBsiServiceExporter() {
		logger.debug("writeBsiServiceExporter");
		HttpInvokerServiceExporter exporter = new HttpInvokerServiceExporter();
		exporter.setServiceInterface(RecordService.class);
		exporter.setService(eDataContext.writeServiceBsi());
		return exporter;
	}

	@Bean(name = "repBsi")
	@Lazy
	public HttpInvokerServiceExporter reporteBsiServiceExporter() {
		logger.debug("reporteBsiServiceExporter");
		HttpInvokerServiceExporter exporter = new HttpInvokerServiceExporter();
		// Each exporter repeats this pattern, so exposing another service means adding a bean with
		// its own name, interface and provider method.
		exporter.setServiceInterface(ReportService2.class);
		exporter.setService(eDataContext.reporteServiceBsi());
		return exporter;
	}

	/**
     * Serviceexporter: RemoteApi
     */
    @Bean(name = "remApi")
    @Lazy
    public HttpInvokerServiceExporter remoteApiServiceExporter() {
        logger.debug("remoteApiServiceExporter");
        HttpInvokerServiceExporter exporter = new HttpInvokerServiceExporter();
        exporter.setServiceInterface(RemoteApi.class);
        exporter.setService(eDataContext.remoteApi());
        return exporter;
    }

	@Bean(name = "impBsi")
	@Lazy
	public HttpInvokerServiceExporter impuestosBsiServiceExporter() {
		logger.debug("impuestosBsiServiceExporter");
		HttpInvokerServiceExporter exporter = new HttpInvokerServiceExporter();
		exporter.setServiceInterface(IdListSource.class);
		exporter.setService(eDataContext.impuestosServiceBsi());
		return exporter;
	}

	@Bean(name = "xdataBsi")
	@Lazy
	public HttpInvokerServiceExporter xdataBsiServiceExporter() {
		logger.debug("xdataBsiServiceExporter");
		HttpInvokerServiceExporter exporter = new HttpInvokerServiceExporter();
		exporter.setServiceInterface(XdataFactory.class);
		exporter.setService(eDataContext.xdataServiceBsi());
		return exporter;
	}

	@Bean(name = "fetchBsi")
	@Lazy
	public HttpInvokerServiceExporter fetcherBsiServiceExporter() {
		logger.debug("fetcherBsiServiceExporter");
		HttpInvokerServiceExporter exporter = new HttpInvokerServiceExporter();
		exporter.setServiceInterface(GenericQuerier.class);
		exporter.setService(eDataContext.fetcherServiceBsi());
		return exporter;
	}

	@Bean(name = "cofacEndpoint")
	@Scope
	@Lazy
	public CancelacionEndpoint cofacServerEndpoint() {
		logger.debug("cofacEndpoint");
		return new CancelacionEndpoint();
	} // cofacServerEndpoint

	@Bean
	@Lazy
	public WebServer jettyServer() {
		logger.debug("jettyServer");
		// This is the fallback port, used when cofac.http.port is absent or is not a whole number.
		int defaultPort = 8089;
		String portProperty = env.getProperty("cofac.http.port");
		if (portProperty != null) {
			try {
				// Parsing is strict: "9090" gives 9090, but "90a" or " 9090" with a leading space
				// throws, and the empty catch then keeps 8089 without logging anything.
				defaultPort = Integer.parseInt(portProperty);
			} catch (NumberFormatException e) {
			}
		}
		return new WebServer(defaultPort, appContext);
	} // jettyserver

} // class: HttpExporterContext
