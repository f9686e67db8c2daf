/*
 * Saves one remote user and two companies through the global facade, then signs that user in once
 * per company, as the HTTP sign-in does. Each time, details built from a stub request naming the
 * company go to globalServiceBsi as an AuthenticationManager. The result is stored in
 * SecurityContextHolder, where AppContext and the company DAOs read it. Each test gets its own
 * contexts, with company ids from 910000, and stop() clears the security context before closing
 * them.
 */
package com.belnovio.cofac.spring.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.RemotoDto;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.spring.main.TestDataContexts;
import com.belnovio.common.util.EncryptionUtils;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * A request to /remote or /cofac acts on the company its Cofac-Enterprise header names: the HTTP
 * basic sign-in (security.xml) builds the request's details with cofacWebAuthenticationDetailsSource,
 * hands them to globalServiceBsi with the credentials and keeps what it returns as the request's
 * authentication, from which AppContext gives the company DAOs their company.
 */
class CofacWebAuthenticationDetailsTest {

	TestDataContexts contexts;
	DataAccess global;

	@BeforeEach
	void start() {
		contexts = new TestDataContexts("t20_detalles", 910_000);
		global = contexts.globalService();
	}

	@AfterEach
	void stop() throws Exception {
		// SecurityContextHolder keeps the authentication per thread by default. Without this, the
		// next test on the thread would start signed in.
		SecurityContextHolder.clearContext();
		contexts.close();
	}

	static HttpServletRequest request(String empresa) {
		// The proxy answers only getHeader("Cofac-Enterprise") and returns null for every other
		// call. So buildDetails may read nothing else, and a method with a primitive result would
		// throw.
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> "getHeader".equals(method.getName()) && "Cofac-Enterprise".equals(args[0]) ? empresa : null);
	}

	int empresa(String alias, String rfc) {
		EmpresaDto dto = new EmpresaDto();
		dto.setAlias(alias);
		dto.setRfc(rfc);
		dto.setNombre("Comercial " + alias);
		// The returned DTO carries the id the sequence assigned, which the request later names as
		// text.
		return global.saveEmpresaWithFlag(dto, true).getId();
	}

	@Test
	void aSignedInRequestReadsTheCompanyItNames() {
		RemotoDto remoto = new RemotoDto();
		remoto.setNombre("Sucursal Centro");
		remoto.setUsuario("centro");
		// The stored key is the MD5 of the password, while the token below carries it in plain.
		// Sign-in succeeds only if the manager hashes before comparing.
		remoto.setClave(EncryptionUtils.getMd5("s3creta"));
		global.saveRemoto(remoto);
		int norte = empresa("NORTE", "NOR010101AB1");
		int sur = empresa("SUR", "SUR020202CD2");
		AuthenticationManager manager = contexts.spring.getBean("globalServiceBsi", AuthenticationManager.class);

		// The same user signs in twice, naming a different company each time. AppContext must
		// follow the latest authentication, and the company's configuracion entry __004__ must
		// give back the RFC that company was created with.
		for (Object[] caso : new Object[][] { { norte, "NOR010101AB1" }, { sur, "SUR020202CD2" } }) {
			UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken("centro", "s3creta");
			token.setDetails(new CofacWebAuthenticationDetailsSource().buildDetails(request(caso[0].toString())));
			SecurityContextHolder.getContext().setAuthentication(manager.authenticate(token));
			assertEquals(caso[0], contexts.appContext().getEmpresaId());
			assertEquals(caso[1], contexts.empresa().configuracionDao().getString("__004__"));
		}
	}
}
