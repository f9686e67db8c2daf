package com.belnovio.cofac.connector;

import com.belnovio.cofac.dao2.ConfiguracionDao;
import com.belnovio.cofac.spring.main.RestContext;
import com.belnovio.cofac.update.SchemaUpdater;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.system.classloader.servlet.AppJars;
import com.belnovio.system.classloader.servlet.ClasspathServlet;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.servlet.DispatcherType;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.websocket.DeploymentException;
import javax.websocket.server.ServerContainer;

import mx.cofac.httpclassloader.provider.ClasspathProvider;
import mx.cofac.httpclassloader.servlet.HttpClassloaderServlet;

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

/**
 * Jetty server that hosts the remote servlets, the classpath download servlets, an optional REST
 * dispatcher and, for accounting configurations, a websocket endpoint. Spring starts and stops it
 * through the lifecycle callbacks below.
 */
public class WebServer extends Server {
    static Logger LOG = Logger.getLogger(WebServer.class);
    /**
     * Jar file names handed to both classpath servlets, which are pointed at "lib/". Entries must
     * match the file names exactly, version suffix included.
     */
    final List<String> sharedJars = Arrays.asList("belnovio-common.jar", "belnovio-pojotable.jar",
            "belnovio-querier.jar", "cofac-resources.jar", "cofac-main.jar",
            "antlr-runtime-3.4.jar", "aopalliance-1.0.jar", "aspectjtools-1.6.10.jar", "avalon-framework-api-4.3.1.jar", 
            "avalon-framework-impl-4.3.1.jar", "batik-anim.jar", "batik-awt-util-1.7.jar", "batik-bridge-1.7.jar", 
            "batik-css-1.7.jar", "batik-dom.jar", "batik-ext.jar", "batik-gvt.jar", "batik-parser.jar", 
            "batik-script.jar", "batik-svg-dom.jar", "batik-svggen-1.7.jar", "batik-util-1.7.jar", 
            "batik-xml.jar", "bcpkix-jdk15on-158.jar", "bcprov-ext-jdk15on-158.jar", "cglib-nodep-2.2.jar", 
            "commons-beanutils-1.9.2.jar", "commons-codec-1.11.jar", "commons-collections-3.2.1.jar", 
            "commons-collections4-4.2.jar", "commons-compress-1.18.jar", "commons-dbcp2-2.0.1.jar", 
            "commons-digester-2.1.jar", "commons-io-2.4.jar", "commons-lang3-3.3.2.jar", "commons-logging-1.2.jar", 
            "commons-pool2-2.2.jar", "cron4j-2.2.5.jar", "dom4j-1.6.1.jar", "entityfs-core-1.2.jar", 
            "escpos_coffee-1.0.5.jar", "fontbox-1.7.1.jar", "fop-1.1.jar", "forms-1.2.1.jar", 
            "glazedlists_java15-1.8.0.jar", "groovy-all-2.4.12.jar", "httpclient-4.5.14.jar", 
            "httpcore-4.4.16.jar", "httpmime-4.5.14.jar", "itext-2.1.7.js4.jar", "jackson-annotations-2.9.10.jar", 
            "jackson-core-2.9.10.jar", "jackson-databind-2.9.10.8.jar", "jackson-datatype-jsr310-2.9.10.jar", 
            "jasperreports-6.2.0.jar", "jasperreports-fonts-6.2.0.jar", "javax.mail-1.6.2.jar", 
            "javax-websocket-client-impl-9.2.6.v20141205.jar", "javax.websocket-api-1.0.jar", 
            "jcommon-1.0.23.jar", "jetty-io-9.2.6.v20141205.jar", "jetty-util-9.2.6.v20141205.jar", 
            "jfreechart-1.0.19.jar", "jide-oss-2.10.2.jar", "jna-5.1.0.jar", "json-20150729.jar", 
            "jsoup-1.14.2.jar", "jsyntaxpane-0.9.6.jar", "l2fprod-common-all-7.3.jar", "log4j-1.2.13.jar", 
            "looks-2.2.0.jar", "MetaphaseEditor-1.1.0.jar", "miglayout-core-4.2.jar", "miglayout-swing-4.2.jar", 
            "pdfbox-1.7.1.jar", "poi-4.0.0-20180907.jar", "poi-ooxml-4.0.0-20180907.jar", 
            "poi-ooxml-schemas-4.0.0-20180907.jar", "postgresql-42.2.13.jar", "serializer.jar", 
            "silk-1.3.jar", "slf4j-api-1.6.1.jar", "spring-aop-3.1.3.RELEASE.jar", "spring-asm-3.1.3.RELEASE.jar", 
            "spring-aspects-3.1.3.RELEASE.jar", "spring-beans-3.1.3.RELEASE.jar", "spring-binding-2.3.1.RELEASE.jar", 
            "spring-context-3.1.3.RELEASE.jar", "spring-core-3.1.3.RELEASE.jar", "spring-expression-3.1.3.RELEASE.jar", 
            "spring-hateoas-0.6.0.RELEASE.jar", "spring-jdbc-3.1.3.RELEASE.jar", "spring-security-config-3.1.7.RELEASE.jar", 
            "spring-security-core-3.1.7.RELEASE.jar", "spring-security-remoting-3.1.7.RELEASE.jar", 
            "spring-security-web-3.1.7.RELEASE.jar", "spring-tx-3.1.3.RELEASE.jar", "spring-web-3.1.3.RELEASE.jar", 
            "spring-webmvc-3.1.3.RELEASE.jar", "sqljdbc4.jar", "swing-worker-1.1.jar", "swingx-1.6.jar", 
            "tango-icon-theme-0.8.90.jar", "velocity-engine-core-2.1.jar", "websocket-api-9.2.6.v20141205.jar", 
            "websocket-client-9.2.6.v20141205.jar", "websocket-common-9.2.6.v20141205.jar", "xalan.jar", 
            "xdocreport.converter-2.0.3.jar", "xdocreport.core-2.0.3.jar", "xdocreport.document.docx-2.0.3.jar", 
            "xdocreport.document-2.0.3.jar", "xdocreport.template.velocity-2.0.3.jar", 
            "xdocreport.template-2.0.3.jar", "xml-apis-ext.jar", "xmlbeans-3.0.1.jar", "xmlgraphics-commons-1.5.jar", 
            "zxing-core-3.4.0.jar", "zxing-javase-3.4.0.jar");

    public WebServer(int port, ApplicationContext springContext) {
        super(port);
        ((QueuedThreadPool) this.getThreadPool()).setDaemon(true);
        LOG.info("Web port: " + port);
        ConfiguracionDao config = springContext.getBean(ConfiguracionDao.class);
        // Read once at construction, so a change to this flag only takes effect after the server
        // is rebuilt.
        boolean restEnabled = config.getBoolean("__1021__");
        // Options 0 means no session handler and no security handler; access control comes only
        // from the Spring Security filter below.
        final ServletContextHandler servletContext = new ServletContextHandler(this, "/", 0);
        final ServletContext sc = servletContext.getServletContext();
		// DelegatingFilterProxy looks up a bean with the same name as the filter in the root web
		// context, so this name must match a bean visible from rootCtx.
		FilterHolder springSecurityFilterChain = new FilterHolder(DelegatingFilterProxy.class);
		springSecurityFilterChain.setName("springSecurityFilterChain");
		servletContext.addFilter(springSecurityFilterChain, "/remote/*", EnumSet.of(DispatcherType.REQUEST));
		servletContext.addFilter(springSecurityFilterChain, "/cofac/*", EnumSet.of(DispatcherType.REQUEST));
        final GenericWebApplicationContext rootCtx = new GenericWebApplicationContext();
        rootCtx.setParent(springContext);
        rootCtx.setServletContext(sc);
        rootCtx.refresh();
        // This attribute name is Spring's root web context key. HttpRequestHandlerServlet and
        // DelegatingFilterProxy find rootCtx through it, so it must be set before the servlets are
        // created below.
        sc.setAttribute("org.springframework.web.context.WebApplicationContext.ROOT", rootCtx);
        // HttpRequestHandlerServlet is initialised inside createServlet, and at that point it
        // resolves an HttpRequestHandler bean by servlet name. Each name must therefore match such
        // a bean reachable from rootCtx.
        servletContext.addServlet(new ServletHolder("gloBsi", this.createServlet("gloBsi", sc)), "/remote/gloBsi");
        servletContext.addServlet(new ServletHolder("reaBsi", this.createServlet("reaBsi", sc)), "/remote/reaBsi");
        servletContext.addServlet(new ServletHolder("wriBsi", this.createServlet("wriBsi", sc)), "/remote/wriBsi");
        servletContext.addServlet(new ServletHolder("impBsi", this.createServlet("impBsi", sc)), "/remote/impBsi");
        servletContext.addServlet(new ServletHolder("repBsi", this.createServlet("repBsi", sc)), "/remote/repBsi");
        servletContext.addServlet(new ServletHolder("xdataBsi", this.createServlet("xdataBsi", sc)), "/remote/xdataBsi");
        servletContext.addServlet(new ServletHolder("fetchBsi", this.createServlet("fetchBsi", sc)), "/remote/fetchBsi");
        servletContext.addServlet(new ServletHolder("remApi", this.createServlet("remApi", sc)), "/remote/remApi");
        ClasspathServlet classpathServlet = new ClasspathServlet();
        // The library directory list is empty; only jars under "lib/" are served.
        classpathServlet.setJarDirectories(CollectionUtils.toList(new String[] { "lib/" }));
        classpathServlet.setLibDirectories(CollectionUtils.toList(new Object[0]));
        classpathServlet.setApps(CollectionUtils.toList(new AppJars[] { this.createAppJars() }));
        // Runs after all setters so that it sees the final directories and apps.
        classpathServlet.configure();
        servletContext.addServlet(new ServletHolder("classpath", classpathServlet), "/classpath/*");
        HttpClassloaderServlet httpClassloaderServlet = new HttpClassloaderServlet();
        httpClassloaderServlet.setClasspathProvider(this.createClasspathProvider());
        servletContext.addServlet(new ServletHolder("httpclassloader", httpClassloaderServlet), "/httpclassloader/*");
        RemoteDownloadServlet remoteDownloadServlet = new RemoteDownloadServlet();
        servletContext.addServlet(new ServletHolder("cliente", remoteDownloadServlet), "/cliente/*");
        if (restEnabled) {
            final AnnotationConfigWebApplicationContext cofacContext = new AnnotationConfigWebApplicationContext();
            cofacContext.setParent(springContext);
            cofacContext.register(new Class[] { RestContext.class });
            // Its parent is the main context, not rootCtx. The DispatcherServlet initialises
            // cofacContext when the servlet starts.
            final ServletHolder cofacServlet = new ServletHolder("cofac", new DispatcherServlet((WebApplicationContext) cofacContext));
            servletContext.addServlet(cofacServlet, "/cofac/*");
        }
        SchemaUpdater updater = springContext.getBean(SchemaUpdater.class);
        // The websocket endpoint exists only for accounting configurations.
        if (updater.getLicense().isContabilidad()) {
            try {
                // This has to run before the server starts so that the websocket container is
                // installed in this context.
                ServerContainer wscontainer = WebSocketServerContainerInitializer.configureContext(servletContext);
                wscontainer.addEndpoint(new SpringEndpointConfig(rootCtx, CancelacionEndpoint.class, "/websocket"));
            }
            catch (ServletException | DeploymentException e) {
                // Rethrowing aborts construction, so no server is left with a half-registered
                // endpoint.
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
    }
    
    private HttpRequestHandlerServlet createServlet(final String name, final ServletContext sc) {
        final HttpRequestHandlerServlet servlet = new HttpRequestHandlerServlet();
        try {
            servlet.init(new WebsocketServletConfig(this, name, sc));
        }
        catch (ServletException e) {
            e.printStackTrace();
        }
        return servlet;
    }
    
    /**
     * Ties Jetty's start and stop to the owning Spring bean's lifecycle.
     */
    @PostConstruct
    public void startServer() throws Exception {
        this.start();
    }
    
    @PreDestroy
    public void stopServer() throws Exception {
        this.stop();
    }
    
    /**
     * Builds the COFAC app with no jars of its own, serving every entry of sharedJars as a shared
     * jar.
     */
    private AppJars createAppJars() {
        LOG.debug((Object) "cofacAppJars");
        AppJars output = new AppJars();
        output.setApplication("COFAC");
        output.setJarNames((List) Collections.emptyList());
        output.setSharedJarNames((List) this.sharedJars);
        return output;
    }
    
    /**
     * Unlike createAppJars, this lists sharedJars as COFAC's own jars, resolved against "lib/".
     */
    private ClasspathProvider createClasspathProvider() {
        LOG.debug((Object) "cofacProvider");
        AppJars cofacAppJars = new AppJars();
        cofacAppJars.setApplication("COFAC");
        cofacAppJars.setJarNames((List) this.sharedJars);
        return new ClasspathProvider((List) Arrays.asList("lib/"), new AppJars[] { cofacAppJars });
    }
}
