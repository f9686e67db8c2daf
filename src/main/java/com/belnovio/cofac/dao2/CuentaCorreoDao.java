package com.belnovio.cofac.dao2;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.global.CuentaCorreoDto;
import com.belnovio.cofac.dto.global.CuentaCorreoEmpresaDto;
import com.belnovio.cofac.dto.global.CuentaCorreoEmpresaUsuarioDto;
import com.belnovio.common.querier.Filter;

import java.util.List;

/**
 * Implementa el acceso a datos de la tabla de cuentas de correo.
 */
public interface CuentaCorreoDao extends BaseDao<CuentaCorreoDto> {
    /**
     * Guarda una cuenta de correo en el sistema.
     *
     * @param d La cuenta a almacenar.
     * @return El identificador de la cuenta en BD.
     */
    int save(CuentaCorreoDto d);

    /**
     * Actualiza una cuenta de correo almacenada previamente en el sistema.
     *
     * @param d La cuenta a almacenar.
     */
    void update(CuentaCorreoDto d);

    /**
     * Borra una cuenta de correo dado su identificador unico en BD.
     *
     * @param id El identificador de la cuenta a borrar.
     */
    void deleteById(int id);

    /**
     * Agrega una cuenta de correo a una empresa.
     *
     * @param idEmpresa      El id de la empresa.
     * @param idCuenta       El id de la cuenta.
     * @param firma          La firma a agregar en el correo para la empresa.
     * @param principal      Indica si se trata de la cuenta principal.
     * @return El identificador del registro.
     */
    int saveForCompany(int idEmpresa, int idCuenta, String firma, boolean principal);

    /**
     * Remueve las cuentas asociadas a una empresa.
     *
     * @param idEmpresa      El identificador de la empresa.
     */
    void deleteByCompany(int idEmpresa);

    /**
     * Agrega una cuenta de correo a un usuario.
     *
     * @param idUsuario El id del usuario.
     * @param origen    El origen del envio.
     * @param publica   Indica si la cuenta es publica.
     * @return El identificador del registro.
     */
    int saveForUser(int idUsuario, String origen, boolean publica);

    /**
     * Remueve las cuentas asociadas a un usuario.
     *
     * @param idUsuario El id del usuario.
     */
    void deactivate(int idUsuario);

    /**
     * Encuentra las cuentas de las empresas que cumplen con los criterios.
     *
     * @param filters La lista de criterios.
     * @return Las cuentas de correo.
     */
    List<CuentaCorreoEmpresaDto> findCompanyAccounts(List<Filter> filters);

    /**
     * Encuentra las cuentas de los usuarios que cumplen con los criterios.
     *
     * @param filters La lista de criterios.
     * @return Las cuentas de correo de los usuarios.
     */
    List<CuentaCorreoEmpresaUsuarioDto> findUserAccounts(List<Filter> filters);

    /**
     * Encuentra las cuentas de una empresa.
     *
     * @param idEmpresa El id de la empresa.
     * @return Las cuentas de correo.
     */
    List<CuentaCorreoDto> findByCompany(int idEmpresa);

    /**
     * Cifra la contrasenia de una cuenta de correo.
     *
     * @param password El texto con la contrasenia.
     * @param key      La llave de cifrado.
     * @return El texto con la contrasenia cifrada.
     */
    String encryptPassword(String password, byte[] key);

    /**
     * Envia un correo desde una cuenta.
     *
     * @param idCuenta    El identificador de la cuenta.
     * @param to          La direccion del destinatario.
     * @param subject     El asunto del correo.
     * @param body        El cuerpo del correo.
     * @param attachments Los adjuntos del correo.
     */
    void sendMailTo(int idCuenta, String to, String subject, String body, List<String> attachments);
}
