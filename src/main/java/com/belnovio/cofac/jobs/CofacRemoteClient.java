/*
 * Wraps every call to the remote CoFac service in a typed method, covering licenses,
 * installations, stamp balances, CFDI and retention stamping or cancellation, yearly payroll
 * tables and download metadata. Each public method fills a JSONObject whose "action" key names the
 * remote operation, hands it to sendRequest, and then reads fields of the JSON reply or parses
 * delimited strings inside it. sendRequest adds the identity fields, posts to one endpoint and
 * rejects any reply whose status is not "OK", so every caller either gets a successful reply or a
 * RuntimeException. The uid, pcid and serie values are fetched lazily from DataAccess and cached
 * in fields that all requests share, while init picks the base and download URLs.
 */
package com.belnovio.cofac.jobs;

import com.belnovio.certs.CertificateUtils;
import com.belnovio.certs.CfdiXml;
import com.belnovio.aux.base.NodeAccessors;
import com.belnovio.aux.base.VersionedComplement;
import com.belnovio.aux.cfdi.timbre.TimbreFiscalDigital11;
import com.belnovio.aux.dispatch.Settings;
import com.belnovio.cofac.Con.callbacks.Notifier;
import com.belnovio.cofac.facade2.AppService;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.cofac.dto.global.CfdiGeneradoDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.cofac.dto.global.support.ConsumoDtoSupport;
import com.belnovio.cofac.dto.global.support.PaqueteDtoSupport;
import com.belnovio.cofac.dto.global.support.PropietarioDtoSupport;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.LocalDateUtils;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * AppService implementation that talks to the remote service over HTTP POST with JSON bodies, one
 * short-lived HTTP client per request.
 */
public class CofacRemoteClient implements AppService {

    /**
     * Used by the container; the identity fields stay null and are filled from the injected
     * DataAccess on first use.
     */
    public CofacRemoteClient() {
    }

    /**
     * Presets all five values, so the getters below never consult the backend for the identifiers
     * given here (unless one is null); init, if it runs, still replaces both URLs.
     */
    public CofacRemoteClient(String uid, String pcid, String serie, String baseUrl, String downloadUrl) {
        this.uid = uid;
        this.pcid = pcid;
        this.serie = serie;
        this.baseUrl = baseUrl;
        this.downloadUrl = downloadUrl;
    }


    /**
     * Source of uid, pcid and serie when they were not given to the constructor; a request made
     * before injection with a null identifier fails with a NullPointerException that sendRequest
     * wraps.
     */
    @Autowired
    private DataAccess backend;
    /**
     * Cached identifiers and URLs; package-private fields, read through the lazy getters below or
     * directly for the URLs.
     */
    String uid;
    String pcid;
    String serie;
    String baseUrl;
    String downloadUrl;

    /**
     * Returns the cached uid, asking the backend with a fixed token key only while the field is
     * null; a null answer is not cached, so the lookup repeats on the next request.
     */
    private String getUid() {
        if (uid == null) {
            uid = backend.findNameToken("__500__");
        }
        return uid;
    }

    /**
     * Same lazy caching for the pcid, which most actions send to identify this installation.
     */
    private String getPcid() {
        if (pcid == null) {
            pcid = backend.getSessionToken();
        }
        return pcid;
    }

    /**
     * Same lazy caching for the serie, sent by actions that register data or stamp documents.
     */
    private String getSerie() {
        if (serie == null) {
            serie = backend.getServerKey();
        }
        return serie;
    }

    /**
     * Runs after injection and chooses local or remote endpoints from CfdiReportUtils.isDevMode;
     * sendRequest appends the API path to baseUrl, and findCompanyName appends a file name to
     * downloadUrl.
     */
    @PostConstruct
    public void init() {
        if (CfdiReportUtils.isDevMode()) {
            baseUrl = "http://localhost:8085";
            downloadUrl = "http://localhost:8085/descargar/sat/";
        } else {
            baseUrl = "https://www.billing.example";
            downloadUrl = "https://static.billing.example/files/";
        }
    }

    /**
     * Builds a download link by plain concatenation, so downloadUrl must end with a slash; a name
     * "a.zip" yields downloadUrl followed by "a.zip". No request is sent.
     */
    @Override
    public String findCompanyName(String name) {
        return downloadUrl + name;
    }

    /**
     * Asks whether this pcid is registered and current; both flags are true only when the matching
     * reply field equals "si", and any other text gives false.
     */
    @Override
    public Pair<Boolean, Boolean> checkStatus() {
        JSONObject params = new JSONObject();
        params.put("action", "verificar_pcid");
        params.put("pcid", getPcid());

        // getString throws when a key is absent from the reply, so a reply without either field
        // ends in a JSONException rather than false.
        JSONObject response = this.sendRequest(params, null);
        boolean vigente = StringUtils.equals(response.getString("existe"), "si");
        boolean existe = StringUtils.equals(response.getString("vigente"), "si");
        return Pair.of(vigente, existe);
    }

    /**
     * Reports pcid and serie to the server and returns true only when the reply's "updated" field
     * equals "si".
     */
    @Override
    public boolean isActive() {
        JSONObject params = new JSONObject();
        params.put("action", "actualizar_pcid");
        params.put("pcid", getPcid());
        params.put("serie", getSerie());

        JSONObject response = this.sendRequest(params, null);
        return StringUtils.equals(response.getString("updated"), "si");
    }

    /**
     * Fire-and-forget error report; the reply is discarded, but a non-OK status still throws from
     * sendRequest.
     */
    @Override
    public void reportPcidError(String code) {
        JSONObject params = new JSONObject();
        params.put("action", "error_pcid");
        params.put("serie", getSerie());
        params.put("msg", code);
        this.sendRequest(params, null);
    }

    /**
     * Registers a fresh installation; the three module flags are sent as given and the raw reply
     * is returned for the caller to read.
     */
    @Override
    public JSONObject newInstallation(String pcid, String serial, String pos, String payroll, String audit) {
        JSONObject params = new JSONObject();
        params.put("action", "instalacion_nueva");
        params.put("pcid", pcid);
        params.put("serie", serial);
        params.put("pdv", pos);
        params.put("nomina", payroll);
        params.put("contabilidad", audit);

        return this.sendRequest(params, null);
    }

    /**
     * Reinstalls using a code from a backup; the uid argument goes out as "codigo" and is separate
     * from the cached uid that sendRequest adds.
     */
    @Override
    public JSONObject installFromBackup(String pcid, String serial, String uid) {
        JSONObject params = new JSONObject();
        params.put("action", "instalacion_desde_respaldo");
        params.put("pcid", pcid);
        params.put("serie", serial);
        params.put("codigo", uid);

        return this.sendRequest(params, null);
    }

    /**
     * Sends the owner data; optional address and contact fields are trimmed and nulls become "",
     * while rfc and nombre go as given.
     */
    @Override
    public void registerClient(PropietarioDtoSupport dto) {
        JSONObject params = new JSONObject();
        params.put("action", "registrar_cliente");
        params.put("rfc", dto.getRfc());
        params.put("nombre", dto.getNombre());
        params.put("calle", StringUtils.trimToEmpty(dto.getCalle()));
        params.put("exterior", StringUtils.trimToEmpty(dto.getExterior()));
        params.put("interior", StringUtils.trimToEmpty(dto.getInterior()));
        params.put("colonia", StringUtils.trimToEmpty(dto.getColonia()));
        params.put("localidad", StringUtils.trimToEmpty(dto.getLocalidad()));
        params.put("referencia", StringUtils.trimToEmpty(dto.getReferencia()));
        params.put("municipio", StringUtils.trimToEmpty(dto.getMunicipio()));
        params.put("estado", StringUtils.trimToEmpty(dto.getEstado()));
        params.put("cp", StringUtils.trimToEmpty(dto.getCodigoPostal()));
        params.put("contacto", StringUtils.trimToEmpty(dto.getContacto()));
        params.put("telefono", StringUtils.trimToEmpty(dto.getTelefono()));
        params.put("correo", StringUtils.trimToEmpty(dto.getCorreo()));

        this.sendRequest(params, null);
    }

    @Override
    public PropietarioDtoSupport getClient() {
        JSONObject params = new JSONObject();
        params.put("action", "obtener_cliente");
        JSONObject json = this.sendRequest(params, null);

        PropietarioDtoSupport dto = new PropietarioDtoSupport();
        dto.setRfc(json.getString("rfc"));
        dto.setNombre(json.getString("nombre"));
        dto.setCalle(StringUtils.trimToEmpty(json.getString("calle")));
        dto.setExterior(StringUtils.trimToEmpty(json.getString("exterior")));
        dto.setInterior(StringUtils.trimToEmpty(json.getString("interior")));
        dto.setColonia(StringUtils.trimToEmpty(json.getString("colonia")));
        dto.setMunicipio(StringUtils.trimToEmpty(json.getString("municipio")));
        dto.setEstado(StringUtils.trimToEmpty(json.getString("estado")));
        dto.setCodigoPostal(StringUtils.trimToEmpty(json.getString("cp")));
        dto.setContacto(StringUtils.trimToEmpty(json.getString("contacto")));
        dto.setTelefono(StringUtils.trimToEmpty(json.getString("telefono")));
        dto.setCorreo(StringUtils.trimToEmpty(json.getString("correo")));
        return dto;
    }

    @Override
    public LicenciaDto registerLicense(String uid) {
        JSONObject params = new JSONObject();
        params.put("action", "registrar_licencia");
        params.put("codigo", uid);
        JSONObject json = this.sendRequest(params, null);

        String summary = json.getString("licencias");
        if (StringUtils.isNotBlank(summary)) {
            List<LicenciaDto> list = this.parseLicenses(summary);
            if (list.size() > 0) {
                return list.get(0);
            }
        }
        return null;
    }

    @Override
    public Pair<List<LicenciaDto>, JSONObject> getLicenses() {
        JSONObject params = new JSONObject();
        params.put("action", "obtener_licencias");
        params.put("pcid", getPcid());

        JSONObject json = this.sendRequest(params, null);
        String summary = json.getString("licencias");
        if (StringUtils.isBlank(summary)) {
            throw new RuntimeException("Respuesta inválida del servidor");
        }
        return Pair.of(parseLicenses(summary), parseConsumos(json.getString("consumos")));
    }

    /**
     * Records are separated by ";" and fields by "|"; splitPreserveAllTokens keeps empty fields so
     * every index stays in place, and each record must have at least 18 fields or an
     * ArrayIndexOutOfBoundsException ends the whole parse. Field 3 is never read.
     */
    private List<LicenciaDto> parseLicenses(String licenses) {
        return CollectionUtils.toList(StringUtils.split(licenses, ";")).stream().map(z -> {
            String[] parts = StringUtils.splitPreserveAllTokens(z, "|");
            LicenciaDto ret = new LicenciaDto();
            ret.setCodigo(parts[0]);
            ret.setTipo(parts[1]);
            ret.setModulos(parts[2]);
            //PDV, NÓMINA, CONTABILIDAD
            ret.setPdv(Boolean.parseBoolean(parts[4]));
            ret.setNomina(Boolean.parseBoolean(parts[5]));
            ret.setContabilidad(Boolean.parseBoolean(parts[6]));
            // The three dates must match LocalDateUtils.FullDateTimeFormat; an empty or
            // differently shaped field throws DateTimeParseException.
            ret.setInstalacion(LocalDateTime.parse(parts[7], LocalDateUtils.FullDateTimeFormat));
            ret.setComienzo(LocalDateTime.parse(parts[8], LocalDateUtils.FullDateTimeFormat));
            ret.setVencimiento(LocalDateTime.parse(parts[9], LocalDateUtils.FullDateTimeFormat));
            // Numeric fields go through parseIntOrZero, giving the record a value even when the
            // server leaves the field blank.
            ret.setDuracion(CfdiReportUtils.parseIntOrZero(parts[10]));
            ret.setUnidad(parts[11]);
            ret.setDiasAntes(CfdiReportUtils.parseIntOrZero(parts[12]));
            //TFAC, TPDV, TNOM
            ret.setTimbresFac(CfdiReportUtils.parseIntOrZero(parts[13]));
            ret.setTimbresPdv(CfdiReportUtils.parseIntOrZero(parts[14]));
            ret.setTimbresNom(CfdiReportUtils.parseIntOrZero(parts[15]));
            // Consumed and available counts start at zero; this parser does not derive them.
            ret.setTimbresConsumidos(0);
            ret.setTimbresDisponibles(0);
            //Distribuidor
            ret.setDistribuidor(StringUtils.trimToEmpty(parts[16]));
            ret.setPadre(StringUtils.trimToEmpty(parts[17]));
            return ret;
        }).collect(Collectors.toList());
    }

    /**
     * Turns "A|5;B|2" into {"A":5,"B":2}; a repeated code keeps its last count, blank input gives
     * an empty object, and a record without a "|" fails on parts[1].
     */
    private JSONObject parseConsumos(String consumed) {
        JSONObject ret = new JSONObject();
        if (StringUtils.isNotBlank(consumed)) {
            CollectionUtils.toList(StringUtils.split(consumed, ";")).forEach(z -> {
                String[] parts = StringUtils.splitPreserveAllTokens(z, "|");
                ret.put(parts[0], CfdiReportUtils.parseIntOrZero(parts[1]));
            });
        }
        return ret;
    }

    @Override
    public int getLicenseTimbresConsumed(String uid) {
        JSONObject params = new JSONObject();
        params.put("action", "consumo_timbres_licencia");
        params.put("pcid", getPcid());
        params.put("codigo", uid);

        JSONObject json = this.sendRequest(params, null);
        return CfdiReportUtils.parseIntOrZero(json.getString("consumo"));
    }

    @Override
    public void checkLicenseValid() {
        JSONObject params = new JSONObject();
        params.put("action", "licencia_esta_vigente");
        params.put("pcid", getPcid());
        this.sendRequest(params, null);
    }

    @Override
    public PaqueteDtoSupport registerPackage(String uid) {
        JSONObject params = new JSONObject();
        params.put("action", "registrar_paquete");
        params.put("codigo", uid);

        JSONObject json = this.sendRequest(params, null);
        PaqueteDtoSupport dto = new PaqueteDtoSupport();
        dto.setInstalacion(LocalDate.parse(json.getString("instalacion"), DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        dto.setTimbres(Integer.parseInt(json.getString("timbres")));
        dto.setDescripcion(json.getString("descripcion"));
        dto.setNumero(json.getString("numero"));

        return dto;
    }

    @Override
    public void createCompany(EmpresaDto dto) {
        JSONObject params = new JSONObject();
        params.put("action", "crear_empresa");
        params.put("serie", this.getSerie());
        params.put("empresaid", Integer.toString(dto.getId()));
        params.put("alias", dto.getAlias());
        params.put("rfc", dto.getRfc());
        params.put("nombre", dto.getNombre());
        this.sendRequest(params, null);
    }

    @Override
    public void createGeneratedCfdi(CfdiGeneradoDto dto) {
        JSONObject params = new JSONObject();
        params.put("action", "crear_cfdigenerado");
        params.put("serie", this.getSerie());
        params.put("uuid", dto.getUuid());
        params.put("empresaid", Integer.toString(dto.getEmpresaId()));
        params.put("rfcEmisor", dto.getRfcEmisor());
        params.put("nombreEmisor", dto.getNombreEmisor());
        params.put("rfcReceptor", dto.getRfcReceptor());
        params.put("nombreReceptor", dto.getNombreReceptor());
        params.put("fechaEmision", FormatUtils.FullDateTimeSecsFormat.format(dto.getFechaEmision()));
        params.put("fechaCertificacion", FormatUtils.FullDateTimeSecsFormat.format(dto.getFechaCertificacion()));
        params.put("total", dto.getTotal().toString());
        params.put("efecto", dto.getEfecto());
        params.put("status", dto.getStatus());
        params.put("nomina", Boolean.toString(dto.isNomina()));
        params.put("trs", Boolean.toString(dto.isTrs()));
        this.sendRequest(params, null);
    }

    @Override
    public JSONObject stamper() {
        JSONObject params = new JSONObject();
        params.put("action", "timbrador");
        params.put("pcid", getPcid());
        params.put("serie", this.getSerie());

        return this.sendRequest(params, null);
    }

    @Override
    public VersionedComplement stampCfdi(int companyId, NodeAccessors cfdi) {
        Document doc = CfdiXml.newDocument();
        cfdi.writeTo(doc);
        String xml = CertificateUtils.encodeBase64(doc.toString().getBytes(StandardCharsets.UTF_8));
        return this.stampCfdi(companyId, xml);
    }

    @Override
    public VersionedComplement stampCfdi(int companyId, String cfdiBase64) {
        JSONObject params = new JSONObject();
        params.put("action", "timbrar_cfdi");
        params.put("pcid", getPcid());
        params.put("serie", this.getSerie());
        params.put("empresaid", Integer.toString(companyId));
        params.put("xml", cfdiBase64);

        JSONObject json = this.sendRequest(params, null);

        TimbreFiscalDigital11 stamp = new TimbreFiscalDigital11();
        // Declares the "tfd" prefix with its namespace and schema location so the stamp serializes
        // under the right namespace.
        stamp.addNamespace("tfd", "http://www.sat.gob.mx/TimbreFiscalDigital",
                "http://www.sat.gob.mx/sitio_internet/cfd/TimbreFiscalDigital/TimbreFiscalDigitalv11.xsd");
        stamp.setUuid(json.getString("UUID"));
        stamp.setFechaTimbrado(json.getString("FechaTimbrado"));
        stamp.setRfcProvCertif(json.getString("RfcProvCertif"));
        // The legend is left null because the reply carries no legend field.
        stamp.setLeyenda(null);
        stamp.setSelloCFD(json.getString("SelloCFD"));
        stamp.setNoCertificadoSAT(json.getString("NoCertificadoSAT"));
        stamp.setSelloSAT(json.getString("SelloSAT"));
        return stamp;
    }

    @Override //Convenience method to avoid encode to base64 externally
    public String cancelCfdi(NodeAccessors doc, String reason, String replace, String cer, String key, String pwd) {
        Document temp = CfdiXml.newDocument();
        doc.writeTo(temp);
        String xml = CertificateUtils.encodeBase64(temp.toString().getBytes(StandardCharsets.UTF_8));
        return this.cancelCfdi(xml, reason, replace, cer, key, pwd);
    }

    @Override
    public String cancelCfdi(String cfdiBase64, String reason, String replace, String cer, String key, String pwd) {
        JSONObject params = new JSONObject();
        params.put("action", "cancelar_cfdi");
        params.put("pcid", getPcid());
        params.put("xml", cfdiBase64);
        params.put("motivo", reason);
        params.put("uuidSustitucion", replace);
        params.put("cert", CertificateUtils.removeWhitespace(cer));
        params.put("key", CertificateUtils.removeWhitespace(key));
        params.put("keyPass", pwd);

        JSONObject json = this.sendRequest(params, null);
        return json.getString("acuseBase64");
    }

    @Override
    public VersionedComplement stampRetenciones(int id, NodeAccessors xml) {
        Document temp = CfdiXml.newDocument();
        xml.writeTo(temp);
        String cfdi = CertificateUtils.encodeBase64(temp.toString().getBytes(StandardCharsets.UTF_8));
        return this.stampRetenciones(id, cfdi);
    }

    @Override
    public VersionedComplement stampRetenciones(int id, String xml) {
        JSONObject params = new JSONObject();
        params.put("action", "timbrar_retenciones");
        params.put("pcid", getPcid());
        params.put("serie", this.getSerie());
        params.put("empresaid", Integer.toString(id));
        params.put("xml", xml);

        JSONObject json = this.sendRequest(params, null);

        TimbreFiscalDigital11 stamp = new TimbreFiscalDigital11();
        stamp.addNamespace("tfd", "http://www.sat.gob.mx/TimbreFiscalDigital",
                "http://www.sat.gob.mx/sitio_internet/cfd/TimbreFiscalDigital/TimbreFiscalDigitalv11.xsd");
        stamp.setUuid(json.getString("UUID"));
        stamp.setFechaTimbrado(json.getString("FechaTimbrado"));
        stamp.setRfcProvCertif(json.getString("RfcProvCertif"));
        stamp.setLeyenda(null);
        stamp.setSelloCFD(json.getString("SelloCFD"));
        stamp.setNoCertificadoSAT(json.getString("NoCertificadoSAT"));
        stamp.setSelloSAT(json.getString("SelloSAT"));
        return stamp;
    }

    @Override //Convenience method to avoid encode to base64 externally
    public String cancelRetenciones(NodeAccessors doc, String reason, String replace, String cer, String key, String pwd) {
        Document temp = CfdiXml.newDocument();
        doc.writeTo(temp);
        String xml = CertificateUtils.encodeBase64(temp.toString().getBytes(StandardCharsets.UTF_8));
        return this.cancelRetenciones(xml, reason, replace, cer, key, pwd);
    }

    @Override
    public String cancelRetenciones(String cfdiBase64, String reason, String replace, String cer, String key, String pwd) {
        JSONObject params = new JSONObject();
        params.put("action", "cancelar_retenciones");
        params.put("pcid", getPcid());
        params.put("xml", cfdiBase64);
        params.put("motivo", reason);
        params.put("uuidSustitucion", replace);
        params.put("cert", CertificateUtils.removeWhitespace(cer));
        params.put("key", CertificateUtils.removeWhitespace(key));
        params.put("keyPass", pwd);

        JSONObject json = this.sendRequest(params, null);
        return json.getString("acuseBase64");
    }

    @Override
    public void respondCfdi(NodeAccessors doc, String accept, String cer, String key, String pwd) {
        Document xml = CfdiXml.newDocument();
        doc.writeTo(xml);

        JSONObject params = new JSONObject();
        params.put("action", "responder_cfdi");
        params.put("pcid", getPcid());
        params.put("xml", CertificateUtils.encodeBase64(xml.toString().getBytes(StandardCharsets.UTF_8)));
        params.put("respuesta", accept);
        params.put("cert", CertificateUtils.removeWhitespace(cer));
        params.put("key", CertificateUtils.removeWhitespace(key));
        params.put("keyPass", pwd);

        this.sendRequest(params, null);
    }

    @Override
    public String getCancellationAcuse(String uuid) {
        JSONObject params = new JSONObject();
        params.put("action", "obtener_acuse_cancelacion");
        params.put("pcid", getPcid());
        params.put("uuid", uuid);

        JSONObject json = this.sendRequest(params, null);
        return StringUtils.trimToNull(json.getString("acuseBase64"));
    }

    @Override
    public Settings checkCfdi(NodeAccessors doc) {
        Document xml = CfdiXml.newDocument();
        doc.writeTo(xml);

        JSONObject params = new JSONObject();
        params.put("action", "comprobar_cfdi");
        params.put("pcid", getPcid());
        params.put("xml", CertificateUtils.encodeBase64(xml.toString().getBytes(StandardCharsets.UTF_8)));

        JSONObject json = this.sendRequest(params, null);

        return new Settings(json.getString("esCancelable"),
                json.getString("estado"),
                json.getString("estatusCancelacion"),
                json.getString("estatusCfdi"));
    }

    @Override //Obtener timbres disponibles
    public boolean isEnabled() {
        JSONObject params = new JSONObject();
        params.put("action", "timbres_disponibles");
        params.put("pcid", getPcid());

        JSONObject json = this.sendRequest(params, null);
        return Integer.parseInt(json.getString("disponibles")) > 0;
    }

    @Override
    //Obtener el historial de timbres (paquetes entregados y consumos por mes) dado el año
    public Pair<List<PaqueteDtoSupport>, List<ConsumoDtoSupport>> getTimbresHistory(int year) {
        JSONObject params = new JSONObject();
        params.put("action", "timbres_historial");
        params.put("pcid", getPcid());
        params.put("anio", Integer.toString(year));

        JSONObject json = this.sendRequest(params, null);

        List<PaqueteDtoSupport> paquetes = Collections.emptyList();
        List<ConsumoDtoSupport> consumos = Collections.emptyList();

        if (StringUtils.isNotBlank(json.getString("paquetes"))) {
            // Packages are separated by "|" and fields by ":", as in
            // "yyyy-MM-dd:count:description:number". StringUtils.split drops empty fields, so a
            // blank field shifts later ones and can cause an index error.
            DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            paquetes = CollectionUtils.toList(StringUtils.split(json.getString("paquetes"), "|")).stream().map(z -> {
                String[] parts = StringUtils.split(z, ":");
                PaqueteDtoSupport ret = new PaqueteDtoSupport();
                ret.setInstalacion(LocalDate.parse(parts[0], df));
                ret.setTimbres(Integer.parseInt(parts[1]));
                ret.setDescripcion(parts[2]);
                ret.setNumero(parts[3]);
                return ret;
            }).collect(Collectors.toList());
        }
        if (StringUtils.isNotBlank(json.getString("consumos"))) {
            // Consumption entries read year, month and count, so "2023:4:15" becomes April 2023
            // with 15 consumed; a month outside 1 to 12 throws DateTimeException.
            consumos = CollectionUtils.toList(StringUtils.split(json.getString("consumos"), "|")).stream().map(z -> {
                String[] parts = StringUtils.split(z, ":");
                ConsumoDtoSupport ret = new ConsumoDtoSupport();
                ret.setMonth(YearMonth.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1])));
                ret.setConsumidos(Integer.parseInt(parts[2]));
                return ret;
            }).collect(Collectors.toList());
        }

        return Pair.of(paquetes, consumos);
    }

    @Override
    public String getIsrRetencionesTable(int year) {
        JSONObject params = new JSONObject();
        params.put("action", "obtener_isr_retenciones");
        params.put("anio", Integer.toString(year));

        JSONObject json = this.sendRequest(params, null);
        return json.getString("tabla");
    }

    @Override
    public String getIsrProvisionesTable(int year) {
        JSONObject params = new JSONObject();
        params.put("action", "obtener_isr_provisiones");
        params.put("anio", Integer.toString(year));

        JSONObject json = this.sendRequest(params, null);
        return json.getString("tabla");
    }

    @Override
    public String getIsrAnualTable(int year) {
        JSONObject params = new JSONObject();
        params.put("action", "obtener_isr_anual");
        params.put("anio", Integer.toString(year));

        JSONObject json = this.sendRequest(params, null);
        return json.getString("tabla");
    }

    @Override
    public String getSubsidioEmpleoTable(int year) {
        JSONObject params = new JSONObject();
        params.put("action", "obtener_subsidio_empleo");
        params.put("anio", Integer.toString(year));

        JSONObject json = this.sendRequest(params, null);
        return json.getString("tabla");
    }

    @Override
    public String getSubsidioEmpleo2024Table(int year) {
        JSONObject params = new JSONObject();
        params.put("action", "obtener_subsidio_empleo_2024");
        params.put("anio", Integer.toString(year));

        JSONObject json = this.sendRequest(params, null);
        return json.getString("tabla");
    }

    @Override
    public String getSalarioMinimoTable(int year) {
        JSONObject params = new JSONObject();
        params.put("action", "obtener_salario_minimo");
        params.put("anio", Integer.toString(year));

        JSONObject json = this.sendRequest(params, null);
        return json.getString("tabla");
    }

    @Override
    public String getUmaTable(int year) {
        JSONObject params = new JSONObject();
        params.put("action", "obtener_uma");
        params.put("anio", Integer.toString(year));

        JSONObject json = this.sendRequest(params, null);
        return json.getString("tabla");
    }

    @Override
    public String getUmiTable(int year) {
        JSONObject params = new JSONObject();
        params.put("action", "obtener_umi");
        params.put("anio", Integer.toString(year));

        JSONObject json = this.sendRequest(params, null);
        return json.getString("tabla");
    }

    @Override
    public String getDiaFestivoTable(int year) {
        JSONObject params = new JSONObject();
        params.put("action", "obtener_dia_festivo");
        params.put("anio", Integer.toString(year));

        JSONObject json = this.sendRequest(params, null);
        return json.getString("tabla");
    }

    @Override
    public JSONObject getGoogleOauth2() {
        JSONObject params = new JSONObject();
        params.put("action", "obtener_google_oauth2");

        return this.sendRequest(params, null);
    }

    @Override
    public JSONObject getCofacFiles(String requester) {
        JSONObject params = new JSONObject();
        params.put("action", "obtener_archivos_cofac");
        params.put("pcid", getPcid());
        params.put("serie", getSerie());
        params.put("requester", requester);

        return this.sendRequest(params, null);
    }
    
    @Override
    public Pair<String, Long> getActualizadorInfo() {
        //Acción de descarga
        JSONObject params = new JSONObject();
        params.put("action", "obtener_actualizador_cofac");

        //Parámetros de conexión
        params.put("pcid", getPcid());
        params.put("serie", getSerie());

        JSONObject json = this.sendRequest(params, null);
        return Pair.of(json.getString("md5"), Long.parseLong(json.getString("size")));
    }

    @Override
    public String downloadFormula(String objectName) {
        //Acción de descarga
        JSONObject params = new JSONObject();
        params.put("action", "descargar_formula");
        params.put("calculo", objectName);

        return this.sendRequest(params, null).getString("plantilla");
    }

    @Override
    public String downloadTemplate(String objectName) {
        //Acción de descarga
        JSONObject params = new JSONObject();
        params.put("action", "descargar_plantilla");
        params.put("categoria", objectName);

        return this.sendRequest(params, null).getString("plantilla");
    }

    @Override
    public JSONObject newFrpConnection(String purpose) {
        JSONObject req = new JSONObject();
        req.put("action", "frp_new_connection");
        req.put("tipo", purpose);
        req.put("pcid", getPcid());
        JSONObject json = this.sendRequest(req, null);

        // Sin túnel activo no se devuelve la conexión
        if (!Boolean.parseBoolean(json.optString("activo"))) {
            return null;
        }

        return json;
    }

    @Override
    public void closeReverseProxyConnection(String sessionId) {
        SwingInvoker.aux("CloseReverseProxyConnection", () -> {
            // A separate client with a 1000 ms connect timeout and a 1500 ms socket timeout keeps
            // the close from waiting long on a server that does not respond.
            try (CloseableHttpClient client = HttpClients.custom()
                    .setDefaultRequestConfig(RequestConfig.custom()
                            .setConnectTimeout(1000)
                            .setSocketTimeout(1500)
                            .build()).build()) {

                JSONObject req = new JSONObject();
                req.put("action", "frp_close_connection");
                req.put("sessionId", sessionId);

                HttpPost post = new HttpPost(baseUrl + "/api/cofac/execute");
                post.setEntity(new StringEntity(req.toString(),
                        ContentType.create(ContentType.APPLICATION_JSON.getMimeType())));

                // The response is closed without being read; only sending the request matters
                // here.
                IOUtils.closeQuietly(client.execute(post));
            } catch (Exception ex) {
                // Los errores al cerrar la conexión se ignoran
            }
        });
    }

    @Override
    public JSONObject execute(JSONObject request, Notifier notifier) {
        return this.sendRequest(request, notifier);
    }

    /**
     * Central transport used by every method except closeReverseProxyConnection. Every failure,
     * whether network, parse or a non-OK status, is printed and rethrown wrapped in a new
     * RuntimeException, so callers see the original error as the cause.
     */
    private JSONObject sendRequest(JSONObject request, Notifier notifier) {
        try (CloseableHttpClient client = HttpClients.createMinimal()) {
            if (notifier != null) {
                notifier.onMessage("Conectando con CoFac ...");
            }
            // Adds uid, a fixed client version and the system time zone to the caller's object, so
            // a reused request object keeps these keys, with values overwritten on the next call.
            request.put("uid", getUid());
            request.put("version", "4.7001");
            request.put("zona", ZoneId.systemDefault().toString());
            HttpPost post = new HttpPost(this.baseUrl + "/api/cofac/execute");
            post.setEntity(new StringEntity(request.toString(),
                    ContentType.create(ContentType.APPLICATION_JSON.getMimeType())));

            // Reading the body needs the client still open, which the try-with-resources block
            // ensures until the method returns.
            String content = CfdiReportUtils.readResponseBody(client.execute(post));
            JSONObject json;
            try {
                // A reply that does not parse is printed in raw form before the exception goes up,
                // as the only record of what the server sent.
                json = VentaJsonUtils.parseJsonOrEmpty(content);
            } catch (RuntimeException ex) {
                System.out.println("### content: " + content);
                throw ex;
            }

            // Any status other than exactly "OK" becomes an error carrying the server's "message";
            // a reply without "status" makes json.get throw a JSONException, which is wrapped the
            // same way.
            if (!"OK".equals(json.get("status"))) {
                throw new RuntimeException(json.getString("message"));
            }

            return json;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
}
