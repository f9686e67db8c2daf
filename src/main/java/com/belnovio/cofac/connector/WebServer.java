package com.belnovio.cofac.connector;

import com.belnovio.cofac.dao2.ConfiguracionDao;
import com.belnovio.cofac.spring.main.RestContext;
import com.belnovio.cofac.update.SchemaUpdater;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.system.classloader.servlet.AppJars;
import com.belnovio.system.classloader.servlet.ClasspathServlet;

import java.io.File;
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

public class WebServer extends Server {
    static Logger LOG = Logger.getLogger(WebServer.class);
    /**
     * Jar file names handed to both classpath servlets, which are pointed at "lib/": the jars the
     * build ships there (cofac-main.jar and its libraries), file names as they stand.
     */
    final List<String> sharedJars = Arrays.asList(new File("lib/").list((dir, name) -> name.endsWith(".jar")));

    public WebServer(int port, ApplicationContext springContext) {
        super(port);
        ((QueuedThreadPool) this.getThreadPool()).setDaemon(true);
        LOG.info("Web port: " + port);
        ConfiguracionDao config = springContext.getBean(ConfiguracionDao.class);
        boolean restEnabled = config.getBoolean("__1021__");
        // Context path "/" with options 0, which means no session handler and no security handler.
        final ServletContextHandler servletContext = new ServletContextHandler(this, "/", 0);
        final ServletContext sc = servletContext.getServletContext();
		FilterHolder springSecurityFilterChain = new FilterHolder(DelegatingFilterProxy.class);
		springSecurityFilterChain.setName("springSecurityFilterChain");
		servletContext.addFilter(springSecurityFilterChain, "/remote/*", EnumSet.of(DispatcherType.REQUEST));
		servletContext.addFilter(springSecurityFilterChain, "/cofac/*", EnumSet.of(DispatcherType.REQUEST));
        // Registers no beans of its own here; its parent makes the main context's beans visible to
        // lookups through it.
        final GenericWebApplicationContext rootCtx = new GenericWebApplicationContext();
        rootCtx.setParent(springContext);
        rootCtx.setServletContext(sc);
        rootCtx.refresh();
        // Same string as WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE; it must be
        // set before the createServlet calls below.
        sc.setAttribute("org.springframework.web.context.WebApplicationContext.ROOT", rootCtx);
        // Each name is used twice, as the holder name and as the last path segment, e.g. gloBsi at
        // /remote/gloBsi.
        servletContext.addServlet(new ServletHolder("gloBsi", this.createServlet("gloBsi", sc)), "/remote/gloBsi");
        servletContext.addServlet(new ServletHolder("reaBsi", this.createServlet("reaBsi", sc)), "/remote/reaBsi");
        servletContext.addServlet(new ServletHolder("wriBsi", this.createServlet("wriBsi", sc)), "/remote/wriBsi");
        servletContext.addServlet(new ServletHolder("impBsi", this.createServlet("impBsi", sc)), "/remote/impBsi");
        servletContext.addServlet(new ServletHolder("repBsi", this.createServlet("repBsi", sc)), "/remote/repBsi");
        servletContext.addServlet(new ServletHolder("xdataBsi", this.createServlet("xdataBsi", sc)), "/remote/xdataBsi");
        servletContext.addServlet(new ServletHolder("fetchBsi", this.createServlet("fetchBsi", sc)), "/remote/fetchBsi");
        servletContext.addServlet(new ServletHolder("remApi", this.createServlet("remApi", sc)), "/remote/remApi");
        // Serves jars from lib/ with no extra library directories and a single COFAC application
        // from createAppJars; configure runs before registration.
        ClasspathServlet classpathServlet = new ClasspathServlet();
        classpathServlet.setJarDirectories(CollectionUtils.toList(new String[] { "lib/" }));
        classpathServlet.setLibDirectories(CollectionUtils.toList(new Object[0]));
        classpathServlet.setApps(CollectionUtils.toList(new AppJars[] { this.createAppJars() }));
        classpathServlet.configure();
        servletContext.addServlet(new ServletHolder("classpath", classpathServlet), "/classpath/*");
        HttpClassloaderServlet httpClassloaderServlet = new HttpClassloaderServlet();
        // The provider from createClasspathProvider covers the same lib/ jars.
        httpClassloaderServlet.setClasspathProvider(this.createClasspathProvider());
        servletContext.addServlet(new ServletHolder("httpclassloader", httpClassloaderServlet), "/httpclassloader/*");
        RemoteDownloadServlet remoteDownloadServlet = new RemoteDownloadServlet();
        servletContext.addServlet(new ServletHolder("cliente", remoteDownloadServlet), "/cliente/*");
        // __1021__ is read only here, during construction, so a change takes effect only in a new
        // WebServer.
        if (restEnabled) {
            final AnnotationConfigWebApplicationContext cofacContext = new AnnotationConfigWebApplicationContext();
            cofacContext.setParent(springContext);
            cofacContext.register(new Class[] { RestContext.class });
            // The DispatcherServlet refreshes this not-yet-refreshed context when it initialises
            // at server start, and the parent gives RestContext beans access to the main context.
            final ServletHolder cofacServlet = new ServletHolder("cofac", new DispatcherServlet((WebApplicationContext) cofacContext));
            servletContext.addServlet(cofacServlet, "/cofac/*");
        }
        SchemaUpdater updater = springContext.getBean(SchemaUpdater.class);
        if (updater.getLicense().isContabilidad()) {
            try {
                // Adds a JSR-356 server container to this servlet context, through which the
                // endpoint is registered.
                ServerContainer wscontainer = WebSocketServerContainerInitializer.configureContext(servletContext);
                // The /websocket path matches the one RemoteClientEndpoint dials.
                wscontainer.addEndpoint(new SpringEndpointConfig(rootCtx, CancelacionEndpoint.class, "/websocket"));
            }
            catch (ServletException | DeploymentException e) {
                e.printStackTrace();
                // A failure aborts construction, so no server exists without its websocket
                // endpoint when the license calls for one.
                throw new RuntimeException(e);
            }
        }
    }
    
    private HttpRequestHandlerServlet createServlet(final String name, final ServletContext sc) {
        final HttpRequestHandlerServlet servlet = new HttpRequestHandlerServlet();
        try {
            // HttpRequestHandlerServlet.init looks up an HttpRequestHandler bean by servlet name
            // in the root web context, which is why that attribute must already be set; a failing
            // init only prints and the servlet is still returned.
            servlet.init(new WebsocketServletConfig(this, name, sc));
        }
        catch (ServletException e) {
            e.printStackTrace();
        }
        return servlet;
    }
    
    @PostConstruct
    public void startServer() throws Exception {
        // Starting initialises the filter, the servlets and the REST dispatcher registered in the
        // constructor.
        this.start();
    }
    
    @PreDestroy
    public void stopServer() throws Exception {
        this.stop();
    }
    
    /**
     * The COFAC app has no jars of its own; every jar in sharedJars is offered as shared.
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
     * Unlike createAppJars, the same sharedJars list is given as the app's own jar names, with
     * lib/ as the single directory.
     */
    private ClasspathProvider createClasspathProvider() {
        LOG.debug((Object) "cofacProvider");
        AppJars cofacAppJars = new AppJars();
        cofacAppJars.setApplication("COFAC");
        cofacAppJars.setJarNames((List) this.sharedJars);
        return new ClasspathProvider((List) Arrays.asList("lib/"), new AppJars[] { cofacAppJars });
    }
}
