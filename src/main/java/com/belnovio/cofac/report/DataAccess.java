/*
 * Declares the single data contract used by the report package: typed values kept under a String
 * name, save, update and delete calls for fiscal tables and SAT catalogs, generic reads driven by
 * a querier Query, and paged find and count pairs built from Filter and Order lists. Because it
 * extends FileService and Spring Security's AuthenticationManager, one implementation also serves
 * every file operation and the authenticate call. Most catalog methods fall into repeating groups,
 * and several signatures put two or more same-typed parameters side by side, so argument order is
 * the main thing the compiler cannot check for a caller.
 */
package com.belnovio.cofac.report;

import com.belnovio.cofac.report.file.FileService;
import com.belnovio.cofac.dto.common.ArchivoDto;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.common.ConfiguracionDto;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.EmpleadoEventoDtoSupport;
import com.belnovio.cofac.dto.empresa.support.ContraseniaEventoDtoSupport;
import com.belnovio.cofac.dto.global.AddendaDto;
import com.belnovio.cofac.dto.global.Articulo69Dto;
import com.belnovio.cofac.dto.global.AuditoriaDto;
import com.belnovio.cofac.dto.global.CertificadoPacDto;
import com.belnovio.cofac.dto.global.CertificadoSatDto;
import com.belnovio.cofac.dto.global.CfdiGeneradoDto;
import com.belnovio.cofac.dto.global.CsdEmitidoDto;
import com.belnovio.cofac.dto.global.CuentaCorreoDto;
import com.belnovio.cofac.dto.global.CuentaCorreoEmpresaDto;
import com.belnovio.cofac.dto.global.CuentaCorreoEmpresaUsuarioDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.FoliosCfdEmitidoDto;
import com.belnovio.cofac.dto.global.LeyendaFiscalDto;
import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.dto.global.RegistroImportacionDto;
import com.belnovio.cofac.dto.global.RemotoCategoriaDto;
import com.belnovio.cofac.dto.global.RemotoDto;
import com.belnovio.cofac.dto.global.RemotoEmpresaDto;
import com.belnovio.cofac.dto.global.RemotoSerieDto;
import com.belnovio.cofac.dto.global.UmaDto;
import com.belnovio.cofac.dto.global.cfdi.CodigoAgrupadorSatDto;
import com.belnovio.cofac.dto.global.cfdi.CodigoPostalSatDto;
import com.belnovio.cofac.dto.global.cfdi.CodigoTransporteAereoSatDto;
import com.belnovio.cofac.dto.global.cfdi.ColoniaSatDto;
import com.belnovio.cofac.dto.global.cfdi.ConfigAutotransporteSatDto;
import com.belnovio.cofac.dto.global.cfdi.DerechosDePasoSatDto;
import com.belnovio.cofac.dto.global.cfdi.EstacionSatDto;
import com.belnovio.cofac.dto.global.cfdi.FraccionArancelariaSatDto;
import com.belnovio.cofac.dto.global.cfdi.LocalidadSatDto;
import com.belnovio.cofac.dto.global.cfdi.MaterialPeligrosoSatDto;
import com.belnovio.cofac.dto.global.cfdi.MunicipioSatDto;
import com.belnovio.cofac.dto.global.cfdi.NumAutorizacionAgenteNavieroSatDto;
import com.belnovio.cofac.dto.global.cfdi.ProductoServicioCartaPorteSatDto;
import com.belnovio.cofac.dto.global.cfdi.ProductoServicioSatDto;
import com.belnovio.cofac.dto.global.cfdi.SolicitudDescargaSatDto;
import com.belnovio.cofac.dto.global.cfdi.SubtipoRemolqueSatDto;
import com.belnovio.cofac.dto.global.cfdi.UnidadMedidaSatDto;
import com.belnovio.cofac.dto.global.cfdi.UnidadPesoSatDto;
import com.belnovio.cofac.dto.global.fiscal.DiaFestivoDto;
import com.belnovio.cofac.dto.global.fiscal.InpcDto;
import com.belnovio.cofac.dto.global.fiscal.IsrAnualDto;
import com.belnovio.cofac.dto.global.fiscal.IsrProvisionesDto;
import com.belnovio.cofac.dto.global.fiscal.IsrRetencionesDto;
import com.belnovio.cofac.dto.global.fiscal.SalarioMinimoDto;
import com.belnovio.cofac.dto.global.fiscal.SubsidioEmpleo2024Dto;
import com.belnovio.cofac.dto.global.fiscal.SubsidioEmpleoDto;
import com.belnovio.cofac.dto.global.fiscal.TablaVacacionesDto;
import com.belnovio.cofac.dto.global.fiscal.TipoCambioDto;
import com.belnovio.cofac.dto.global.fiscal.UmiDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.querier.Query;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.Closure;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.security.authentication.AuthenticationManager;

/**
 * An implementing class must supply authenticate from AuthenticationManager and every FileService
 * method besides the methods below, so replacing the implementation means covering all three
 * contracts.
 */
public interface DataAccess
        extends FileService,
        AuthenticationManager {

    /**
     * Takes no arguments, so it acts on state the implementation holds rather than on any named
     * record or id.
     */
    void flush();

    /**
     * First of nine setters that share the same String name key, each taking one value kind: int,
     * boolean, String, java.util.Date, LocalDate, LocalDateTime, BigDecimal, org.json JSONObject
     * and JSONArray; removeKey takes the same key.
     */
    void setInt(
            String name,
            int value
    );

    void setFlag(
            String name,
            boolean value
    );

    void setText(
            String name,
            String value
    );

    /**
     * Takes the legacy java.util.Date, while setLocalDate and setDateTime take java.time types, so
     * the caller picks the setter by the type it already holds.
     */
    void setDate(
            String name,
            Date value
    );

    void setLocalDate(
            String name,
            LocalDate value
    );

    /**
     * Its reading side among the lookups below is findLocalDateTimeByName, which takes the same
     * kind of String name.
     */
    void setDateTime(
            String name,
            LocalDateTime value
    );

    void setDecimal(
            String name,
            BigDecimal value
    );

    void setJsonObject(
            String name,
            JSONObject object
    );

    void setJsonArray(
            String name,
            JSONArray array
    );

    /**
     * Takes only the key, so it applies whatever the value kind that was set under that name.
     */
    void removeKey(
            String name
    );

    /**
     * Takes a file name and the raw bytes and returns an int, unlike saveBytesAt, which takes an
     * int id plus a Date and returns nothing.
     */
    int storeBytes(
            String fileName,
            byte[] data
    );

    void deleteById(
            int id
    );

    /**
     * Each row comes back as an untyped Object array, so the caller must know the position and
     * type of every column it reads.
     */
    List<Object[]> listRows();

    void saveBytesAt(
            int id,
            Date date,
            byte[] data
    );

    /**
     * Returns a CertificadoSatDto instead of void, so callers should carry on with the returned
     * value; this signature does not fix whether it is the same instance as dto.
     */
    CertificadoSatDto attachSatFile(
            CertificadoSatDto dto,
            ArchivoDto file
    );

    void removeByName(
            String name
    );

    /**
     * Same shape as attachSatFile, but for a CertificadoPacDto and its ArchivoDto.
     */
    CertificadoPacDto attachPacFile(
            CertificadoPacDto dto,
            ArchivoDto file
    );

    void removeByCode(
            String name
    );

    /**
     * Closure is the raw Apache Commons Collections interface whose execute takes an Object, so
     * whatever the implementation hands it arrives without a compile-time type and needs a cast
     * inside the closure.
     */
    void applyToCsdEmitidos(
            List<CsdEmitidoDto> dtos,
            Closure closure
    );

    /**
     * Uses the same untyped Closure as applyToCsdEmitidos, here alongside a list of
     * FoliosCfdEmitidoDto.
     */
    void applyToFolios(
            List<FoliosCfdEmitidoDto> dtos,
            Closure closure
    );

    /**
     * Starts the triple pattern for fiscal tables: save takes the DTO and returns an int, update
     * takes the whole DTO and returns nothing, delete takes an int id. IsrProvisiones, IsrAnual,
     * both SubsidioEmpleo tables, SalarioMinimo, DiaFestivo, TablaVacaciones and LeyendaFiscal
     * repeat it.
     */
    int saveIsrRetencion(IsrRetencionesDto dto);

    void updateIsrRetencion(IsrRetencionesDto dto);

    void deleteIsrRetencion(
            int id
    );

    int saveIsrProvision(IsrProvisionesDto dto);

    void updateIsrProvision(IsrProvisionesDto dto);

    void deleteIsrProvision(
            int id
    );

    int saveIsrAnual(IsrAnualDto dto);

    void updateIsrAnual(IsrAnualDto dto);

    void deleteIsrAnual(
            int id
    );

    int saveSubsidioEmpleo(SubsidioEmpleoDto dto);

    void updateSubsidioEmpleo(SubsidioEmpleoDto dto);

    void deleteSubsidioEmpleo(
            int id
    );

    /**
     * SubsidioEmpleo2024Dto is a separate DTO with its own save, update, delete, find and count
     * methods, so changes to SubsidioEmpleoDto handling do not carry over to it.
     */
    int saveSubsidioEmpleo2024(SubsidioEmpleo2024Dto dto);

    void updateSubsidioEmpleo2024(SubsidioEmpleo2024Dto dto);

    void deleteSubsidioEmpleo2024(
            int id
    );

    int saveSalarioMinimo(SalarioMinimoDto dto);

    void updateSalarioMinimo(SalarioMinimoDto dto);

    void deleteSalarioMinimo(
            int id
    );

    /**
     * Uma and Umi depart from the triple: save returns void and no update method is declared, so
     * the interface offers only save and delete for these rows.
     */
    void saveUma(UmaDto dto);

    void deleteUma(
            int id
    );

    void saveUmi(UmiDto dto);

    void deleteUmi(
            int id
    );

    int saveDiaFestivo(DiaFestivoDto dto);

    void updateDiaFestivo(DiaFestivoDto dto);

    void deleteDiaFestivo(
            int id
    );

    /**
     * Takes a start and an end LocalDate; countFestivosBetween takes the same pair, so a caller
     * can count a range before deleting it.
     */
    void deleteDiasFestivosBetween(LocalDate start, LocalDate end);

    /**
     * TipoCambio has an int-returning save and a delete but no update in this interface.
     */
    int saveTipoCambio(TipoCambioDto dto);

    void deleteTipoCambio(
            int id
    );

    int countFestivosBetween(LocalDate start, LocalDate end);

    /**
     * Inpc rows are saved without a returned int; besides the filter-based find they can be looked
     * up by LocalDate or by YearMonth.
     */
    void saveInpc(InpcDto dto);

    void deleteInpc(
            int id
    );

    /**
     * Uses the same LocalDate start and end pair as countFestivosBetween.
     */
    int countInpcsBetween(LocalDate start, LocalDate end);

    int saveTablaVacaciones(TablaVacacionesDto dto);

    void updateTablaVacaciones(TablaVacacionesDto dto);

    void deleteTablaVacaciones(
            int id
    );

    /**
     * Articulo69 rows are only saved as a whole list; no single-row save or delete by id is
     * declared.
     */
    void saveArticulos69(
            List<Articulo69Dto> dtos
    );

    int saveLeyenda(LeyendaFiscalDto dto);

    void updateLeyenda(LeyendaFiscalDto dto);

    void deleteLeyenda(
            int id
    );

    /**
     * Takes two Strings and returns an int, while updateAddenda takes that int plus a key and
     * value pair, so an addenda can be created first and then changed one key at a time.
     */
    int createAddenda(
            String version,
            String addendaKey
    );

    void updateAddenda(
            int id,
            String key,
            String value
    );

    void deleteRegistro(
            int id
    );

    /**
     * One of three id-keyed setters, with setListForId and setStringForId, that differ only in the
     * content type stored for the int id.
     */
    void setJsonForId(
            int id,
            JSONArray content
    );

    /**
     * Returns an EmpresaDto rather than an int, so callers keep the returned object instead of
     * reading an id.
     */
    EmpresaDto saveEmpresaWithFlag(
            EmpresaDto dto, boolean flag
    );

    void updateEmpresa(
            EmpresaDto dto
    );

    void deleteEmpresa(
            int id
    );

    /**
     * Moneda rows are keyed by a String code: delete, find and exists all take that code, unlike
     * the int ids used by most tables here.
     */
    MonedaDto saveMoneda(MonedaDto dto);

    void updateMoneda(MonedaDto dto);

    void deleteMonedaByCode(
            String code
    );

    /**
     * Two delete methods take an int for correo accounts, deleteCuentaCorreo and
     * deleteCuentaCorreoById; their behavior is set by the implementation.
     */
    int saveCuentaCorreo(CuentaCorreoDto dto);

    void updateCuentaCorreo(CuentaCorreoDto dto);

    void deleteCuentaCorreo(
            int id
    );

    /**
     * remotoId and empresaId are both int, so swapping them compiles silently; countPair and
     * existsPair take the same two ints in the same order.
     */
    int saveWithFlags(
            int remotoId,
            int empresaId,
            String config,
            boolean active
    );

    void deleteCuentaCorreoById(int id);

    /**
     * Pairs with deleteKeyedFlag, which removes by the int id alone.
     */
    int saveKeyedFlag(
            int id,
            String name,
            boolean active
    );

    void deleteKeyedFlag(int id);

    /**
     * Builds a String from a directory name and raw content bytes; the String's form is set by the
     * implementation.
     */
    String buildFileToken(String directory, byte[] content);

    /**
     * Carries codes twice, once as one String and once as a List of String, so callers must fill
     * both parameters.
     */
    void saveRecordWithList(
            int id,
            String name,
            String series,
            String codes,
            List<String> codes2
    );

    /**
     * Saves return nothing here; the registros are read back through the paged find and count pair
     * below.
     */
    void saveRegistroImportacion(
            RegistroImportacionDto dto
    );

    /**
     * Auditoria rows are saved with no returned id, deleted by int id, and checked through
     * existsByThreeKeys with three Strings.
     */
    void saveAuditoria(
            AuditoriaDto dto
    );

    /**
     * Remoto follows the save, update and delete triple, and its related empresa, serie and
     * categoria rows are listed by the remoto's int id.
     */
    int saveRemoto(RemotoDto dto);

    void updateRemoto(RemotoDto dto);

    void deleteRemotoById(
            int id
    );

    void setListForId(
            int id,
            List<String> listSupport
    );

    void setStringForId(
            int id,
            String content
    );

    /**
     * Returns an int count, while existsPair takes the same two ints and returns a boolean.
     */
    int countPair(
            int remotoId,
            int empresaId
    );

    void deleteRemotoEmpresa(int id);

    int countByIdAndName(int id, String nombre);

    void deleteRemotoSerie(int id);

    int countByIdAndCode(int id, String categoria);

    void deleteRemotoCategoria(
            int id
    );

    /**
     * Takes two LocalDateTime bounds between a String code and a version String; both bounds share
     * a type, so their order is not checked by the compiler.
     */
    int countBetweenDates(
            int remotoId,
            String code,
            LocalDateTime date,
            LocalDateTime date2,
            String version
    );

    /**
     * Mixes a currency code String, another code, an int emitido and a List of messages; the two
     * leading Strings can be swapped without a compile error.
     */
    void saveRecordWithCodes(
            int id,
            String codigoDivisa,
            String code,
            int emitido,
            List<String> msg
    );

    void deleteByIdAndName(
            int id,
            String code
    );

    /**
     * Four int parameters in a row, so the compiler cannot catch a misordered call; pass them as
     * empresaId, addendaId, reportId, id.
     */
    void updateSlots(
            int empresaId,
            int addendaId,
            int reportId,
            int id
    );

    void deleteAuditoria(int id);

    /**
     * Both checks take a single String and return a boolean, so a caller only learns pass or fail,
     * not a reason.
     */
    boolean isValidCertificate(String value);

    boolean isActiveLicense(String value);

    /**
     * ConceptoNomina follows the save, update and delete triple, with the int returned by save.
     */
    int saveConceptoNomina(
            ConceptoNominaDto dto
    );

    void updateConceptoNomina(
            ConceptoNominaDto dto
    );

    void deleteConceptoNomina(
            int id
    );

    /**
     * PeriodoNomina rows are only saved as a list; no single save, update or delete is declared.
     */
    void savePeriodosNomina(
            List<PeriodoNominaDto> dtoList
    );

    /**
     * Both values are int, so their order must match what the reader of that key expects.
     */
    void setIntPair(String key, int value1, int value2);

    /**
     * Six parameters with three ints, offset, recordId and cdId, so argument order matters; cdId
     * is the same name used by listNombresRemoto and listValoresRemoto.
     */
    int saveRecordWithDate(int recordId, String code, Date date, int offset, String user, int cdId);

    void updateRecordField(int id, String sourceRef);

    /**
     * Boolean form of countPair for the same remotoId and empresaId pair.
     */
    boolean existsPair(int remotoId, int empresaId);

    /**
     * Sets an int flags value for the given id; the meaning of individual bits is left to the
     * implementation.
     */
    void markPair(int id, int flags);

    // Save codigoAgrupador
    void saveCodigosAgrupador(List<CodigoAgrupadorSatDto> codigoAgrupadoresList);

    /**
     * Starts the SAT catalog pattern: a list save, a single save and a delete by String code;
     * ProductoServicio, UnidadMedida, NumAutorizacion, CodigoTransporteAereo and DerechoDePaso
     * have no list save here.
     */
    void saveCodigoAgrupador(CodigoAgrupadorSatDto codigoAgrupador);

    void deleteCodigoAgrupadorByCode(String code);

    // Save localidades
    void saveLocalidades(List<LocalidadSatDto> localidadList);

    void saveLocalidad(LocalidadSatDto localidad);

    /**
     * Localidad entries are deleted by a two-String key with the entity first and the code second.
     */
    void deleteLocalidadEntry(String idEntidadPais, String code);

    // Save colonias
    void saveColonias(List<ColoniaSatDto> coloniaList);

    void saveColonia(ColoniaSatDto colonia);

    /**
     * Colonia takes the code first and the municipio id second, the opposite order from
     * deleteLocalidadEntry, so check the order when copying a call.
     */
    void deleteColoniaEntry(String code, String idMunicipio);

    void saveMunicipios(List<MunicipioSatDto> municipiosList);

    void saveMunicipio(MunicipioSatDto municipio);

    /**
     * Municipio entries are removed by the municipio id plus the state id, both Strings.
     */
    void deleteMunicipioEntry(String id, String stateId);

    void saveCodigosPostales(List<CodigoPostalSatDto> codigosPostalesList);

    void saveCodigoPostal(CodigoPostalSatDto codigoPostal);

    /**
     * A second delete for codigos postales, deleteCodigoPostalEntry, takes an id String instead of
     * a code.
     */
    void deleteCodigoPostal(String code);

    void saveProductoServicio(ProductoServicioSatDto productoServicio);

    void deleteProductoServicio(String clave);

    void saveUnidadMedida(UnidadMedidaSatDto unidadMedida);

    void deleteUnidadMedida(String clave);

    void saveProductosServicioCartaPorte(List<ProductoServicioCartaPorteSatDto> productosServicioCartaPorteList);

    void saveProductoServicioCartaPorte(ProductoServicioCartaPorteSatDto productoServicioCartaPorte);

    void deleteProductoServicioCartaPorte(String clave);

    void saveUnidadesPeso(List<UnidadPesoSatDto> unidadesPesoList);

    void saveUnidadPeso(UnidadPesoSatDto unidadPeso);

    void deleteUnidadPeso(String clave);

    void saveEstaciones(List<EstacionSatDto> estacionesList);

    void saveEstacion(EstacionSatDto estacion);

    void deleteEstacion(String clave);

    void saveMaterialesPeligrosos(List<MaterialPeligrosoSatDto> materialesPeligrososList);

    void saveMaterialPeligroso(MaterialPeligrosoSatDto materialPeligroso);

    void deleteMaterialPeligroso(String clave);

    // Save Config Autotransporte
    void saveConfigsAutotransporte(List<ConfigAutotransporteSatDto> configAutotransporteList);

    void saveConfigAutotransporte(ConfigAutotransporteSatDto configAutotransporte);

    /**
     * SubtipoRemolque rows are saved singly or as a list and deleted by their String clave.
     */
    void deleteSubtipoRemolque(String clave);

    void saveSubtiposRemolque(List<SubtipoRemolqueSatDto> subtiposRemolqueList);

    void saveSubtipoRemolque(SubtipoRemolqueSatDto subtipoRemolque);

    /**
     * Takes the authorization number itself as the key, not a clave.
     */
    void deleteNumAutorizacion(String numAutorizacion);

    void saveNumAutorizacion(NumAutorizacionAgenteNavieroSatDto numAutorizacionAgenteNaviero);

    void deleteCodigoTransporteAereo(String clave);

    void saveCodigoTransporteAereo(CodigoTransporteAereoSatDto codigoTransporteAereo);

    void deleteDerechoDePaso(String clave);

    void saveDerechoDePaso(DerechosDePasoSatDto derechosDePaso);

    /**
     * Removes a ConfigAutotransporte by its String clave, matching the list and single saves
     * declared above.
     */
    void deleteConfigAutotransporte(String clave);

    void saveFraccionesArancelarias(List<FraccionArancelariaSatDto> fraccionesArancelariasList);

    void saveFraccionArancelaria(FraccionArancelariaSatDto fraccionArancelaria);

    void deleteFraccionArancelaria(String clave);

    /**
     * Takes no arguments, so it cannot target one catalog or key.
     */
    void clearCache();

    void deleteCodigoPostalEntry(String idCp);

    /**
     * Writes through a querier Query and returns void, so no affected-row count reaches the
     * caller.
     */
    void runUpdate(Query query);

    <T> T queryOne(Query query, RowMapper<T> mapper);

    <T> List<T> queryList(Query query, RowMapper<T> mapper);

    /**
     * One scalar reader per result type, from int through Duration, each running a Query that
     * yields a single value.
     */
    int queryInt(Query query);

    String queryString(Query query);

    boolean queryBoolean(Query query);

    /**
     * Returns java.util.Date, while the next readers return java.time types for the same kind of
     * query.
     */
    java.util.Date queryDate(Query query);

    LocalDate queryLocalDate(Query query);

    LocalDateTime queryLocalDateTime(Query query);

    LocalTime queryLocalTime(Query query);

    Duration queryDuration(Query query);

    /**
     * Takes no arguments, so it returns the one licencia the implementation resolves.
     */
    LicenciaDto findLicencia();

    String getSessionToken();

    String getServerKey();

    /**
     * Returns every configuracion with no filter or paging.
     */
    List<ConfiguracionDto> listConfiguraciones();

    /**
     * countByName returns an int and existsByName a boolean for the same String name.
     */
    int countByName(String nombre);

    boolean existsByName(String nombre);

    String findNameToken(String nombre);

    /**
     * The typed readers from here to findJsonArrayByName take a single name and return one value
     * kind each, matching the typed setters above.
     */
    java.util.Date findDateByName(String nombre);

    LocalDate findLocalDateByName(String nombre);

    LocalDateTime findLocalDateTimeByName(String name);

    BigDecimal findDecimalByName(String nombre);

    JSONObject findJsonObjectByName(String nombre);

    JSONArray findJsonArrayByName(String name);

    /**
     * SAT certificates are listed whole with no paging, and a single one is found by a String.
     */
    List<CertificadoSatDto> listCertificadosSat();

    CertificadoSatDto findCertificadoSat(String parameters);

    /**
     * Each count takes the same List<Filter> as its find. A pager can pass one filter list to both
     * to get a page and its total.
     */

    List<CertificadoPacDto> findCertificadosPac(
            List<Filter> filters,
            List<Order> orders,
            int firstResult,
            int maxResults
    );

    /**
     * Looks up by a String code, while the other single finds below take a filter list.
     */
    CertificadoPacDto findCertificadoPac(String code);

    int countCertificadosPac(List<Filter> filters);

    /**
     * firstResult and maxResults are plain ints set by the caller; the Order list sets the sorting
     * of the page.
     */
    List<CsdEmitidoDto> findCsdEmitidos(
            List<Filter> filters,
            List<Order> orders,
            int firstResult,
            int maxResults
    );

    /**
     * Takes the id as a String, not an int.
     */
    CsdEmitidoDto findCsdEmitido(String id);

    int countCsdEmitidos(List<Filter> filters);

    List<FoliosCfdEmitidoDto> findFoliosCfdEmitidos(
            List<Filter> filters,
            List<Order> orders,
            int firstResult,
            int maxResults
    );

    /**
     * Finds folios by a code plus minimo and maximo ints and a name, with no Filter list or
     * paging.
     */
    List<FoliosCfdEmitidoDto> findFoliosCfdEmitidosByRange(
            String code,
            int minimo,
            int maximo,
            String nombre
    );

    int countFoliosCfdEmitidos(List<Filter> filters);

    List<IsrRetencionesDto> findIsrRetenciones(
            List<Filter> filters,
            List<Order> orders,
            int firstResult,
            int maxResults
    );

    /**
     * Takes a filter list yet returns one DTO; how several matches resolve depends on the
     * implementation.
     */
    IsrRetencionesDto findIsrRetencion(List<Filter> filters);

    int countIsrRetenciones(List<Filter> filters);

    List<IsrProvisionesDto> findIsrProvisiones(
            List<Filter> filters,
            List<Order> orders,
            int firstResult,
            int maxResults
    );

    IsrProvisionesDto findIsrProvision(List<Filter> filters);

    int countIsrProvisiones(List<Filter> filters);

    List<IsrAnualDto> findIsrAnuales(
            List<Filter> filters,
            List<Order> orders,
            int firstResult,
            int maxResults
    );

    IsrAnualDto findIsrAnual(List<Filter> filters);

    int countIsrAnuales(List<Filter> filters);

    List<SubsidioEmpleoDto> findSubsidiosEmpleo(
            List<Filter> filters,
            List<Order> orders,
            int firstResult,
            int maxResults
    );

    SubsidioEmpleoDto findSubsidioEmpleo(List<Filter> filters);

    int countSubsidiosEmpleo(List<Filter> filters);

    List<SubsidioEmpleo2024Dto> findSubsidiosEmpleo2024(
            List<Filter> filters,
            List<Order> orders,
            int firstResult,
            int maxResults
    );

    SubsidioEmpleo2024Dto findSubsidioEmpleo2024(List<Filter> filters);

    int countSubsidiosEmpleo2024(List<Filter> filters);

    List<SalarioMinimoDto> findSalariosMinimos(
            List<Filter> filters,
            List<Order> orders,
            int firstResult,
            int maxResults
    );

    SalarioMinimoDto findSalarioMinimo(List<Filter> filters);

    int countSalariosMinimos(List<Filter> filters);

    List<UmaDto> findUmas(
            List<Filter> filters,
            List<Order> orders,
            int firstResult,
            int maxResults
    );

    UmaDto findUma(List<Filter> filters);

    int countUmas(List<Filter> filters);

    List<UmiDto> findUmis(
            List<Filter> filters,
            List<Order> orders,
            int firstResult,
            int maxResults
    );

    UmiDto findUmi(List<Filter> filters);

    int countUmis(List<Filter> filters);

    List<DiaFestivoDto> findDiasFestivos(
            List<Filter> filters,
            List<Order> orders,
            int firstResult,
            int maxResults
    );

    DiaFestivoDto findDiaFestivo(List<Filter> filters);

    int countDiasFestivos(List<Filter> filters);

    List<TipoCambioDto> findTiposCambio(
            List<Filter> filters,
            List<Order> orders,
            int firstResult,
            int maxResults
    );

    TipoCambioDto findTipoCambio(List<Filter> filters);

    /**
     * Two direct Inpc lookups: one by a LocalDate and one by a YearMonth.
     */
    InpcDto findInpcByDate(LocalDate date);

    InpcDto findInpcByMonth(YearMonth month);

    int countTiposCambio(List<Filter> filters);

    List<InpcDto> findInpcs(
            List<Filter> filters,
            List<Order> orders,
            int firstResult,
            int maxResults
    );

    InpcDto findInpc(List<Filter> filters);

    int countInpcs(List<Filter> filters);

    List<TablaVacacionesDto> findTablasVacaciones(
            List<Filter> filters,
            List<Order> orders,
            int firstResult,
            int maxResults
    );

    TablaVacacionesDto findTablaVacaciones(List<Filter> filters);

    /**
     * Returns all codes as plain Strings with no filter.
     */
    List<String> listCodes();

    /**
     * Both Articulo69 date lookups take an int and a java.util.Date range, named relations here
     * and maxCodigos in listArticulos69ByPeriod.
     */
    List<Articulo69Dto> findArticulos69ByDates(int relations, Date startDate, Date endDate);

    List<Articulo69Dto> listArticulos69ByPeriod(int maxCodigos, Date fechaDesde, Date fechaHasta);

    int countTablasVacaciones(List<Filter> filters);

    List<Articulo69Dto> findArticulos69(
            List<Filter> filters,
            List<Order> orders,
            int firstResult,
            int maxResults
    );

    Articulo69Dto findArticulo69(List<Filter> filters);

    int countArticulos69(List<Filter> filters);

    List<LeyendaFiscalDto> findLeyendas(
            List<Filter> filters,
            List<Order> orders,
            int firstResult,
            int maxResults
    );

    LeyendaFiscalDto findLeyenda(List<Filter> filters);

    /**
     * Lists every addenda with no filter or paging.
     */
    List<AddendaDto> listAddendas();

    /**
     * Returns a JSONArray for one empresa id, not an EmpresaDto.
     */
    JSONArray buildEmpresaJson(
            int empresaId
    );

    /**
     * Boolean check by the same String code that findMonedaByCode takes.
     */
    boolean existsMonedaByCode(
            String clave
    );

    EmpresaDto findEmpresa(
            int id
    );

    List<EmpresaDto> listEmpresas();

    MonedaDto findMonedaByCode(
            String id
    );

    List<MonedaDto> listMonedas();

    /**
     * A second list method beside listMonedas, with no parameters to narrow it.
     */
    List<MonedaDto> listMonedasActivas();

    int countLeyendas(List<Filter> filters);

    List<CuentaCorreoDto> findCuentasCorreo(
            List<Filter> filters,
            List<Order> orders,
            int firstResult,
            int maxResults
    );

    CuentaCorreoDto findCuentaCorreo(List<Filter> filters);

    /**
     * Takes filters only, with no Order list and no paging, so all matches come back at once.
     */
    List<CuentaCorreoEmpresaDto> findCuentasCorreoEmpresa(List<Filter> filters);

    List<CuentaCorreoEmpresaUsuarioDto> findCuentasCorreoEmpresaUsuario(List<Filter> filters);

    /**
     * Returns CuentaCorreoDto items for an int id, not CuentaCorreoEmpresaDto.
     */
    List<CuentaCorreoDto> listCuentasCorreoEmpresa(
            int id
    );

    int countCuentasCorreo(List<Filter> filters);

    List<RegistroImportacionDto> findRegistrosImportacion(
            List<Filter> filters,
            List<Order> orders,
            int firstResult,
            int maxResults
    );

    int countRegistrosImportacion(List<Filter> filters);

    List<AuditoriaDto> findAuditorias(
            List<Filter> filters,
            List<Order> orders,
            int firstResult,
            int maxResults
    );

    /**
     * All three keys are Strings, so their order must be kept by the caller.
     */
    boolean existsByThreeKeys(
            String id,
            String name,
            String err
    );

    int countAuditorias(List<Filter> filters);

    List<RemotoDto> findRemotos(
            List<Filter> filters,
            List<Order> orders,
            int firstResult,
            int maxResults
    );

    RemotoDto findRemoto(List<Filter> filters);

    /**
     * The three remoto lists take one int id and return empresa, categoria and serie rows.
     */
    List<RemotoEmpresaDto> listRemotoEmpresas(
            int id
    );

    List<RemotoCategoriaDto> listRemotoCategorias(
            int id
    );

    List<RemotoSerieDto> listRemotoSeries(
            int id
    );

    /**
     * Counts empresas with no filter, unlike the filter-based counts.
     */
    int countEmpresas();

    List<EmpresaDto> listEmpresasActivas();

    /**
     * Both remoto value lookups take cdId, and listValoresRemoto narrows it by a config String.
     */
    List<String> listNombresRemoto(int cdId);

    List<String> listValoresRemoto(int cdId, String config);

    int countRemotos(List<Filter> filters);

    /**
     * SolicitudDescarga rows have find and count methods but no save or delete here.
     */
    List<SolicitudDescargaSatDto> findSolicitudesDescarga(
            List<Filter> filters,
            List<Order> orders,
            int firstResult,
            int maxResults
    );

    SolicitudDescargaSatDto findSolicitudDescarga(List<Filter> filters);

    int countSolicitudesDescarga(List<Filter> filters);

    /**
     * CfdiGenerado rows can be read through find and count only.
     */
    List<CfdiGeneradoDto> findCfdisGenerados(
            List<Filter> filters,
            List<Order> orders,
            int firstResult,
            int maxResults
    );

    CfdiGeneradoDto findCfdiGenerado(List<Filter> filters);

    int countCfdisGenerados(List<Filter> filters);

    List<ConceptoNominaDto> findConceptosNomina(
            List<Filter> filters,
            List<Order> orders,
            int firstResult,
            int maxResults
    );

    ConceptoNominaDto findConceptoNomina(List<Filter> filters);

    int countConceptosNomina(List<Filter> filters);

    List<PeriodoNominaDto> findPeriodosNomina(
            List<Filter> filters,
            List<Order> orders,
            int firstResult,
            int maxResults
    );

    PeriodoNominaDto findPeriodoNomina(List<Filter> filters);

    int countPeriodosNomina(List<Filter> filters);

    List<CodigoAgrupadorSatDto> findCodigosAgrupador(
            List<Filter> filters,
            List<Order> orders,
            int firstResult,
            int maxResults
    );

    CodigoAgrupadorSatDto findCodigoAgrupador(List<Filter> filters);

    int countCodigosAgrupador(List<Filter> filters);

    List<LocalidadSatDto> findLocalidades(List<Filter> filters, List<Order> orders, int firstResult, int maxResults);

    LocalidadSatDto findLocalidad(List<Filter> filters);

    int countLocalidades(List<Filter> filters);

    List<ColoniaSatDto> findColonias(List<Filter> filters, List<Order> orders, int firstResult, int maxResults);

    ColoniaSatDto findColonia(List<Filter> filters);

    int countColonias(List<Filter> filters);

    List<MunicipioSatDto> findMunicipios(List<Filter> filters, List<Order> orders, int firstResult, int maxResults);

    MunicipioSatDto findMunicipio(List<Filter> filters);

    /**
     * Counts by a state code String instead of a filter list.
     */
    int countMunicipiosByEstado(String claveEstado);

    int countMunicipios(List<Filter> filters);

    List<CodigoPostalSatDto> findCodigosPostales(List<Filter> filters, List<Order> orders, int firstResult, int maxResults);

    CodigoPostalSatDto findCodigoPostal(List<Filter> filters);

    int countCodigosPostales(List<Filter> filters);

    List<ProductoServicioSatDto> findProductosServicio(List<Filter> filters, List<Order> orders, int firstResult, int maxResults);

    ProductoServicioSatDto findProductoServicio(List<Filter> filters);

    int countProductosServicio(List<Filter> filters);

    List<UnidadMedidaSatDto> findUnidadesMedida(List<Filter> filters, List<Order> orders, int firstResult, int maxResults);

    UnidadMedidaSatDto findUnidadMedida(List<Filter> filters);

    int countUnidadesMedida(List<Filter> filters);

    List<ProductoServicioCartaPorteSatDto> findProductosServicioCartaPorte(List<Filter> filters, List<Order> orders, int firstResult, int maxResults);

    ProductoServicioCartaPorteSatDto findProductoServicioCartaPorte(List<Filter> filters);

    int countProductosServicioCartaPorte(List<Filter> filters);

    List<UnidadPesoSatDto> findUnidadesPeso(List<Filter> filters, List<Order> orders, int firstResult, int maxResults);

    UnidadPesoSatDto findUnidadPeso(List<Filter> filters);

    int countUnidadesPeso(List<Filter> filters);

    List<EstacionSatDto> findEstaciones(List<Filter> filters, List<Order> orders, int firstResult, int maxResults);

    EstacionSatDto findEstacion(List<Filter> filters);

    int countEstaciones(List<Filter> filters);

    List<MaterialPeligrosoSatDto> findMaterialesPeligrosos(List<Filter> filters, List<Order> orders, int firstResult, int maxResults);

    MaterialPeligrosoSatDto findMaterialPeligroso(List<Filter> filters);

    int countMaterialesPeligrosos(List<Filter> filters);

    List<ConfigAutotransporteSatDto> findConfigsAutotransporte(List<Filter> filters, List<Order> orders, int firstResult, int maxResults);

    ConfigAutotransporteSatDto findConfigAutotransporte(List<Filter> filters);

    int countConfigsAutotransporte(List<Filter> filters);

    List<SubtipoRemolqueSatDto> findSubtiposRemolque(List<Filter> filters, List<Order> orders, int firstResult, int maxResults);

    SubtipoRemolqueSatDto findSubtipoRemolque(List<Filter> filters);

    int countSubtiposRemolque(List<Filter> filters);

    List<NumAutorizacionAgenteNavieroSatDto> findNumsAutorizacionAgenteNaviero(List<Filter> filters, List<Order> orders, int firstResult, int maxResults);

    NumAutorizacionAgenteNavieroSatDto findNumAutorizacionAgenteNaviero(List<Filter> filters);

    int countNumsAutorizacion(List<Filter> filters);

    List<CodigoTransporteAereoSatDto> findCodigosTransporteAereo(List<Filter> filters, List<Order> orders, int firstResult, int maxResults);

    CodigoTransporteAereoSatDto findCodigoTransporteAereo(List<Filter> filters);

    int countCodigosTransporteAereo(List<Filter> filters);

    List<DerechosDePasoSatDto> findDerechosDePaso(List<Filter> filters, List<Order> orders, int firstResult, int maxResults);

    DerechosDePasoSatDto findDerechoDePaso(List<Filter> filters);

    int countDerechosDePaso(List<Filter> filters);

    List<FraccionArancelariaSatDto> findFraccionesArancelarias(List<Filter> filters, List<Order> orders, int firstResult, int maxResults);

    FraccionArancelariaSatDto findFraccionArancelaria(List<Filter> filters);

    int countFraccionesArancelarias(List<Filter> filters);

    /**
     * Both event lists take no arguments and return support DTOs with no paging.
     */
    List<EmpleadoEventoDtoSupport> listEmpleadoEventos();

    List<ContraseniaEventoDtoSupport> listContraseniaEventos();

}
