/*
 * Client for a remote licensing, stamping and tables service: each public method builds a string
 * map with an "action" key plus installation identifiers, passes it to sendRequest, and turns the
 * reply map into a plain value or DTO. sendRequest is the only network path: it fetches a public
 * key, posts the query under a fresh key and IV, decrypts the reply and throws unless its status
 * is "OK". The identifiers uid, pcid and serie are cached in fields, filled by the full
 * constructor or lazily from the injected ConfigService on first use. configureUrls must run
 * before any call, because every request and download URL is built from the base URLs it sets.
 */
package com.belnovio.cofac.egreso.importacion;

import com.belnovio.cfdi.modelo.base.Complemento;
import com.belnovio.cfdi.modelo.base.LicenseManager;
import com.belnovio.cfdi.modelo.complementos.timbre.v11.Autocomprobante;
import com.belnovio.certs.CfdiXml;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.egreso.CfdiServices;
import com.belnovio.cofac.ui.progress.ProgressListener;
import com.belnovio.cofac.dto.global.CfdiGeneradoDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.support.ConsumoDtoSupport;
import com.belnovio.cofac.dto.global.support.PaqueteDtoSupport;
import com.belnovio.cofac.dto.global.support.PropietarioDtoSupport;
import com.belnovio.cofac.util.CertificateUtils;
import com.belnovio.cofac.util.CryptoUtils;
import com.belnovio.common.util.FormatUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;

import com.belnovio.cofac.report.ConfigService;

public class LicenseClient implements CfdiServices {
    /**
     * Read only by the lazy getters, and only while the matching field is still null, so an
     * instance made with the full constructor outside the container never touches it.
     */
    @Autowired
    private ConfigService remoteService;
    /**
     * Installation identifiers sent with most actions; null means not loaded yet, and the getters
     * below fill and then keep them for the life of the instance.
     */
    String uid;
    String pcid;
    String serie;
    /**
     * Base URLs: apiUrl is prefixed to the two endpoint paths in sendRequest, and downloadUrl is
     * prefixed to relative paths in getDownloadUrl.
     */
    String apiUrl;
    String downloadUrl;

    public LicenseClient() {
    }

    public LicenseClient(String uid, String pcid, String serie, String apiUrl, String downloadUrl) {
        this.uid = uid;
        this.pcid = pcid;
        this.serie = serie;
        this.apiUrl = apiUrl;
        this.downloadUrl = downloadUrl;
    }

    /**
     * Asks remoteService for the key "__500__" only on the first call; any later call returns the
     * cached value, even if the stored setting changes afterwards.
     */
    private String getUid() {
        if (this.uid == null) {
            this.uid = this.remoteService.getValue("__500__");
        }
        return this.uid;
    }

    private String getPcid() {
        if (this.pcid == null) {
            this.pcid = this.remoteService.getPcid();
        }
        return this.pcid;
    }

    private String getSerie() {
        if (this.serie == null) {
            this.serie = this.remoteService.getSerie();
        }
        return this.serie;
    }

    /**
     * The container calls this after injection, and it overwrites any URLs passed to the full
     * constructor; development mode points both URLs at a local server.
     */
    @PostConstruct
    public void configureUrls() {
        if (CurrencyUtils.isDevelopment()) {
            this.apiUrl = "http://localhost:8085";
            this.downloadUrl = "http://localhost:8085/descargar/sat/";
        } else {
            this.apiUrl = "https://www.vendor.example";
            this.downloadUrl = "https://static.vendor.example/files/";
        }
    }

    @Override
    public String getDownloadUrl(String relativeUrl) {
        return this.downloadUrl + relativeUrl;
    }

    @Override
    public Pair<Boolean, Boolean> verificarPcid() {
        Map<String, String> data = new HashMap<>();
        data.put("action", "verificar_pcid");
        data.put("pcid", getPcid());
        Map<String, String> response = sendRequest(data, null);
        return Pair.of(StringUtils.equals(response.get("existe"), "si"), StringUtils.equals(response.get("vigente"), "si"));
    }

    @Override
    public boolean actualizarPcid() {
        Map<String, String> data = new HashMap<>();
        data.put("action", "actualizar_pcid");
        data.put("uid", getUid());
        data.put("pcid", getPcid());
        data.put("serie", getSerie());
        Map<String, String> response = sendRequest(data, null);
        return StringUtils.equals(response.get("updated"), "si");
    }

    @Override
    public void reportarErrorPcid(String msg) {
        Map<String, String> data = new HashMap<>();
        data.put("action", "error_pcid");
        data.put("uid", getUid());
        data.put("serie", getSerie());
        data.put("msg", msg);
        sendRequest(data, null);
    }

    @Override
    public Map<String, String> instalacionNueva(String pcid, String nombre, String pdv, String nomina, String contabilidad) {
        Map<String, String> data = new HashMap<>();
        data.put("action", "instalacion_nueva");
        data.put("pcid", pcid);
        data.put("serie", nombre);
        data.put("pdv", pdv);
        data.put("nomina", nomina);
        data.put("contabilidad", contabilidad);
        return sendRequest(data, null);
    }

    @Override
    public Map<String, String> instalacionDesdeRespaldo(String pcid, String nombre, String codigo) {
        Map<String, String> data = new HashMap<>();
        data.put("action", "instalacion_desde_respaldo");
        data.put("pcid", pcid);
        data.put("serie", nombre);
        data.put("codigo", codigo);
        return sendRequest(data, null);
    }

    @Override
    public void registrarCliente(PropietarioDtoSupport cliente) {
        Map<String, String> data = new HashMap<>();
        data.put("action", "registrar_cliente");
        data.put("uid", getUid());
        data.put("rfc", cliente.getRfc());
        data.put("nombre", cliente.getNombre());
        data.put("calle", StringUtils.trimToEmpty(cliente.getCalle()));
        data.put("exterior", StringUtils.trimToEmpty(cliente.getExterior()));
        data.put("interior", StringUtils.trimToEmpty(cliente.getInterior()));
        data.put("colonia", StringUtils.trimToEmpty(cliente.getColonia()));
        data.put("localidad", StringUtils.trimToEmpty(cliente.getLocalidad()));
        data.put("referencia", StringUtils.trimToEmpty(cliente.getReferencia()));
        data.put("municipio", StringUtils.trimToEmpty(cliente.getMunicipio()));
        data.put("estado", StringUtils.trimToEmpty(cliente.getEstado()));
        data.put("cp", StringUtils.trimToEmpty(cliente.getCodigoPostal()));
        data.put("contacto", StringUtils.trimToEmpty(cliente.getContacto()));
        data.put("telefono", StringUtils.trimToEmpty(cliente.getTelefono()));
        data.put("correo", StringUtils.trimToEmpty(cliente.getCorreo()));
        sendRequest(data, null);
    }

    @Override
    public PropietarioDtoSupport obtenerCliente() {
        Map<String, String> data = new HashMap<>();
        data.put("action", "obtener_cliente");
        data.put("uid", getUid());
        Map<String, String> response = sendRequest(data, null);
        PropietarioDtoSupport cliente = new PropietarioDtoSupport();
        cliente.setRfc(response.get("rfc"));
        cliente.setNombre(response.get("nombre"));
        cliente.setCalle(StringUtils.trimToEmpty(response.get("calle")));
        cliente.setExterior(StringUtils.trimToEmpty(response.get("exterior")));
        cliente.setInterior(StringUtils.trimToEmpty(response.get("interior")));
        cliente.setColonia(StringUtils.trimToEmpty(response.get("colonia")));
        cliente.setMunicipio(StringUtils.trimToEmpty(response.get("municipio")));
        cliente.setEstado(StringUtils.trimToEmpty(response.get("estado")));
        cliente.setCodigoPostal(StringUtils.trimToEmpty(response.get("cp")));
        cliente.setContacto(StringUtils.trimToEmpty(response.get("contacto")));
        cliente.setTelefono(StringUtils.trimToEmpty(response.get("telefono")));
        cliente.setCorreo(StringUtils.trimToEmpty(response.get("correo")));
        return cliente;
    }

    @Override
    public Map<String, String> registrarLicencia(String codigoLicencia) {
        Map<String, String> data = new HashMap<>();
        data.put("action", "registrar_licencia");
        data.put("uid", getUid());
        data.put("codigo", codigoLicencia);
        data.put("version", "4.0300");
        return sendRequest(data, null);
    }

    @Override
    public PaqueteDtoSupport registrarPaquete(String codigoPaquete) {
        Map<String, String> data = new HashMap<>();
        data.put("action", "registrar_paquete");
        data.put("uid", getUid());
        data.put("codigo", codigoPaquete);
        data.put("version", "4.0300");
        Map<String, String> response = sendRequest(data, null);
        PaqueteDtoSupport paquete = new PaqueteDtoSupport();
        paquete.setInstalacion(LocalDate.parse(response.get("instalacion"), DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        paquete.setTimbres(Integer.parseInt(response.get("timbres")));
        paquete.setDescripcion(response.get("descripcion"));
        paquete.setNumero(response.get("numero"));
        return paquete;
    }

    @Override
    public void crearEmpresa(EmpresaDto empresa) {
        Map<String, String> data = new HashMap<>();
        data.put("action", "crear_empresa");
        data.put("uid", getUid());
        data.put("serie", getSerie());
        data.put("empresaid", Integer.toString(empresa.getId()));
        data.put("alias", empresa.getAlias());
        data.put("rfc", empresa.getRfc());
        data.put("nombre", empresa.getNombre());
        sendRequest(data, null);
    }

    @Override
    public void crearCfdiGenerado(CfdiGeneradoDto cfdiGenerado) {
        Map<String, String> data = new HashMap<>();
        data.put("action", "crear_cfdigenerado");
        data.put("uid", getUid());
        data.put("serie", getSerie());
        data.put("uuid", cfdiGenerado.getUuid());
        data.put("empresaid", Integer.toString(cfdiGenerado.getEmpresaId()));
        data.put("rfcEmisor", cfdiGenerado.getRfcEmisor());
        data.put("nombreEmisor", cfdiGenerado.getNombreEmisor());
        data.put("rfcReceptor", cfdiGenerado.getRfcReceptor());
        data.put("nombreReceptor", cfdiGenerado.getNombreReceptor());
        data.put("fechaEmision", FormatUtils.FullDateTimeSecsFormat.format(cfdiGenerado.getFechaEmision()));
        data.put("fechaCertificacion",
                FormatUtils.FullDateTimeSecsFormat.format(cfdiGenerado.getFechaCertificacion()));
        data.put("total", cfdiGenerado.getTotal().toString());
        data.put("efecto", cfdiGenerado.getEfecto());
        data.put("status", cfdiGenerado.getStatus());
        data.put("nomina", Boolean.toString(cfdiGenerado.isNomina()));
        data.put("trs", Boolean.toString(cfdiGenerado.isTrs()));
        sendRequest(data, null);
    }

    @Override
    public Map<String, String> obtenerTimbrador() {
        Map<String, String> data = new HashMap<>();
        data.put("action", "timbrador");
        data.put("uid", getUid());
        data.put("pcid", getPcid());
        data.put("serie", getSerie());
        data.put("version", "4.0300");
        return sendRequest(data, null);
    }

    @Override
    public Complemento timbrarCfdi(int empresaId, LicenseManager document) {
        Document doc = CfdiXml.newDocument();
        document.writeTo(doc);
        Map<String, String> data = new HashMap<>();
        data.put("action", "timbrar_cfdi");
        data.put("uid", getUid());
        data.put("pcid", getPcid());
        data.put("serie", getSerie());
        data.put("version", "4.0300");
        data.put("empresaid", Integer.toString(empresaId));
        String xml = doc.toString();
        data.put("xml", CertificateUtils.toBase64(xml.getBytes(StandardCharsets.UTF_8)));
        Map<String, String> response = sendRequest(data, null);
        Autocomprobante output = new Autocomprobante();
        output.declareNamespace("tfd", "http://www.sat.gob.mx/TimbreFiscalDigital",
                "http://www.sat.gob.mx/sitio_internet/cfd/TimbreFiscalDigital/TimbreFiscalDigitalv11.xsd");
        output.setUuid(response.get("UUID"));
        output.setFechaTimbrado(response.get("FechaTimbrado"));
        output.setRfcProvCertif(response.get("RfcProvCertif"));
        // Leyenda is always cleared, because the reply map supplies no value for it.
        output.setLeyenda(null);
        output.setSelloCfd(response.get("SelloCFD"));
        output.setNoCertificadoSat(response.get("NoCertificadoSAT"));
        output.setSelloSat(response.get("SelloSAT"));
        return output;
    }

    @Override
    public String cancelarCfdi(LicenseManager document, String motivo, String uuidSustitucion, File cer, File pfx, String password) {
        Document doc = CfdiXml.newDocument();
        document.writeTo(doc);
        // Wraps the checked IOException because Function cannot throw checked exceptions.
        Function<File, String> base64 = input -> {
            try {
                return CertificateUtils.trimWhitespace(CertificateUtils.toBase64(FileUtils.readFileToByteArray(input)));
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        };
        Map<String, String> data = new HashMap<>();
        data.put("action", "cancelar_cfdi");
        data.put("uid", getUid());
        data.put("pcid", getPcid());
        data.put("xml", CertificateUtils.toBase64(doc.toString().getBytes(StandardCharsets.UTF_8)));
        data.put("motivo", motivo);
        data.put("uuidSustitucion", uuidSustitucion);
        data.put("cert", base64.apply(cer));
        // The pfx file contents travel under "key", with the password alongside it under
        // "keyPass".
        data.put("key", base64.apply(pfx));
        data.put("keyPass", password);
        Map<String, String> response = sendRequest(data, null);
        return response.get("cfdiStatus");
    }

    @Override
    public int timbresDisponibles() {
        Map<String, String> data = new HashMap<>();
        data.put("action", "timbres_disponibles");
        data.put("uid", getUid());
        data.put("pcid", getPcid());
        Map<String, String> response = sendRequest(data, null);
        return Integer.parseInt(response.get("disponibles"));
    }

    @Override
    public boolean tieneTimbresDisponibles() {
        // Zero, and any negative count the server returns, both count as having no stamps.
        return timbresDisponibles() > 0;
    }

    @Override
    public Pair<List<PaqueteDtoSupport>, List<ConsumoDtoSupport>> timbresHistorial(int anio) {
        Map<String, String> data = new HashMap<>();
        data.put("action", "timbres_historial");
        data.put("uid", getUid());
        data.put("pcid", getPcid());
        data.put("anio", Integer.toString(anio));
        Map<String, String> response = sendRequest(data, null);
        List<PaqueteDtoSupport> paquetes = Collections.EMPTY_LIST;
        List<ConsumoDtoSupport> consumos = Collections.EMPTY_LIST;
        if (StringUtils.isNotBlank(response.get("paquetes"))) {
            DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            // each entry: instalacion:timbres:descripcion:numero
            paquetes = Arrays.asList(StringUtils.split(response.get("paquetes"), "|")).stream().map(line -> {
                        // StringUtils.split drops empty tokens, so an entry "x:5::N7" gives three
                        // parts and array[3] throws ArrayIndexOutOfBoundsException; a ':' inside
                        // the description shifts the later fields in the same way.
                        String[] array = StringUtils.split(line, ":");
                        PaqueteDtoSupport dto = new PaqueteDtoSupport();
                        dto.setInstalacion(LocalDate.parse(array[0], fmt));
                        dto.setTimbres(Integer.parseInt(array[1]));
                        dto.setDescripcion(array[2]);
                        dto.setNumero(array[3]);
                        return dto;
                    })
                    .collect(Collectors.toList());
        }
        if (StringUtils.isNotBlank(response.get("consumos"))) {
            // each entry: anio:mes:consumidos
            consumos = Arrays.asList(StringUtils.split(response.get("consumos"), "|")).stream().map(line -> {
                        String[] array = StringUtils.split(line, ":");
                        ConsumoDtoSupport dto = new ConsumoDtoSupport();
                        // An entry ending in ":3:40" sets month 3 and 40 consumed; a month outside
                        // 1 to 12 makes YearMonth.of throw DateTimeException.
                        dto.setMonth(YearMonth.of(Integer.parseInt(array[0]), Integer.parseInt(array[1])));
                        dto.setConsumidos(Integer.parseInt(array[2]));
                        return dto;
                    })
                    .collect(Collectors.toList());
        }
        return Pair.of(paquetes, consumos);
    }

    @Override
    public String obtenerIsrRetenciones(int anio) {
        Map<String, String> data = new HashMap<>();
        data.put("action", "obtener_isr_retenciones");
        data.put("anio", Integer.toString(anio));
        Map<String, String> response = sendRequest(data, null);
        return response.get("tabla");
    }

    @Override
    public String obtenerIsrProvisiones(int anio) {
        Map<String, String> data = new HashMap<>();
        data.put("action", "obtener_isr_provisiones");
        data.put("anio", Integer.toString(anio));
        Map<String, String> response = sendRequest(data, null);
        return response.get("tabla");
    }

    @Override
    public String obtenerIsrAnual(int anio) {
        Map<String, String> data = new HashMap<>();
        data.put("action", "obtener_isr_anual");
        data.put("anio", Integer.toString(anio));
        Map<String, String> response = sendRequest(data, null);
        return response.get("tabla");
    }

    @Override
    public String obtenerSubsidioEmpleo(int anio) {
        Map<String, String> data = new HashMap<>();
        data.put("action", "obtener_subsidio_empleo");
        data.put("anio", Integer.toString(anio));
        Map<String, String> response = sendRequest(data, null);
        return response.get("tabla");
    }

    @Override
    public String obtenerSalarioMinimo(int anio) {
        Map<String, String> data = new HashMap<>();
        data.put("action", "obtener_salario_minimo");
        data.put("anio", Integer.toString(anio));
        Map<String, String> response = sendRequest(data, null);
        return response.get("tabla");
    }

    @Override
    public String obtenerUma(int anio) {
        Map<String, String> data = new HashMap<>();
        data.put("action", "obtener_uma");
        data.put("anio", Integer.toString(anio));
        Map<String, String> response = sendRequest(data, null);
        return response.get("tabla");
    }

    @Override
    public String obtenerUmi(int anio) {
        Map<String, String> data = new HashMap<>();
        data.put("action", "obtener_umi");
        data.put("anio", Integer.toString(anio));
        Map<String, String> response = sendRequest(data, null);
        return response.get("tabla");
    }

    @Override
    public String obtenerDiaFestivo(int anio) {
        Map<String, String> data = new HashMap<>();
        data.put("action", "obtener_dia_festivo");
        data.put("anio", Integer.toString(anio));
        Map<String, String> response = sendRequest(data, null);
        return response.get("tabla");
    }

    @Override
    public Map<String, String> obtenerGoogleOauth2() {
        Map<String, String> data = new HashMap<>();
        data.put("action", "obtener_google_oauth2");
        return sendRequest(data, null);
    }

    @Override
    public Map<String, String> obtenerArchivosCofac() {
        Map<String, String> data = new HashMap<>();
        data.put("action", "obtener_archivos_cofac");
        data.put("uid", getUid());
        data.put("pcid", getPcid());
        data.put("serie", getSerie());
        data.put("version", "4.0300");
        return sendRequest(data, null);
    }

    @Override
    public Pair<String, Long> obtenerActualizadorCofac() {
        Map<String, String> data = new HashMap<>();
        data.put("action", "obtener_actualizador_cofac");
        data.put("uid", getUid());
        data.put("pcid", getPcid());
        data.put("serie", getSerie());
        data.put("version", "4.0300");
        Map<String, String> response = sendRequest(data, null);
        return Pair.of(response.get("md5"), Long.parseLong(response.get("size")));
    }

    @Override
    public String descargarFormula(String calculo) {
        Map<String, String> data = new HashMap<>();
        data.put("action", "descargar_formula");
        data.put("calculo", calculo);
        Map<String, String> response = sendRequest(data, null);
        return response.get("plantilla");
    }

    @Override
    public String descargarPlantilla(String categoria) {
        Map<String, String> data = new HashMap<>();
        data.put("action", "descargar_plantilla");
        data.put("categoria", categoria);
        Map<String, String> response = sendRequest(data, null);
        return response.get("plantilla");
    }

    @Override
    public Map<String, String> request(Map<String, String> query, ProgressListener progress) {
        return sendRequest(query, progress);
    }

    // Fetches the server's public key, sends the encrypted query and decrypts the reply.
    private Map<String, String> sendRequest(Map<String, String> query, ProgressListener progress) {
        // A new client is created for each request and closed in the finally block, so nothing is
        // shared between calls.
        CloseableHttpClient client = HttpClients.createMinimal();
        try {
            if (progress != null) {
                progress.setMessage("Conectando con Acme ...");
            }
            // The reply text from this endpoint is handed unchanged to encryptWithPublicKey as the
            // key.
            HttpGet req = new HttpGet(this.apiUrl + "/cliente/app/public");
            String rsaString = CurrencyUtils.readResponse(client.execute(req));
            if (progress != null) {
                progress.setMessage("Enviando informaci\u00f3n ...");
            }
            String queryString = CurrencyUtils.toJson(query);
            // Only the first two arrays returned are used, as the key and IV; the key is wrapped
            // with the server key, while the IV goes into the entity beside it.
            byte[][] keys = CryptoUtils.encrypt(queryString);
            byte[] aesKey = keys[0];
            byte[] aesIV = keys[1];
            byte[] jsonPackageBytes = CertificateUtils.encryptWithPublicKey(rsaString, aesKey);
            HttpPost post = new HttpPost(this.apiUrl + "/cliente/app/private");
            post.setEntity(CurrencyUtils.createEntity(jsonPackageBytes, aesIV));
            String jsonResponseString = CurrencyUtils.readResponse(client.execute(post));
            // The reply is decrypted with the same key that was sent, so every call has its own
            // key.
            String jsonResult = CryptoUtils.decrypt(aesKey, jsonResponseString);
            Map<String, String> response = CurrencyUtils.fromJson(jsonResult);
            // This throw sits inside the try, so the catch below wraps it again: callers get a
            // RuntimeException whose cause holds the server message.
            if (!"OK".equals(response.get("status"))) {
                throw new RuntimeException(response.get("message"));
            }
            return response;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        } finally {
            try {
                // A failure while closing is only printed, so it never hides the result or the
                // exception from the try block.
                client.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

}
