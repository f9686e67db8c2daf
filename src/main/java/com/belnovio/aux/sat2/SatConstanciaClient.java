/*
 * Automates a browser-like session against the SAT web portal to get a taxpayer's constancia de
 * situación fiscal as PDF bytes. One path uses password and captcha: downloadCaptcha, then
 * submitLogin, which returns new captcha bytes until the login form disappears. The other path
 * uses login with FIEL certificate and key. Both paths end in requestConstancia, after which
 * downloadConstancia fetches the PDF and logout closes the session. Every request is built through
 * newGet/newPost, which update the shared lastUrl/scheme/host/basePath that getReferer and
 * absoluteUrl rely on. followRedirects replays HTML and script redirects that the HTTP client does
 * not follow itself.
 */
package com.belnovio.aux.sat2;

import com.belnovio.aux.cfdi.anexos.RedirectListener;
import com.belnovio.aux.cfdi.anexos.RedirectTracker;
import com.belnovio.certs.CertificateUtils;
import com.belnovio.common.util.FormatUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements RedirectListener so that the RedirectTracker installed in resetSession calls back
 * onRedirect for each HTTP-level redirect, keeping the location fields in step with the final URL.
 */
public class SatConstanciaClient implements RedirectListener {
  Logger logger = LoggerFactory.getLogger(getClass());

  /**
   * Sent as Ecom_User_ID in submitLogin and placed in the middle of the signed FIEL token source
   * in attemptLogin.
   */
  protected String rfc;
  /**
   * Rebuilt by resetSession, and read back in execute to report the socket timeout in minutes.
   */
  private RequestConfig requestConfig;

  protected CloseableHttpClient httpClient;

  /**
   * Set only by login and only exposed through the getters; attemptLogin works from its own
   * parameters.
   */
  byte[] certificateBytes;
  byte[] keyBytes;
  String keyPassword;

  /**
   * Bounds the restarts in attemptLogin: the check is nro > MAX_ATTEMPTS with nro starting at 1,
   * so up to three session resets happen before the fourth sighting of the restart marker throws.
   */
  private final int MAX_ATTEMPTS = 3;

  /**
   * Location of the most recently created request: lastUrl feeds the Referer header, while scheme,
   * host and basePath resolve relative addresses in absoluteUrl.
   */
  private String lastUrl;
  private String scheme;
  private String host;
  private String basePath;
  /**
   * Hidden target value scraped from the #IDPLogin form by downloadCaptcha and echoed in
   * submitLogin; resetSession does not clear it.
   */
  private String loginTarget;

  /**
   * Builds the HTTP client right away, so the instance can issue requests as soon as it is
   * constructed.
   */
  public SatConstanciaClient(String rfc) {
    this.rfc = rfc;
    this.resetSession();
  }

  public byte[] getCertificateBytes() {
    return certificateBytes;
  }

  public byte[] getKeyBytes() {
    return keyBytes;
  }

  public String getKeyPassword() {
    return keyPassword;
  }

  /**
   * Replaces the whole HTTP session, which discards cookies along with the client, and forgets the
   * tracked location. A failure closing the old client is printed and ignored so that a new client
   * is still built.
   */
  private void resetSession() {
    if (this.httpClient != null) {
      try {
        this.httpClient.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
      this.httpClient = null;
    }

    // Redirects, including circular and relative ones, are followed by the client; connect timeout
    // is 30 s and socket timeout 90 s, the latter being what execute reports as 1.5 minutes on a
    // timeout.
    this.requestConfig = RequestConfig.custom().setCookieSpec(CookieSpecs.DEFAULT)
        .setRedirectsEnabled(true).setCircularRedirectsAllowed(true).setRelativeRedirectsAllowed(true)
        .setConnectTimeout(30_000).setSocketTimeout(90 * 1_000).build();

    // Default headers sent with every request so the portal sees typical browser navigation
    // headers; the Referer is added per request in newGet/newPost instead.
    List<Header> headers = new ArrayList<>();
    headers.add(new BasicHeader(
        HttpHeaders.ACCEPT,
        "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,*/*;q=0.8"));
    headers.add(new BasicHeader(HttpHeaders.ACCEPT_LANGUAGE, "es-MX,es;q=0.8,en-US;q=0.5,en;q=0.3"));
    headers.add(new BasicHeader(HttpHeaders.ACCEPT_ENCODING, "gzip, deflate"));
    headers.add(new BasicHeader("DNT", "1"));
    headers.add(new BasicHeader("Upgrade-Insecure-Requests", "1"));
    headers.add(new BasicHeader("Sec-Fetch-Dest", "1document"));
    headers.add(new BasicHeader("Sec-Fetch-Mode", "navigate"));
    headers.add(new BasicHeader("Sec-Fetch-Site", "same-origin"));
    headers.add(new BasicHeader("Sec-Fetch-User", "?1"));
    headers.add(new BasicHeader("Sec-GPC", "1"));

    // RedirectTracker receives this instance so HTTP redirects update lastUrl, scheme, host and
    // basePath through onRedirect.
    this.httpClient = HttpClients.custom().setDefaultRequestConfig(requestConfig)
        .setRedirectStrategy(new RedirectTracker(this))
        .setUserAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64; rv:100.0) Gecko/20100101 Firefox/100.0")
        .setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy()).setDefaultHeaders(headers).build();

    // Clearing the location makes getReferer fall back to its fixed portal URL and leaves
    // absoluteUrl without a scheme or host until the next newGet/newPost.
    this.lastUrl = null;
    this.scheme = null;
    this.host = null;
    this.basePath = null;
  }

  protected HttpGet newGet(String url) {
    return newGet(url, true);
  }

  /**
   * The Referer is taken before the location fields are overwritten, so it carries the previous
   * page's URL; with updateLocation false the request leaves lastUrl and the base for relative
   * URLs unchanged.
   */
  protected HttpGet newGet(String url, final boolean updateLocation) {
    HttpGet get = new HttpGet(url);
    get.setHeader("Referer", getReferer());
    if (updateLocation) {
      URI uri = get.getURI();
      this.lastUrl = url;
      this.scheme = uri.getScheme();
      this.host = uri.getHost();
      updateBasePath(uri.getPath());
    }
    return get;
  }

  protected HttpPost newPost(String url) {
    return newPost(url, true);
  }

  /**
   * Same bookkeeping as newGet: Referer from the previous location, then the location moves to
   * this URL when updateLocation is true.
   */
  protected HttpPost newPost(String url, final boolean updateLocation) {
    HttpPost post = new HttpPost(url);
    post.setHeader("Referer", getReferer());
    if (updateLocation) {
      URI uri = post.getURI();
      this.lastUrl = url;
      this.scheme = uri.getScheme();
      this.host = uri.getHost();
      updateBasePath(uri.getPath());
    }
    return post;
  }

  /**
   * Before any request has updated lastUrl, the portal login page is reported as the referring
   * page.
   */
  protected String getReferer() {
    String referer = "https://wwwmat.sat.gob.mx/aplicacion/login/53027/genera-tu-constancia-de-situacion-fiscal.";
    if (this.lastUrl != null) {
      referer = this.lastUrl;
    }
    return referer;
  }

  protected String getScheme() {
    return this.scheme;
  }

  protected String getHost() {
    return this.host;
  }

  protected String getBasePath() {
    return this.basePath;
  }

  /**
   * Keeps the directory part of the path for resolving relative links: "/a/b/c.jsf" has its last
   * slash at index 4 and becomes "/a/b/", a path already ending in "/" is kept, "" stays "", and
   * null stays null.
   */
  private void updateBasePath(String path) {
    this.basePath = path;
    if (this.basePath != null && !this.basePath.endsWith("/")) {
      int lastSlash = StringUtils.lastIndexOf(this.basePath, "/");
      this.basePath = StringUtils.substring(basePath, 0, lastSlash + 1);
    }
  }

  /**
   * Runs for each redirect the HTTP client follows. Like newGet, it sets the Referer from the old
   * lastUrl before moving the location to the redirect target. Any failure, such as toURL on a URI
   * that is not absolute, is swallowed and leaves the previous location in place.
   */
  @Override
  public void onRedirect(HttpUriRequest request) {
    try {
      // estableciendo el referer como el valor previo
      request.setHeader("Referer", this.getReferer());
      // actualizando la nueva ultima url y host
      URI uri = request.getURI();
      this.lastUrl = uri.toURL().toExternalForm();
      this.scheme = uri.getScheme();
      this.host = uri.getHost();
      this.updateBasePath(uri.getPath());
    } catch (Exception ignored) {
    }
  }

  protected UrlEncodedFormEntity toFormEntity(BasicNameValuePair... post) throws UnsupportedEncodingException {
    return toFormEntity(Arrays.asList(post));
  }

  /**
   * Encodes the pairs as an application/x-www-form-urlencoded body in UTF-8, which keeps accented
   * values such as RFC characters intact.
   */
  protected UrlEncodedFormEntity toFormEntity(List<BasicNameValuePair> post) throws UnsupportedEncodingException {
    return new UrlEncodedFormEntity(post, "UTF-8");
  }

  /**
   * First step of the password login. It loads the portal page, follows its first iframe and any
   * HTML redirects, and returns the captcha image bytes. As a side effect it leaves lastUrl on the
   * login page that submitLogin posts back to. Every failure is rethrown as a RuntimeException
   * that carries only the original message.
   */
  public byte[] downloadCaptcha() {
    HttpEntity entity = null;
    InputStream data = null;
    try {
      HttpGet get =
          newGet("https://wwwmat.sat.gob.mx/aplicacion/login/53027/genera-tu-constancia-de-situacion-fiscal.");
      CloseableHttpResponse response = execute(get);
      String html = readBody(response);
      Document doc = followRedirects(html, get);
      doc.toString();
      // The login form lives inside an iframe, so its src is loaded as a separate page and becomes
      // the tracked location.
      Element elemIframe = doc.selectFirst("iframe");
      if (elemIframe == null) {
        throw new RuntimeException("Ocurrió un error al conectarse al SAT, valide que el servicio este funcionando");
      }
      String src = elemIframe.attr("src");
      get = newGet(src);
      response = execute(get);
      html = readBody(response);
      doc = followRedirects(html, get);
      doc.toString();
      Element element = doc.selectFirst("#divCaptcha");
      if (element == null) {
        throw new RuntimeException("No se pudo obtener la imagen para mostrar la palabra de seguridad");
      }

      // The target value from the login form must be stored now, because submitLogin has to send
      // it back.
      Element formLogin = doc.selectFirst("#IDPLogin");
      this.loginTarget = formLogin.selectFirst("input[name=target]").attr("value");

      Elements imgs = element.select("img");
      Element img = imgs.first();
      // The first 23 characters of the image's src attribute are dropped and the rest is
      // Base64-decoded into the image bytes.
      String imgBase64 = StringUtils.substring(img.attr("src"), 23);
      byte[] bytes = CertificateUtils.decodeBase64(imgBase64);
      return bytes;
    } catch (Exception ex) {
      ex.printStackTrace();
      throw new RuntimeException(ex.getMessage());
    } finally {
      IOUtils.closeQuietly(data);
      if (entity != null) EntityUtils.consumeQuietly(entity);
    }
  }

  /**
   * Posts RFC, the value passed as loginUrl (sent as Ecom_Password) and the captcha text to the
   * login page tracked in lastUrl. Returns null once the login succeeds and the constancia has
   * been requested. Returns fresh captcha bytes when the form reappears, so the caller repeats
   * with a new answer. Must follow downloadCaptcha or a previous submitLogin.
   */
  public byte[] submitLogin(String loginUrl, String textoCaptcha) {
    try {
      // lastUrl is still the login page loaded by downloadCaptcha, or by the previous submitLogin
      // when retrying a captcha.
      HttpPost formLogin = newPost(lastUrl);
      formLogin.setEntity(toFormEntity(
                                       new BasicNameValuePair("option", "credential"),
                                       new BasicNameValuePair("target", this.loginTarget),
                                       new BasicNameValuePair("Ecom_User_ID", this.rfc),
                                       new BasicNameValuePair("Ecom_Password", loginUrl),
                                       new BasicNameValuePair("userCaptcha", textoCaptcha),
                                       new BasicNameValuePair("submit", "Enviar")));
      CloseableHttpResponse response = execute(formLogin);

      String html = readBody(response);
      // Wrong credentials are detected in the raw response, before any HTML redirects are
      // followed, and reported with a clearer message.
      if (StringUtils.contains(html, "El RFC o contraseña son incorrectos")) {
        throw new RuntimeException(
            "El RFC o contraseña son incorrectos. Verifique su información e inténtelo de nuevo.");
      }
      Document doc = followRedirects(html, formLogin);
      Elements elemsLogin = doc.select("#IDPLogin");
      // No #IDPLogin form after the redirects means the portal accepted the login, so the flow
      // moves on to requesting the constancia.
      if (elemsLogin == null || elemsLogin.size() <= 0) {
        // si ya no existe la forma para ingresar la otra oportunidad
        this.requestConstancia(doc);
        return null;
      }
      // buscando la palabra
      Element elemCaptcha = doc.selectFirst("#divCaptcha");
      // The form is back, so the captcha answer was rejected; the new image is decoded the same
      // way as in downloadCaptcha and returned for another try.
      if (elemCaptcha != null) {
        Elements imgs = elemCaptcha.select("img");
        Element img = imgs.first();
        String imgBase64 = StringUtils.substring(img.attr("src"), 23);
        byte[] bytes = CertificateUtils.decodeBase64(imgBase64);
        return bytes;
      } else {
        throw new RuntimeException("El captcha no fue válido pero el SAT no regresó una nueva imagen");
      }

    } catch (Exception ex) {
      ex.printStackTrace();
      throw new RuntimeException(ex.getMessage());
    }
  }

  /**
   * Keeps the certificate, key and password for the getters, then starts the FIEL login with
   * attempt number 1.
   */
  public void login(byte[] cert, byte[] key, String password) {
    this.certificateBytes = cert;
    this.keyBytes = key;
    this.keyPassword = password;
    attemptLogin(cert, key, password, 1);
  }

  /**
   * Loads the portal, follows its iframe to the FIEL entry point, signs the challenge values from
   * the FIEL form, and posts them, then requests the constancia. Restarts with a fresh session
   * when the portal answers with its restart marker. Exceptions from nested attempts are rewrapped
   * at each level, but the message is kept.
   */
  private void attemptLogin(byte[] cert, byte[] key, String password, int nro) {
    try {
      HttpGet get =
          newGet("https://wwwmat.sat.gob.mx/aplicacion/login/53027/genera-tu-constancia-de-situacion-fiscal.");
      CloseableHttpResponse response = execute(get);
      String body = readBody(response);
      Document doc = followRedirects(body, get);
      // This marker string in the page means the session has to restart: the client is rebuilt and
      // the attempt repeated with nro + 1.
      if (StringUtils.contains(doc.toString(), "NetIQ Access Manager")) {
        // el sitio necesita que se reinicie
        System.err.println("Inicio erróneo, reiniciando");
        if (nro > MAX_ATTEMPTS) {
          throw new RuntimeException(
              "(" + MAX_ATTEMPTS
                  + ") El SAT respondió que el inició de sesión con FIEL fué inválido, intente en unos minutos");
        }
        this.resetSession();
        attemptLogin(cert, key, password, nro + 1);
        return;
      }
      Element elem = doc.selectFirst("iframe");
      if (elem == null)
        throw new RuntimeException("Ocurrió un error al conectarse al SAT, valide que el servicio este funcionando");
      // The iframe page does not link the FIEL form directly; its URL is embedded in script next
      // to the #buttonFiel handler.
      String urlFiel = elem.attr("src");
      get = newGet(urlFiel);
      response = execute(get);
      body = followRedirects(readBody(response), get).toString();
      // buscando la variable donde se encuentra la referencia
      String strBtnFIEL = "$('#buttonFiel')";
      // The FIEL URL is taken as the text from the first "https:" after the handler up to the next
      // single quote. A body with no handler gets a generic message if it is an HTML page;
      // otherwise the raw body is included in the exception.
      int posBtnFIEL = StringUtils.indexOf(body, strBtnFIEL);
      if (posBtnFIEL < 0) {
        if (StringUtils.contains(body, "<html>") || StringUtils.contains(body, "<HTML>")) {
          throw new RuntimeException("Ocurrió un error al ingresar por FIEL, verifique directamente en la página que el servicio del SAT esté operando");
        }
        throw new RuntimeException("Error al ingresar al servicio del SAT: \r\n" + body);
      }
      int posStartUrl = StringUtils.indexOf(body, "https:", posBtnFIEL);
      int posEndUrl = StringUtils.indexOf(body, "'", posStartUrl);
      String urlFIEL = StringUtils.substring(body, posStartUrl, posEndUrl);
      get = newGet(absoluteUrl(urlFIEL));
      response = execute(get);
      doc = Jsoup.parse(readBody(response));
      // Hidden inputs of the FIEL form; except for fert, they are posted back unchanged, and
      // tokenuuid is also the value that gets signed.
      String tokenuuid = doc.select("input[id=tokenuuid]").attr("value");
      String credentialsRequired = doc.select("input[id=credentialsRequired]").attr("value");
      String guid = doc.select("input[id=guid]").attr("value");
      String ks = doc.select("input[id=ks]").attr("value");
      String seeder = doc.select("input[id=seeder]").attr("value");
      String arc = doc.select("input[id=arc]").attr("value");
      String tan = doc.select("input[id=tan]").attr("value");
      String placer = doc.select("input[id=placer]").attr("value");
      String secuence = doc.select("input[id=secuence]").attr("value");
      String urlApplet = doc.select("input[id=urlApplet]").attr("value");
      String jcaptcha = doc.select("input[id=jcaptcha]").attr("value");
      String fert = doc.select("input[id=fert]").attr("value");
      // firmando
      X509Certificate x509Certificate = CertificateUtils.readCertificate(cert);
      String serialNumberString = CertificateUtils.toByteString(x509Certificate.getSerialNumber());
      // The string signed with the private key is tokenuuid, RFC and certificate serial number
      // joined by "|".
      String tokenSource = tokenuuid + "|" + rfc + "|" + serialNumberString;
      // Decrypt Private Key
      PrivateKey privateKey = CertificateUtils.decryptPrivateKey(key, password);
      // The signature uses SHA-1 with RSA over the default-charset bytes of tokenSource.
      Signature signature = Signature.getInstance("Sha1withRSA");
      signature.initSign(privateKey);
      signature.update(tokenSource.getBytes());
      // signature
      byte[] firmaBytes = signature.sign();
      // signature to string
      String firmaString = CertificateUtils.removeWhitespace(CertificateUtils.encodeBase64(firmaBytes));
      firmaString = CertificateUtils.removeWhitespace(CertificateUtils.encodeBase64(firmaString.getBytes()));
      // source to token-source to string
      String tokenSource_String = CertificateUtils.removeWhitespace(CertificateUtils.encodeBase64(tokenSource.getBytes()));
      // token
      String token = tokenSource_String + "#" + firmaString;
      token = CertificateUtils.removeWhitespace(CertificateUtils.encodeBase64(token.getBytes()));

      SimpleDateFormat sdfCert = new SimpleDateFormat("yyMMddHHmmss");
      sdfCert.setTimeZone(TimeZone.getTimeZone("UTC"));
      // fert is replaced by the certificate's expiry in UTC as yyMMddHHmmss followed by "Z", i.e.
      // twelve digits and a Z.
      fert = sdfCert.format(x509Certificate.getNotAfter()) + "Z";

      // The signed form is posted back to the same FIEL URL it was loaded from.
      HttpPost post = newPost(absoluteUrl(urlFIEL));
      post.setEntity(toFormEntity(
                                  new BasicNameValuePair("arc", arc),
                                  new BasicNameValuePair("credentialsRequired", credentialsRequired),
                                  new BasicNameValuePair("fert", fert),
                                  new BasicNameValuePair("guid", guid),
                                  new BasicNameValuePair("ks", ks),
                                  new BasicNameValuePair("jcaptcha", jcaptcha),
                                  new BasicNameValuePair("placer", placer),
                                  new BasicNameValuePair("secuence", secuence),
                                  new BasicNameValuePair("seeder", seeder),
                                  new BasicNameValuePair("tan", tan),
                                  new BasicNameValuePair("token", token),
                                  new BasicNameValuePair("urlApplet", urlApplet)
                                 ));
      response = execute(post);
      body = readBody(response);
      Document docPost = followRedirects(body, get);
      // After the post and any HTML redirects, the resulting page is expected to hold the iframe
      // of the logged-in service.
      requestConstancia(docPost);
    } catch (Exception ex) {
      ex.printStackTrace();
      throw new RuntimeException(ex.getMessage());
    }
  }

  /**
   * Shared by both login paths. It opens the service iframe, finds the download form and the
   * button whose label mentions Constancia, and posts a JSF partial request as if that button were
   * clicked. The response is read only to release the connection; downloadConstancia fetches the
   * PDF afterwards.
   */
  private void requestConstancia(Document doc) throws IOException {
    // después de ingresar
    Element elem = doc.selectFirst("iframe");
    // Without the iframe the session is logged out and closed before throwing, so this instance
    // cannot be reused.
    if (elem == null) {
      logout();
      throw new RuntimeException(
          "Ocurrió un error desconocido al momento de cargar el servicio, por favor confirme que el servicio del SAT este funcionando correctamente antes de intentar de nuevo");
    }
    String urlXIdcSiat = elem.attr("src");
    HttpGet get = newGet(urlXIdcSiat);
    CloseableHttpResponse response = execute(get);
    String body = readBody(response);
    doc = followRedirects(body, get);
    // The JSF form id is looked up directly; its buttons and the page's ViewState drive the next
    // post.
    Element elemForm = doc.getElementById("formReimpAcuse:datosConsultaAcuse");
    if (elemForm == null)
      throw new RuntimeException("La respuesta del SAT no contiene el formulario de descarga");

    String actionBtnDescargarConstancia = null;
    Elements buttons = elemForm.select("button");
    if (buttons.size() == 0) {
      throw new RuntimeException("El formulario de descarga no contiene las acciones");
    }
    // The first button whose span text contains "Constancia", ignoring case, wins; a button
    // without a span is compared as "".
    for (int nBtn = 0; nBtn < buttons.size(); nBtn++) {
      Element btn = buttons.get(nBtn);
      Element span = btn.select("span").first();
      String spanText = Optional.ofNullable(span).map(o -> o.text()).orElse("");
      if (StringUtils.containsIgnoreCase(spanText, "Constancia")) {
        actionBtnDescargarConstancia = btn.id();
        break;
      }
    }
    if (actionBtnDescargarConstancia == null) {
      throw new RuntimeException("El formulario de descarga no contiene la acción para descargar la constancia");
    }
    // The JSF ViewState must be echoed back or the server will not accept the partial request.
    Element eleViewState = doc.getElementById("javax.faces.ViewState");
    if (eleViewState == null) {
      throw new RuntimeException("El formulario de descarga no contiene el token de seguridad");
    }
    String postLastUrl =
        absoluteUrl("https://rfcampc.siat.sat.gob.mx/PTSC/IdcSiat/autc/ReimpresionTramite/ConsultaTramite.jsf");
    HttpPost postRequestConstancia = newPost(postLastUrl);
    // Mimics a JSF partial-ajax click: the button id is sent both as javax.faces.source and as its
    // own field name, with tramite type "0" and empty dates and folio.
    postRequestConstancia.setEntity(toFormEntity(
                                                 new BasicNameValuePair("javax.faces.partial.ajax", "true"),
                                                 new BasicNameValuePair("javax.faces.source",
                                                                        actionBtnDescargarConstancia),
                                                 new BasicNameValuePair("javax.faces.partial.execute", "@all"),
                                                 new BasicNameValuePair(actionBtnDescargarConstancia,
                                                                        actionBtnDescargarConstancia),
                                                 new BasicNameValuePair("formReimpAcuse", "formReimpAcuse"),
                                                 new BasicNameValuePair("formReimpAcuse:tipoTramite_input", "0"),
                                                 new BasicNameValuePair("formReimpAcuse:tipoTramite_focus", ""),
                                                 new BasicNameValuePair("formReimpAcuse:fechaInicio_input", ""),
                                                 new BasicNameValuePair("formReimpAcuse:fechaFin_input", ""),
                                                 new BasicNameValuePair("formReimpAcuse:folio", ""),
                                                 new BasicNameValuePair("javax.faces.ViewState", eleViewState.val())));
    // readBody consumes and closes the response; the body itself is not inspected.
    response = execute(postRequestConstancia);
    body = readBody(response);
  }

  /**
   * Only meaningful after requestConstancia has run. Any response whose Content-Type does not
   * contain application/pdf is rejected. I/O and protocol errors are wrapped in RuntimeException
   * with their cause kept.
   */
  public byte[] downloadConstancia() {
    HttpEntity entity = null;
    InputStream data = null;
    try {
      HttpGet get = newGet("https://rfcampc.siat.sat.gob.mx/PTSC/IdcSiat/IdcGeneraConstancia.jsf");
      CloseableHttpResponse response = execute(get);
      entity = response.getEntity();
      // checar que sea una constancia en pdf
      Header contentType = entity.getContentType();
      // Checking the content type separates the PDF from an HTML error page, which would otherwise
      // be returned as bytes.
      if (!contentType.getValue().toLowerCase().contains("application/pdf")) {
        throw new RuntimeException("El SAT generó un error al descargar la Constancia, por favor intente mas tarde");
      }
      // The stream is read to the end here, and the finally block closes it and consumes the
      // entity.
      data = entity.getContent();
      return IOUtils.toByteArray(data);
    } catch (ClientProtocolException e) {
      throw new RuntimeException(e);
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      IOUtils.closeQuietly(data);
      if (entity != null) EntityUtils.consumeQuietly(entity);
    }
  }

  /**
   * Logout request failures are printed and ignored, so the HTTP client is closed in every case.
   * The closed client is not replaced, so further requests through this instance fail.
   */
  public void logout() {
    try {
      try {
        this.sendLogoutRequest();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      this.httpClient.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Loads the portal logout page and follows its HTML redirects; errors only get printed.
   */
  private void sendLogoutRequest() {
    try {
      HttpGet get =
          this.newGet("https://wwwmat.sat.gob.mx/cs/Satellite?childpagename=Common/Logic/COMMON_Logout&packedargs=locale=1462228413195&pagename=TySWrapper");
      CloseableHttpResponse response = this.execute(get);
      String body = this.readBody(response);
      this.followRedirects(body, get);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Any status of 300 or higher is treated as a failure.
   */
  protected CloseableHttpResponse execute(HttpRequestBase method) throws IOException {
    return this.execute(method, false);
  }

  /**
   * The client has already followed redirects, so statusCode belongs to the final response. With
   * allowError false, a status of 300 or more writes a diagnostic file and throws. Socket timeouts
   * become a message stating the configured timeout in minutes.
   */
  protected CloseableHttpResponse execute(HttpRequestBase method, boolean allowError) throws IOException {
    CloseableHttpResponse response = null;
    try {
      response = this.httpClient.execute(method);
      int statusCode = response.getStatusLine().getStatusCode();
      if (statusCode >= 300 && !allowError) {
        // leer el cuerpo
        String body = readBody(response);
        try {
          // código de diagnóstico
          File fileTempBody = Files.createTempFile("SAT_RESPONSE", ".txt").toFile();
          fileTempBody.deleteOnExit();
          StringBuilder contentSB = new StringBuilder();
          contentSB.append("Target: " + method.toString());
          contentSB.append(System.getProperty("line.separator"));
          Header[] headers = method.getAllHeaders();
          for (Header header : headers) {
            contentSB.append(header.getName());
            contentSB.append(":");
            contentSB.append(header.getValue());
            contentSB.append(System.getProperty("line.separator"));
          }
          if (method instanceof HttpPost) {
            HttpPost methodPost = (HttpPost) method;
            if (methodPost.getEntity() != null) {
              // URLEncodedUtils.parse reads the entity again, which works for the in-memory
              // UrlEncodedFormEntity built by toFormEntity.
              for (NameValuePair param : URLEncodedUtils.parse(methodPost.getEntity())) {
                contentSB.append(param.getName());
                contentSB.append("=");
                contentSB.append(System.getProperty("line.separator"));
              }
            }
          }
          contentSB.append(body);
          // escribiendo a disco
          FileUtils.writeStringToFile(fileTempBody, contentSB.toString());
        } catch (Exception ex) {
          ex.printStackTrace();
        }
        // The exception carries the numeric status and reason phrase, e.g. "Error 500 Internal
        // Server Error".
        throw new RuntimeException(String.format("Problema en la comunicación con el SAT, Error %s %s",
                                                 statusCode, response.getStatusLine().getReasonPhrase()));
      }
      return response;
    } catch (SocketTimeoutException err) {
      // With the 90,000 ms socket timeout from resetSession, this yields 1.5 minutes.
      double nMinutos = requestConfig.getSocketTimeout() / 60000D;
      throw new RuntimeException("SocketTimeout: Se perdió la conexión con el SAT despues de "
          + nMinutos + " minutos, por favor intente de nuevo mas tarde");
    } finally {
      // Logged whether the request succeeded or threw, so each request's end time shows up in
      // debug logs.
      logger.debug(
          "End " + method.getURI().toString() + ": " + FormatUtils.FullDateTimeSecsFormat.format(new Date()));
    }
  }

  /**
   * Parses the body and keeps replaying HTML-level redirects until nextRedirect finds none,
   * returning the last page. Each replayed request goes through newGet/newPost, so lastUrl ends on
   * the final page.
   */
  protected Document followRedirects(String body, HttpRequestBase lastRequest) throws IOException {
    Document doc = Jsoup.parse(body);
    HttpRequestBase nextRequest = lastRequest;
    // The loop has no count limit; it stops only when a page contains no recognized redirect.
    while ((nextRequest = nextRedirect(doc, nextRequest)) != null) {
      CloseableHttpResponse response = execute(nextRequest);
      String html = readBody(response);
      doc = Jsoup.parse(html);
    }
    return doc;
  }

  /**
   * Recognizes, in this order: a meta refresh, a body script or onload that submits a form, and
   * scripts assigning top.location.href or window.location.href. Returns the request that
   * reproduces it, or null.
   */
  private HttpRequestBase nextRedirect(Document doc, HttpRequestBase lastRequest) throws UnsupportedEncodingException {
    Element elementMeta = doc.select("meta[http-equiv=refresh]").first();
    if (elementMeta != null) {
      String content = elementMeta.attr("content");
      // The URL is taken four characters after "url", skipping "url=": "0; url=/x" gives "/x".
      int posURL = StringUtils.indexOf(content, "url");
      if (posURL >= 0) {
        return newGet(absoluteUrl(StringUtils.substring(content, posURL + 4)));
      }
    }
    // Only the first script inside the body is checked. jsoup returns "" for a missing onload, so
    // that branch runs whenever there is no usable script.
    Element element = doc.select("body").first();
    if (element != null) {
      String script = "";
      Element elemScript = element.select("script").first();
      if (elemScript != null && elemScript.childNodeSize() > 0) {
        String scriptHtml = elemScript.childNode(0).toString();
        script = StringUtils.trimToEmpty(scriptHtml);
        // Scripts wrapped in HTML comment markers are unwrapped before matching.
        if (script.startsWith("<!--")) script = StringUtils.substring(script, 4);
        if (script.endsWith("-->")) script = StringUtils.substring(script, 0, script.length() - 4);
        script = StringUtils.trimToEmpty(script);
      } else if (element.attr("onload") != null) {
        script = element.attr("onload");
      }
      if (script.startsWith("document.forms") && script.contains("submit()")) {
        // encontrando la forma a utilizar
        Element eleForm = null;
        // leer la primera parte
        String submitPart = StringUtils.substring(script, StringUtils.indexOf(script, '[') + 1,
                                                  StringUtils.indexOf(script, ']'));
        if (submitPart.charAt(0) == '"') {
          // referencia por nombre
          // viene el nombre, primero limpiar las comillas
          String formName = StringUtils.substring(submitPart, 1, submitPart.length() - 1);
          // buscando el formulario
          eleForm = element.select("form[name=" + formName + "]").first();
        } else {
          // primer formulario
          eleForm = element.select("form").first();
        }
        if (eleForm == null)
          return null;
        String action = eleForm.attr("action");
        // Forms without a method attribute, or with any method other than post, are replayed as a
        // GET to the action without their inputs.
        if (eleForm.hasAttr("method") && eleForm.attr("method").equalsIgnoreCase("post")) {
          // localizando los campos a enviar
          HttpPost nextPostRequest = newPost(absoluteUrl(action));
          Elements inputs = eleForm.select("input");
          if (inputs.size() > 0) {
            List<BasicNameValuePair> formElements = new ArrayList<>();
            // Inputs without a name are skipped; values are trimmed, and a missing value is sent
            // as "".
            for (Element input : inputs) {
              if (input.hasAttr("name"))
                formElements.add(new BasicNameValuePair(input.attr("name"),
                                                        StringUtils.trimToEmpty(input.attr("value"))));
            }
            // agregando los elementos obtenidos de formulario
            nextPostRequest.setEntity(toFormEntity(formElements));
          }
          return nextPostRequest;
        } else {
          return newGet(absoluteUrl(action));
        }
      }
      // The target is the text between the first and last single quotes in the script.
      if (script.startsWith("top.location.href")) {
        return newGet(absoluteUrl(StringUtils.substring(script, StringUtils.indexOf(script, '\'') + 1,
                                                        StringUtils.lastIndexOf(script, '\''))));
      }
      if (script.startsWith("window.location.href")) {
        return newGet(absoluteUrl(StringUtils.substring(script, StringUtils.indexOf(script, '\'') + 1,
                                                        StringUtils.lastIndexOf(script, '\''))));
      }
    }
    return null;
  }

  /**
   * Resolves an address against the tracked location, so the request that loaded the page must
   * have updated it. An empty address throws from charAt.
   */
  protected String absoluteUrl(String address) {
    // Addresses starting with "https" are already absolute and are used as given.
    if (address.startsWith("https")) return address;
    if (address.charAt(0) == '/') {
      return this.getScheme() + "://" + this.getHost() + address;
    }
    return this.getScheme() + "://" + this.getHost() + this.getBasePath() + address;
  }

  protected String readBody(CloseableHttpResponse response) throws IOException {
    return readBody(response, true);
  }

  /**
   * Returns the trimmed entity text, then consumes the entity and closes the response, so callers
   * must not touch the response afterwards.
   */
  protected String readBody(CloseableHttpResponse response, boolean disposeResponse) throws IOException {
    HttpEntity entity = response.getEntity();
    String body = StringUtils.trimToEmpty(EntityUtils.toString(entity));
    EntityUtils.consumeQuietly(entity);
    closeResponse(response);
    return body;
  }

  /**
   * Close failures are printed and ignored, so reading a body never fails just because the close
   * did.
   */
  protected void closeResponse(CloseableHttpResponse response) {
    if (response != null) {
      try {
        response.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
}
