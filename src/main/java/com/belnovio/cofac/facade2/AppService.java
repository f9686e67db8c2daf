package com.belnovio.cofac.facade2;

import com.belnovio.cofac.Con.callbacks.Notifier;
import com.belnovio.cofac.dto.global.CfdiGeneradoDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.cofac.dto.global.support.ConsumoDtoSupport;
import com.belnovio.cofac.dto.global.support.PaqueteDtoSupport;
import com.belnovio.cofac.dto.global.support.PropietarioDtoSupport;
import com.belnovio.aux.base.NodeAccessors;
import com.belnovio.aux.base.VersionedComplement;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;

/**
 * Servicio de aplicación para datos generales.
 */
public interface AppService {
  /**
   * Obtiene el nombre de la empresa.
   *
   * @param nombre nombre de la empresa
   * @return nombre encontrado
   */
  String findCompanyName(final String nombre);

  /**
   * Obtiene el estado de la licencia.
   *
   * @return par de banderas de estado
   */
  Pair<Boolean, Boolean> checkStatus();

  /**
   * Indica si la licencia está activa.
   *
   * @return bandera de licencia activa
   */
  boolean isActive();

  /**
   * Registra el serial del paquete.
   *
   * @param serial número de serie
   */
  void reportPcidError(final String serial);

  /**
   * Realiza solicitud de activación del paquete.
   *
   * @param serial número de serie de la licencia
   * @param rfc    rfc del representante
   * @param nombre nombre del representante
   * @param email  correo contacto
   * @param movil  teléfono móvil
   * @return respuesta en formato json
   */
  JSONObject newInstallation(final String serial, final String rfc, final String nombre,
      final String email, final String movil);

  /**
   * Realiza solicitud de validación del paquete.
   *
   * @param serial número de serie de la licencia
   * @param rfc    rfc del representante
   * @param nombre nombre del representante
   * @return respuesta en formato json
   */
  JSONObject installFromBackup(final String serial, final String rfc, final String nombre);

  /**
   * Guarda el propietario del paquete de la licencia.
   *
   * @param dto datos del propietario
   */
  void registerClient(final PropietarioDtoSupport dto);

  /**
   * Obtiene el propietario del paquete de la licencia.
   *
   * @return datos del propietario
   */
  PropietarioDtoSupport getClient();

  /**
   * Obtiene la licencia indicada.
   *
   * @param id id o serial de la licencia
   * @return datos de la licencia
   */
  LicenciaDto registerLicense(final String id);

  /**
   * Lista las licencias junto con información adicional en json.
   *
   * @return licencias e información adicional
   */
  Pair<List<LicenciaDto>, JSONObject> getLicenses();

  /**
   * Obtiene la cantidad de registros de la entidad.
   *
   * @param entidad entidad a consultar
   * @return cantidad de registros
   */
  int getLicenseTimbresConsumed(final String entidad);

  /**
   * Reinicia las licencias.
   */
  void checkLicenseValid();

  /**
   * Obtiene el paquete de la licencia.
   *
   * @param id id del paquete de la licencia
   * @return datos del paquete de la licencia
   */
  PaqueteDtoSupport registerPackage(final String id);

  /**
   * Guarda la empresa.
   *
   * @param dto datos de la empresa
   */
  void createCompany(final EmpresaDto dto);

  /**
   * Guarda el CFDI generado.
   *
   * @param dto datos del CFDI generado
   */
  void createGeneratedCfdi(final CfdiGeneradoDto dto);

  /**
   * Obtiene la configuración en formato json.
   *
   * @return configuración en formato json
   */
  JSONObject stamper();

  /**
   * Obtiene un complemento con base en su id y el nodo indicado.
   *
   * @param id            identificador del elemento
   * @param nodeAccessors nodo de consulta
   * @return elemento encontrado
   */
  VersionedComplement stampCfdi(int id, NodeAccessors nodeAccessors);

  /**
   * Obtiene un complemento con base en su id y nombre.
   *
   * @param id     identificador del elemento
   * @param nombre nombre a utilizar para la búsqueda
   * @return elemento encontrado
   */
  VersionedComplement stampCfdi(int id, String nombre);

  /**
   * Devuelve una clave compuesta.
   *
   * @param nodeAccessors nodo de consulta
   * @return clave compuesta
   */
  String cancelCfdi(NodeAccessors nodeAccessors, String v1, final String v2, final String v3, final String v4, final String v5);

  /**
   * Genera un valor compuesto.
   *
   * @return valor compuesto
   */
  String cancelCfdi(String v1, String v2, String v3, String v4, String v5, String jsonVal);

  /**
   * Obtiene un complemento de licencia con base en su id y el nodo indicado.
   *
   * @param id            identificador del elemento
   * @param nodeAccessors nodo de consulta
   * @return elemento encontrado
   */
  VersionedComplement stampRetenciones(int id, NodeAccessors nodeAccessors);

  /**
   * Obtiene un complemento de licencia con base en su id y nombre.
   *
   * @param id     identificador del elemento
   * @param nombre nombre a utilizar para la búsqueda
   * @return elemento encontrado
   */
  VersionedComplement stampRetenciones(int id, String nombre);

  /**
   * Almacena un nodo como llave-valor textual.
   *
   * @param nodeAccessors nodo a almacenar
   * @param descripcion   descripción
   * @param depthLevel    nivel
   * @param key           clave para almacenar la información
   * @param val           valor del parametro
   */
  void respondCfdi(NodeAccessors nodeAccessors, final String descripcion, String depthLevel, final String key, final String val);

  /**
   * Obtiene la descripción de la licencia.
   *
   * @param nodeAccessors datos de la licencia
   * @return descripción del paquete
   */
  String cancelRetenciones(NodeAccessors nodeAccessors, final String vigente, final String fechaVencimiento, String titulo, final String office, final String prefijo);

  /**
   * Obtiene la descripción de la licencia con parámetros específicos.
   *
   * @return descripción con base en los parámetros
   */
  String cancelRetenciones(String office, final String prefijo, final String volumen, final String vigente, final String fechaVencimiento, final String descripcion);

  /**
   * Obtiene un valor textual con base en la clave indicada.
   *
   * @param key clave a consultar
   * @return valor encontrado
   */
  String getCancellationAcuse(final String key);

  /**
   * Obtiene las configuraciones del nodo indicado.
   *
   * @param nodeAccessors nodo a consultar
   * @return configuraciones
   */
  com.belnovio.aux.dispatch.Settings checkCfdi(NodeAccessors nodeAccessors);

  /**
   * Indica si el paquete de la licencia está habilitado.
   *
   * @return bandera si la licencia está habilitada
   */
  boolean isEnabled();

  /**
   * Obtiene los paquetes y consumos de la licencia.
   *
   * @param id id del paquete de la licencia
   * @return paquetes y consumos
   */
  Pair<List<PaqueteDtoSupport>, List<ConsumoDtoSupport>> getTimbresHistory(int id);

  /**
   * Obtiene el texto asociado al identificador.
   *
   * @return texto del id
   */
  String getIsrRetencionesTable(final int cantidadId);

  /**
   * Obtiene el texto asociado al código.
   *
   * @return texto del código
   */
  String getIsrProvisionesTable(final int desgloseId);

  /**
   * Obtiene el texto asociado al nombre.
   *
   * @return texto del nombre
   */
  String getIsrAnualTable(final int nivelId);

  /**
   * Obtiene el texto asociado a la clave.
   *
   * @return texto de la clave
   */
  String getSubsidioEmpleoTable(final int unidadId);

  /**
   * Obtiene el texto asociado a la etiqueta.
   *
   * @return texto de la etiqueta
   */
  String getSubsidioEmpleo2024Table(final int ventaId);

  /**
   * Obtiene el texto asociado a la etiqueta del paquete.
   *
   * @return texto de la etiqueta
   */
  String getSalarioMinimoTable(final int tagId);

  /**
   * Obtiene el texto asociado a la ranura.
   *
   * @return texto de la ranura
   */
  String getUmaTable(final int peso);

  /**
   * Obtiene el texto asociado al orden.
   *
   * @return texto del orden
   */
  String getUmiTable(final int depth);

  /**
   * Obtiene el texto asociado al grado.
   *
   * @return texto del grado
   */
  String getDiaFestivoTable(final int grado);

  /**
   * Obtiene la configuración en formato json.
   *
   * @return configuración en formato json
   */
  JSONObject getGoogleOauth2();

  /**
   * Obtiene la configuración en formato json con base en su nombre.
   *
   * @return configuración en formato json
   */
  JSONObject getCofacFiles(final String orden);

  /**
   * Obtiene un estatus junto con su marca de tiempo.
   *
   * @return estatus y marca de tiempo
   */
  Pair<String, Long> getActualizadorInfo();

  /**
   * Devuelve el valor de configuración con base en su nombre.
   *
   * @return contenido del campo de configuración
   */
  String downloadFormula(final String alcance);

  /**
   * Devuelve el valor de configuración indicado.
   *
   * @return contenido del campo de configuración
   */
  String downloadTemplate(final String clasificador);

  /**
   * Devuelve el valor de configuración en formato json.
   *
   * @return objeto json resultado
   */
  JSONObject newFrpConnection(final String fuente);

  /**
   * Notifica el estado indicado.
   *
   * @param content contenido a notificar
   */
  void closeReverseProxyConnection(final String content);

  /**
   * Construye un json combinando la información proporcionada.
   *
   * @param base          json inicial
   * @param errorCallback oyente del proceso
   * @return json con toda la información
   */
  JSONObject execute(JSONObject base, Notifier errorCallback);
}//AppService
