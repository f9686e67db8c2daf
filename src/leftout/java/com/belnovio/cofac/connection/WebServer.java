/*
 * Embedded Jetty server that exposes remote request handlers, a classpath servlet and a client
 * download servlet, plus an optional REST dispatcher and an optional websocket endpoint. The
 * constructor builds everything on one sessionless handler at "/". A child
 * GenericWebApplicationContext, whose parent is the passed Spring context, is published as the
 * root web application context so that Spring's filter proxy and handler servlets can find beans
 * through it. When the server is managed as a Spring bean with annotation processing, startServer
 * opens the port after construction and stopServer closes it on shutdown.
 */
package com.belnovio.cofac.connection;

import com.belnovio.cofac.spring.main.RestContext;
import com.belnovio.system.classloader.servlet.AppJars;
import com.belnovio.system.classloader.servlet.ClasspathServlet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.servlet.DispatcherType;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.websocket.DeploymentException;
import javax.websocket.server.ServerContainer;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;
import org.springframework.web.context.support.HttpRequestHandlerServlet;
import org.springframework.web.filter.DelegatingFilterProxy;
import org.springframework.web.servlet.DispatcherServlet;

import com.belnovio.cofac.data.dao.config.ConfiguracionDao;
import com.belnovio.cofac.update.DatabaseUpdater;

public class WebServer extends Server {
	static Logger logger = Logger.getLogger(WebServer.class);

	public WebServer(final int webPort, final ApplicationContext applicationContext) {
		super(webPort);
		((QueuedThreadPool) this.getThreadPool()).setDaemon(true);
		logger.info("Web port: " + webPort);
		// The flag is read once here, so a change only takes effect when a new server is built.
		boolean isApi = applicationContext.getBean(ConfiguracionDao.class).isEnabled("__1021__");
		final ServletContextHandler servletHandler = new ServletContextHandler(this, "/",
				ServletContextHandler.NO_SESSIONS);

		final ServletContext servletContext = servletHandler.getServletContext();

		final FilterHolder filterHolder = new FilterHolder(DelegatingFilterProxy.class);
		filterHolder.setName("springSecurityFilterChain");
		servletHandler.addFilter(filterHolder, "/remote/*", EnumSet.of(DispatcherType.REQUEST));
		servletHandler.addFilter(filterHolder, "/cofac/*", EnumSet.of(DispatcherType.REQUEST));

		// Beans this context lacks are looked up in its parent, the application context passed in.
		final GenericWebApplicationContext servletContextHolder = new GenericWebApplicationContext();
		servletContextHolder.setParent(applicationContext);
		servletContextHolder.setServletContext(servletContext);
		// This attribute must be set before createServlet runs, because
		// HttpRequestHandlerServlet.init looks up the root web application context from this
		// attribute.
		servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE,
				servletContextHolder);

		// Each servlet name is also the name of the HttpRequestHandler bean that
		// HttpRequestHandlerServlet delegates to, so the name and the bean must agree.
		servletHandler.addServlet(new ServletHolder("gloBsi", createServlet("gloBsi", servletContext)),
				"/remote/gloBsi");
		servletHandler.addServlet(new ServletHolder("reaBsi", createServlet("reaBsi", servletContext)),
				"/remote/reaBsi");
		servletHandler.addServlet(new ServletHolder("wriBsi", createServlet("wriBsi", servletContext)),
				"/remote/wriBsi");
		servletHandler.addServlet(new ServletHolder("repBsi", createServlet("repBsi", servletContext)),
				"/remote/repBsi");
		servletHandler.addServlet(new ServletHolder("remApi", createServlet("remApi", servletContext)),
				"/remote/remApi");

		// The setters run before configure(), which is called once before the servlet is
		// registered. The single AppJars entry comes from buildAppJars.
		final ClasspathServlet sv = new ClasspathServlet();
		sv.setJarDirectories(Arrays.asList("lib/"));
		sv.setLibDirectories(Arrays.asList());
		sv.setApps(Arrays.asList(buildAppJars()));
		sv.configure();

		servletHandler.addServlet(new ServletHolder("classpath", sv), "/classpath/*");
		servletHandler.addServlet(new ServletHolder("cliente", new ExecutableDownloadServlet()), "/cliente/*");

		if (isApi) {
			final AnnotationConfigWebApplicationContext cofacContext = new AnnotationConfigWebApplicationContext();
			cofacContext.setParent(applicationContext);
			cofacContext.register(RestContext.class);
			servletHandler.addServlet(new ServletHolder("cofac", new DispatcherServlet(cofacContext)), "/cofac/*");
		}

		// Websocket support follows the license held by DatabaseUpdater. configureContext installs
		// the JSR-356 container on this handler before the CancelacionWebSocket endpoint at
		// /websocket is added.
		if (applicationContext.getBean(DatabaseUpdater.class).getLicense().isWebsocketEnabled()) {
			try {

				final ServerContainer sc = WebSocketServerContainerInitializer.configureContext(servletHandler);
				final EndpointConfigImpl endpointConfig = new EndpointConfigImpl(servletContextHolder,
						CancelacionWebSocket.class, "/websocket");
				sc.addEndpoint(endpointConfig);
			} catch (ServletException | DeploymentException e) {
				// The failure is printed and rethrown unchecked, so the server is never
				// constructed.
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Creates the handler servlet and initialises it at once with a config carrying the name and
	 * servlet context. A ServletException is only printed, and the servlet is still returned and
	 * registered.
	 */
	private HttpRequestHandlerServlet createServlet(String name, ServletContext sc) {
		HttpRequestHandlerServlet servlet = new HttpRequestHandlerServlet();
		try {
			servlet.init(new ServletConfigImpl(this, name, sc));
		} catch (ServletException e) {
			e.printStackTrace();
		}
		return servlet;
	}

	@PostConstruct
	public void startServer() {
		// Nothing listens on the port before this call.
		start();
	}

	@PreDestroy
	public void stopServer() {
		// Runs when the owning container is destroyed.
		stop();
	}

	/**
	 * Describes the application "COFAC" with an empty list of application jars and a fixed list of
	 * shared jars. Each shared entry is a literal file name that includes its version.
	 */
	private AppJars buildAppJars() {
		logger.debug("cofacAppJars");

		final AppJars appJars = new AppJars();
		appJars.setApplication("COFAC");
		appJars.setJarNames(new ArrayList<>());
		appJars.setSharedJarNames(Arrays.asList(
				"belnovio-common.jar", "belnovio-pojotable.jar", "belnovio-querier.jar", "cofac-resources.jar",
                "cofac-api.jar", "cofac-main.jar",

				"antlr-runtime-3.4.jar", "aopalliance-1.0.jar", "aspectjtools-1.6.10.jar",
				"avalon-framework-api-4.3.1.jar", "avalon-framework-impl-4.3.1.jar", "batik-anim.jar",
				"batik-awt-util-1.7.jar", "batik-bridge-1.7.jar", "batik-css-1.7.jar", "batik-dom.jar",
				"batik-ext.jar", "batik-gvt.jar", "batik-parser.jar", "batik-script.jar",
				"batik-svg-dom.jar", "batik-svggen-1.7.jar", "batik-util-1.7.jar", "batik-xml.jar",
				"bcpkix-jdk15on-158.jar", "bcprov-ext-jdk15on-158.jar", "cglib-nodep-2.2.jar",
				"commons-beanutils-1.9.2.jar", "commons-codec-1.11.jar", "commons-collections-3.2.1.jar",
				"commons-collections4-4.2.jar", "commons-compress-1.18.jar", "commons-dbcp2-2.0.1.jar",
				"commons-digester-2.1.jar", "commons-httpclient-3.1.jar", "commons-io-2.4.jar",
				"commons-lang3-3.3.2.jar", "commons-logging-1.2.jar", "commons-pool2-2.2.jar",
				"cron4j-2.2.5.jar", "dom4j-1.6.1.jar", "entityfs-core-1.2.jar", "escpos_coffee-1.0.5.jar",
				"fontbox-1.7.1.jar", "fop-1.1.jar", "forms-1.2.1.jar", "glazedlists_java15-1.8.0.jar",
				"google-api-client-1.35.2.jar", 
				"google-api-services-gmail-v1-rev110-1.25.0.jar", 
				"google-http-client-1.42.2.jar", 
				"google-http-client-jackson2-1.42.2.jar",
				"google-oauth-client-1.34.1.jar",
				"groovy-all-2.4.12.jar", "grpc-context-1.27.2.jar", "guava-31.1-jre.jar", 
				"httpclient-4.3.5.jar", "httpcore-4.3.2.jar",
				"itext-2.1.7.js4.jar", "jackson-annotations-2.9.10.jar", "jackson-core-2.9.10.jar", 
				"jackson-databind-2.9.10.8.jar", "jackson-datatype-jsr310-2.9.10.jar",
				"jasperreports-6.2.0.jar", "jasperreports-fonts-6.2.0.jar", 
				"javax.mail-1.6.2.jar",
				"javax-websocket-client-impl-9.2.6.v20141205.jar", "javax.websocket-api-1.0.jar",
				"jcommon-1.0.23.jar",
				
				
				"jetty-io-9.2.6.v20141205.jar",
				"jetty-util-9.2.6.v20141205.jar",
				"jfreechart-1.0.19.jar", "jide-oss-2.10.2.jar", "json-20150729.jar", "jsoup-1.14.2.jar",
				"jsyntaxpane-0.9.6.jar", "l2fprod-common-all-7.3.jar", "log4j-1.2.13.jar", 
				"looks-2.2.0.jar", "MetaphaseEditor-1.1.0.jar", "miglayout-core-4.2.jar", "miglayout-swing-4.2.jar", 
				"opencensus-api-0.31.1.jar", "opencensus-contrib-http-util-0.31.1.jar",
				"pdfbox-1.7.1.jar", "poi-4.0.0-20180907.jar", "poi-ooxml-4.0.0-20180907.jar", "poi-ooxml-schemas-4.0.0-20180907.jar",
				"postgresql-42.2.13.jar", "serializer.jar",
				"silk-1.3.jar", "simple-xml.jar", "slf4j-api-1.6.1.jar",
				"spring-aop-3.1.3.RELEASE.jar", "spring-asm-3.1.3.RELEASE.jar", "spring-aspects-3.1.3.RELEASE.jar",
				"spring-beans-3.1.3.RELEASE.jar", "spring-binding-2.3.1.RELEASE.jar", "spring-context-3.1.3.RELEASE.jar",
				"spring-core-3.1.3.RELEASE.jar", "spring-expression-3.1.3.RELEASE.jar", "spring-hateoas-0.6.0.RELEASE.jar",
				"spring-jdbc-3.1.3.RELEASE.jar", "spring-security-config-3.1.7.RELEASE.jar", "spring-security-core-3.1.7.RELEASE.jar",
				"spring-security-remoting-3.1.7.RELEASE.jar", "spring-security-web-3.1.7.RELEASE.jar", "spring-tx-3.1.3.RELEASE.jar",
				"spring-web-3.1.3.RELEASE.jar", "spring-webmvc-3.1.3.RELEASE.jar", "sqljdbc4.jar", "swing-worker-1.1.jar",
				"swingx-1.6.jar", "tango-icon-theme-0.8.90.jar", "velocity-engine-core-2.1.jar", 
				"websocket-api-9.2.6.v20141205.jar",
				"websocket-client-9.2.6.v20141205.jar", "websocket-common-9.2.6.v20141205.jar",
				"xalan.jar", "xdocreport.converter-2.0.3.jar", "xdocreport.core-2.0.3.jar",
				"xdocreport.document.docx-2.0.3.jar", "xdocreport.document-2.0.3.jar", "xdocreport.template.velocity-2.0.3.jar",
				"xdocreport.template-2.0.3.jar", "xml-apis-ext.jar", "xmlbeans-3.0.1.jar",
				"xmlgraphics-commons-1.5.jar", "zxing-core-3.4.0.jar", "zxing-javase-3.4.0.jar"));

		return appJars;
	}
}
