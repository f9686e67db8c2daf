package com.belnovio.cofac.dao2;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.RemotoCategoriaDto;
import com.belnovio.cofac.dto.global.RemotoDto;
import com.belnovio.cofac.dto.global.RemotoEmpresaDto;
import com.belnovio.cofac.dto.global.RemotoSerieDto;

import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetailsService;

/**
 * Implementa el acceso a datos para las aplicaciones remotas.
 */
public interface RemotoDao extends BaseDao<RemotoDto>, UserDetailsService {
  /**
   * Autentica una aplicacion remota.
   *
   * @param authRequest La solicitud de autenticacion.
   * @return El resultado de la autenticacion.
   */
  Authentication authenticate(Authentication authRequest);

  /**
   * Guarda un remoto en BD.
   *
   * @param d La aplicacion remota.
   * @return El identificador unico del remoto en BD.
   */
  int save(RemotoDto d);

  /**
   * Actualiza un remoto en BD.
   *
   * @param d La aplicacion remota.
   */
  void update(RemotoDto d);

  /**
   * Remueve un remoto del sistema.
   *
   * @param id El identificador unico del remoto a borrar.
   */
  void deleteById(int id);

  /**
   * Actualiza la lista de categorias de un remoto.
   *
   * @param id              El identificador del remoto.
   * @param categorias      La lista de categorias.
   */
  void grantCategories(int id, List<String> categorias);

  /**
   * Valida las credenciales de un remoto.
   *
   * @param usuario     El nombre del remoto.
   * @param contrasenia La contrasenia del remoto.
   * @param rfc         El RFC.
   * @return Verdadero si las credenciales son validas.
   */
  boolean validateCredentials(String usuario, String contrasenia, String rfc);

  /**
   * Almacena el token de un remoto.
   *
   * @param id  El identificador unico del remoto.
   * @param jwt El token.
   */
  void setToken(int id, String jwt);

  /**
   * Asigna una empresa a un remoto.
   *
   * @param id        El identificador unico del remoto.
   * @param idEmpresa El identificador de la empresa.
   * @return El identificador de la asignacion creada.
   */
  int addEmpresa(int id, int idEmpresa);

  /**
   * Quita una empresa de un remoto.
   *
   * @param id El identificador de la empresa del remoto.
   */
  void removeEmpresa(int id);

  /**
   * Asigna una categoria a la empresa de un remoto.
   *
   * @param id        El identificador de la empresa del remoto.
   * @param categoria La categoria.
   * @return El identificador de la categoria asignada.
   */
  int addCategoria(int id, String categoria);

  /**
   * Quita una categoria de la empresa de un remoto.
   *
   * @param id El identificador de la categoria del remoto.
   */
  void removeCategoria(int id);

  /**
   * Quita una serie de la categoria de un remoto.
   *
   * @param id El identificador de la serie del remoto.
   */
  void removeSerie(int id);

  /**
   * Asigna una serie a la categoria de un remoto.
   *
   * @param id    El identificador de la categoria del remoto.
   * @param serie La serie.
   * @return El identificador de la serie asignada.
   */
  int addSerie(int id, String serie);

  /**
   * Obtiene las empresas de un remoto.
   *
   * @param id El identificador unico del remoto.
   * @return Las empresas del remoto.
   */
  List<RemotoEmpresaDto> findEmpresas(int id);

  /**
   * Obtiene las categorias de un remoto.
   *
   * @param id El identificador unico del remoto.
   * @return Las categorias del remoto.
   */
  List<RemotoCategoriaDto> findCategorias(int id);

  /**
   * Obtiene las series de un remoto.
   *
   * @param id El identificador unico del remoto.
   * @return Las series del remoto.
   */
  List<RemotoSerieDto> findSeries(int id);

  /**
   * Obtiene las empresas registradas.
   *
   * @return Las empresas.
   */
  List<EmpresaDto> findAllEmpresas();

  /**
   * Indica si un remoto tiene acceso a una empresa identificada por su RFC.
   *
   * @param idRemoto   El id. del remoto.
   * @param rfcEmpresa El RFC de la empresa.
   * @return Verdadero si el remoto tiene acceso a la empresa.
   */
  boolean hasAccess(int idRemoto, String rfcEmpresa);

  /**
   * Obtiene la lista de tokens de un remoto.
   *
   * @param id El id. unico del remoto
   * @return La lista de tokens.
   */
  List<String> findTokens(int id);

  /**
   * Obtiene la lista de tokens de un remoto para un nombre especificado.
   *
   * @param id     El id. unico del remoto
   * @param nombre El nombre.
   * @return La lista de tokens.
   */
  List<String> findTokensByName(int id, String nombre);

  /**
   * El puerto del servidor web local (el primer conector de Jetty), al que se conectan los remotos.
   *
   * @return El puerto.
   */
  int getPort();
}
