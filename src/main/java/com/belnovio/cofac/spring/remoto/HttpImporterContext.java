package com.belnovio.cofac.spring.remoto;

import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.XdataFactory;
import com.belnovio.cofac.report.IdListSource;
import com.belnovio.cofac.report.ReportService2;
import com.belnovio.cofac.report.GenericQuerier;
import com.belnovio.cofac.spring.security.CofacAuthenticationHttpInvokerRequestExecutor;
import com.belnovio.cofac.spring.security.LogCofacAuthenticationHttpInvokerRequestExecutor;
import com.belnovio.cofac.connector.RemoteClientEndpoint;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;

@Configuration
public class HttpImporterContext {
	private static Log logger = LogFactory.getLog(HttpImporterContext.class);

	@Bean
	public CofacAuthenticationHttpInvokerRequestExecutor authenticationHttpInvokerRequestExecutor() {
		logger.debug("authenticationHttpInvokerRequestExecutor");
		// If cofac.debug.httpinvoker is unset, empty or only whitespace, the plain executor is
		// used. Any other value, for example -Dcofac.debug.httpinvoker=1, selects the subclass
		// that logs how long each request takes.
		if (StringUtils.isBlank(System.getProperty("cofac.debug.httpinvoker"))) {
			return new CofacAuthenticationHttpInvokerRequestExecutor();
		} else {
			return new LogCofacAuthenticationHttpInvokerRequestExecutor();
		}
	}

	@Bean(name = "globalBsiService")
	public HttpInvokerProxyFactoryBean globalBsiService()
	{
		logger.debug("globalBsiService");
		StringBuilder url = new StringBuilder();
		url.append("http://");
		// If the property is missing, System.getProperty returns null and StringBuilder appends
		// the text "null" as the host. The same applies to the port on the next line.
		url.append(System.getProperty("cofac.http.server"));
		url.append(":");
		url.append(System.getProperty("cofac.http.port"));
		url.append("/remote/gloBsi");
		HttpInvokerProxyFactoryBean factoryBean = new HttpInvokerProxyFactoryBean();
		factoryBean.setServiceUrl(url.toString());
		// Because this is a factory bean, injection points asking for DataAccess receive the
		// generated proxy, not the HttpInvokerProxyFactoryBean itself.
		factoryBean.setServiceInterface(DataAccess.class);
		// This is the shared executor bean, so every proxy sends the same authentication and
		// enterprise header.
		factoryBean.setHttpInvokerRequestExecutor(authenticationHttpInvokerRequestExecutor());
		return factoryBean;
	}

	@Bean
	public HttpInvokerProxyFactoryBean readBsiService() {
		logger.debug("readBsiService");
		StringBuilder url = new StringBuilder();
		url.append("http://");
		url.append(System.getProperty("cofac.http.server"));
		url.append(":");
		url.append(System.getProperty("cofac.http.port"));
		url.append("/remote/reaBsi");

		HttpInvokerProxyFactoryBean factoryBean = new HttpInvokerProxyFactoryBean();
		factoryBean.setServiceUrl(url.toString());
		// Calls made on CatalogoDao are serialized and posted to /remote/reaBsi.
		factoryBean.setServiceInterface(CatalogoDao.class);
		factoryBean.setHttpInvokerRequestExecutor(authenticationHttpInvokerRequestExecutor());
		return factoryBean;
	}

	@Bean
	public HttpInvokerProxyFactoryBean writeBsiService() {
		logger.debug("writeBsiService");
		StringBuilder url = new StringBuilder();
				
		url.append("http://");
		url.append(System.getProperty("cofac.http.server"));
		url.append(":");
		url.append(System.getProperty("cofac.http.port"));
		url.append("/remote/wriBsi");
	
		HttpInvokerProxyFactoryBean factoryBean = new HttpInvokerProxyFactoryBean();
		factoryBean.setServiceUrl(url.toString());
		// Calls made on RecordService go to /remote/wriBsi.
		factoryBean.setServiceInterface(RecordService.class);
		factoryBean.setHttpInvokerRequestExecutor(authenticationHttpInvokerRequestExecutor());
		return factoryBean;
	}

	@Bean
	public HttpInvokerProxyFactoryBean impuestosBsiService() {
		logger.debug("impuestosBsiService");
		StringBuilder url = new StringBuilder();
				
		url.append("http://");
		url.append(System.getProperty("cofac.http.server"));
		url.append(":");
		url.append(System.getProperty("cofac.http.port"));
		url.append("/remote/impBsi");

		HttpInvokerProxyFactoryBean factoryBean = new HttpInvokerProxyFactoryBean();
		factoryBean.setServiceUrl(url.toString());
		// Calls made on IdListSource go to /remote/impBsi.
		factoryBean.setServiceInterface(IdListSource.class);
		factoryBean.setHttpInvokerRequestExecutor(authenticationHttpInvokerRequestExecutor());
		return factoryBean;
	}

	@Bean
	public HttpInvokerProxyFactoryBean reporteBsiService()
	{
		logger.debug("reporteBsiService");
		StringBuilder url = new StringBuilder();
				
		url.append("http://");
		url.append(System.getProperty("cofac.http.server"));
		url.append(":");
		url.append(System.getProperty("cofac.http.port"));
		url.append("/remote/repBsi");

		HttpInvokerProxyFactoryBean factoryBean = new HttpInvokerProxyFactoryBean();
		factoryBean.setServiceUrl(url.toString());
		// Calls made on ReportService2 go to /remote/repBsi.
		factoryBean.setServiceInterface(ReportService2.class);
		factoryBean.setHttpInvokerRequestExecutor(authenticationHttpInvokerRequestExecutor());
		return factoryBean;
	}
	
	@Bean
	public HttpInvokerProxyFactoryBean xdataBsiService()
	{
		logger.debug("xdataBsiService");
		StringBuilder url = new StringBuilder();
				
		url.append("http://");
		url.append(System.getProperty("cofac.http.server"));
		url.append(":");
		url.append(System.getProperty("cofac.http.port"));
		url.append("/remote/xdataBsi");

		HttpInvokerProxyFactoryBean factoryBean = new HttpInvokerProxyFactoryBean();
		factoryBean.setServiceUrl(url.toString());
		// Calls made on XdataFactory go to /remote/xdataBsi.
		factoryBean.setServiceInterface(XdataFactory.class);
		factoryBean.setHttpInvokerRequestExecutor(authenticationHttpInvokerRequestExecutor());
		return factoryBean;
	}

	@Bean
	public HttpInvokerProxyFactoryBean fetcherBsiService(){
		logger.debug("fetcherBsiService");
		StringBuilder url = new StringBuilder();
				
		url.append("http://");
		url.append(System.getProperty("cofac.http.server"));
		url.append(":");
		url.append(System.getProperty("cofac.http.port"));
		url.append("/remote/fetchBsi");

		HttpInvokerProxyFactoryBean factoryBean = new HttpInvokerProxyFactoryBean();
		factoryBean.setServiceUrl(url.toString());
		// Calls made on GenericQuerier go to /remote/fetchBsi.
		factoryBean.setServiceInterface(GenericQuerier.class);
		factoryBean.setHttpInvokerRequestExecutor(authenticationHttpInvokerRequestExecutor());
		return factoryBean;
	}

	@Bean
	@Scope
	@Lazy
	public RemoteClientEndpoint cofacRemotoEndPoint() {
		return new RemoteClientEndpoint();
	}
}
