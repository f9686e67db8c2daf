/*
 * Creates remote users and the administrator's remote password through the global DataAccess, then
 * signs in through the globalServiceBsi bean used as a Spring AuthenticationManager. Stored
 * passwords are MD5 hashes while login sends the plain password, so the manager hashes what it
 * receives before comparing. Each failure maps to its own Spring exception: a wrong password to
 * BadCredentialsException, an unknown user to UsernameNotFoundException and a disabled one to
 * DisabledException. The last test puts the signed-in Authentication into SecurityContextHolder,
 * which the company listing reads.
 */
package com.belnovio.cofac.config.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.RemotoDto;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.spring.main.TestDataContexts;
import com.belnovio.common.util.EncryptionUtils;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * The sign-in of the remote users (CoFac Remoto and the REST clients) that the embedded web server
 * asks for with HTTP basic authentication on /remote and /cofac: security.xml hands the credentials
 * to the global facade bean globalServiceBsi ("### authenticate"), which checks them against the
 * remote users saved from the remote users screen ("### crearRemoto") and the administrator's
 * remote password, both stored as the MD5 of the password as their screens store them, and grants
 * ROL_REMOTO, the role both paths require.
 */
class RemotoServiceImplTest {

	TestDataContexts contexts;
	AuthenticationManager manager;
	DataAccess global;

	@BeforeEach
	void start() {
		contexts = new TestDataContexts("tests4_remoto", 894_000);
		manager = contexts.spring.getBean("globalServiceBsi", AuthenticationManager.class);
		global = contexts.globalService();
	}

	@AfterEach
	void stop() throws Exception {
		contexts.close();
	}

	/**
	 * Passes the plain password in an unauthenticated token; the result is the authenticated
	 * token, or an exception when sign-in fails.
	 */
	Authentication login(String usuario, String clave) {
		return manager.authenticate(new UsernamePasswordAuthenticationToken(usuario, clave));
	}

	static Set<String> roles(Authentication auth) {
		return auth.getAuthorities().stream().map(GrantedAuthority::getAuthority).collect(Collectors.toSet());
	}

	@Test
	void signsInRemoteUsersWithTheRemoteRole() {
		RemotoDto remoto = new RemotoDto();
		remoto.setNombre("Sucursal Centro");
		remoto.setUsuario("centro");
		remoto.setClave(EncryptionUtils.getMd5("s3creta"));
		global.saveRemoto(remoto);

		Authentication auth = login("centro", "s3creta");
		assertTrue(auth.isAuthenticated());
		assertEquals(Set.of("ROL_REMOTO", "ROL_TODO"), roles(auth));
		// Only the case of one letter differs and it is refused, so the comparison is exact.
		assertEquals("El usuario o la contraseña no coinciden",
				assertThrows(BadCredentialsException.class, () -> login("centro", "S3creta")).getMessage());
		// Sending the stored hash as the password fails, because it is hashed again before the
		// comparison.
		assertThrows(BadCredentialsException.class, () -> login("centro", EncryptionUtils.getMd5("s3creta")));
		assertThrows(UsernameNotFoundException.class, () -> login("norte", "s3creta"));
		// Saving the same DTO again counts as a second user with the same usuario and is refused.
		IllegalArgumentException repetido = assertThrows(IllegalArgumentException.class, () -> global.saveRemoto(remoto));
		assertEquals("El usuario ya está siendo utilizado", repetido.getMessage());
	}

	@Test
	void letsTheAdministratorInOnlyWithRemoteAccessOn() {
		// The administrator's password is stored as a hash under __065__ and counts only while
		// __064__ is true; with that flag off, even the right password fails.
		global.setText("__065__", EncryptionUtils.getMd5("admin-remoto"));
		global.setFlag("__064__", false);
		assertThrows(BadCredentialsException.class, () -> login("Administrador", "admin-remoto"));
		global.setFlag("__064__", true);
		assertEquals(Set.of("ROL_REMOTO", "ROL_TODO"), roles(login("Administrador", "admin-remoto")));
	}

	@Test
	void refusesADisabledUserUntilEnabledAgain() {
		RemotoDto remoto = new RemotoDto();
		remoto.setNombre("Sucursal Norte");
		remoto.setUsuario("norte");
		remoto.setClave(EncryptionUtils.getMd5("n0rte"));
		remoto.setDeshabilitado(true);
		// saveRemoto returns the new id, kept on the DTO so that updateRemoto edits this row.
		remoto.setId(global.saveRemoto(remoto));
		assertThrows(DisabledException.class, () -> login("norte", "n0rte"));
		// the remote users dialog saves an edit with no new password as a null key
		remoto.setClave(null);
		remoto.setDeshabilitado(false);
		// A null clave leaves the stored hash in place, which is why the original password still
		// signs in after the update.
		global.updateRemoto(remoto);
		assertTrue(login("norte", "n0rte").isAuthenticated());
	}

	@Test
	void listsOnlyTheCompaniesAssignedToASignedInRemoteUser() {
		int norte = global.saveEmpresaWithFlag(empresa("NORTE"), false).getId();
		global.saveEmpresaWithFlag(empresa("SUR"), false);
		RemotoDto remoto = new RemotoDto();
		remoto.setNombre("Sucursal Centro");
		remoto.setUsuario("centro");
		remoto.setClave(EncryptionUtils.getMd5("s3creta"));
		// Ties the saved remote user, by the id saveRemoto returns, to the NORTE company only.
		global.countPair(global.saveRemoto(remoto), norte);

		// listEmpresasActivas reads the current Authentication from SecurityContextHolder; the
		// finally clears it so the thread's context does not carry into other tests.
		SecurityContextHolder.getContext().setAuthentication(login("centro", "s3creta"));
		try {
			List<EmpresaDto> empresas = global.listEmpresasActivas();
			assertEquals(List.of("NORTE"), empresas.stream().map(EmpresaDto::getAlias).collect(Collectors.toList()));
		} finally {
			SecurityContextHolder.clearContext();
		}
	}

	static EmpresaDto empresa(String alias) {
		EmpresaDto dto = new EmpresaDto();
		dto.setAlias(alias);
		dto.setRfc("EKU9003173C9");
		dto.setNombre("Escuela Kemper Urgate");
		return dto;
	}
}
