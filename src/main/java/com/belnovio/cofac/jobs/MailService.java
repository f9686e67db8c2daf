/*
 * Builds a MIME message from a stored mail account, a recipient list, a subject, an HTML body and
 * attachments, then delivers it according to the account's tipo. sendReport loads the account by
 * id and checks the arguments. SMTP accounts reuse a MailSender cached per account id. Gmail
 * accounts have their message serialised and posted raw through the Gmail API, using an OAuth2
 * credential built from the stored tokens. The senders map is the only shared state:
 * notifyProgress evicts an entry so the next SMTP send rebuilds it through createSender. Checked
 * failures are logged and wrapped; runtime ones pass through unchanged.
 */
package com.belnovio.cofac.jobs;

import com.belnovio.cofac.dao2.CuentaCorreoDao;
import com.belnovio.cofac.dto.global.CuentaCorreoDto;
import com.belnovio.cofac.facade2.Notifier;
import com.belnovio.cofac.facade2.UploadedFile;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Message;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.activation.DataHandler;
import javax.mail.Message.RecipientType;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Sends the program's mail from a stored mail account: an "Envio (SMTP)" account through the
 * MailSender kept for it, a "Google OAuth2" account through the Gmail API with its stored tokens.
 */
public class MailService implements Notifier {

	private static final Log logger = LogFactory.getLog(MailService.class);

	/**
	 * Injected by Spring and read on every sendReport, so account changes reach Gmail sends at
	 * once, while SMTP sends keep their cached sender until notifyProgress.
	 */
	@Autowired
	private CuentaCorreoDao cuentaCorreoDao;

	/**
	 * One sender per SMTP account id.
	 */
	private final Map<Integer, MailSender> senders = new ConcurrentHashMap<>();

	/**
	 * Drops the sender kept for the account whose settings changed; the next send builds a new one.
	 */
	@Override
	public void notifyProgress(int cuentaId) {
		// Removing before shutting down means later lookups never get this instance back from the
		// map; the next computeIfAbsent builds a fresh one.
		MailSender sender = senders.remove(cuentaId);
		// Null is expected when the account never sent over SMTP or was already evicted.
		if (sender != null) sender.shutdown();
	}

	/**
	 * Sends the body as UTF-8 HTML, followed by the files, to the comma-separated recipients.
	 */
	@Override
	public void sendReport(int cuentaId, String to, String subject, String body, UploadedFile... files) {
		// These checks run before the try block, so their IllegalArgumentException reaches the
		// caller directly, without being logged.
		Assert.isTrue(cuentaId > 0, "El id de la cuenta de correo para el envio es inválido");
		Assert.hasText(to, "La lista de destinatarios está vacía");
		// The filter is a single equality on the account id; a null result fails the next assert
		// instead of causing a NullPointerException further on.
		CuentaCorreoDto account = cuentaCorreoDao.findOne(CollectionUtils.toList(FilterFactory.eq("e.id", cuentaId)));
		Assert.notNull(account, "La cuenta de correo no existe con el id proporcionado");
		try {
			// The tipo must match exactly, including case and spacing; any other value, including
			// null, falls to the IllegalArgumentException branch.
			if ("Envio (SMTP)".equals(account.getTipo())) {
				// The sender is built only the first time an id is seen, or after an eviction, so
				// later sends keep its host, port and credentials even if the account row changed.
				MailSender sender = senders.computeIfAbsent(account.getId(), id -> createSender(account));
				sender.send(createMessage(sender.session, account, to, subject, body, files));
			} else if ("Google OAuth2".equals(account.getTipo())) {
				// The Gmail API takes the serialised bytes, so an empty-properties session is
				// enough to build and write the message.
				sendGmail(account, createMessage(Session.getInstance(new Properties()), account, to, subject, body, files));
			} else {
				throw new IllegalArgumentException("La cuenta de correo de tipo " + account.getTipo() + " no permite el envío");
			}
		} catch (RuntimeException e) {
			// Rethrown as is, so assertion and API runtime errors keep their type and are not
			// logged twice; only checked exceptions are logged and wrapped below.
			throw e;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Maps the account onto JavaMail smtp properties, all as strings. For example, port 587 with
	 * tls true gives mail.smtp.port=587 and mail.smtp.starttls.enable=true. The connect timeout is
	 * 60000 ms, and the user name and password go to MailSender.
	 */
	private MailSender createSender(CuentaCorreoDto account) {
		Properties props = new Properties();
		props.put("mail.transport.protocol", "smtp");
		props.put("mail.smtp.connectiontimeout", "60000");
		props.put("mail.smtp.host", account.getServidor());
		props.put("mail.smtp.port", Integer.toString(account.getPuerto()));
		props.put("mail.smtp.auth", Boolean.toString(account.isAutentificacion()));
		props.put("mail.smtp.starttls.enable", Boolean.toString(account.isTls()));
		return new MailSender(this, props, account.getUsuario(), account.getClave());
	}

	/**
	 * Part one is always the body; attachments follow in argument order, so the body is the first
	 * part a mail client sees.
	 */
	private MimeMessage createMessage(Session session, CuentaCorreoDto account, String to, String subject, String body,
			UploadedFile... files) throws Exception {
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(account.getCuenta()));
		message.setRecipients(RecipientType.TO, InternetAddress.parse(to, false));
		message.setSentDate(new Date());
		// Encoding the subject as UTF-8 keeps accented text intact in the header.
		message.setSubject(subject, "UTF-8");
		MimeMultipart multipart = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setContent(body, "text/html; charset=UTF-8");
		multipart.addBodyPart(text);
		// An explicit null array and an empty one both produce a message with only the body part.
		if (files != null) {
			for (UploadedFile file : files) {
				MimeBodyPart part = new MimeBodyPart();
				// A file without a mime type is sent as generic binary data.
				String mimeType = file.getMimeType() != null ? file.getMimeType() : "application/octet-stream";
				part.setDataHandler(new DataHandler(new ByteArrayDataSource(file.getContent(), mimeType)));
				part.setFileName(file.getFilename());
				multipart.addBodyPart(part);
			}
		}
		message.setContent(multipart);
		return message;
	}

	/**
	 * Each call uses a new HTTP transport, and the finally block shuts it down even when building
	 * the credential or sending fails.
	 */
	private void sendGmail(CuentaCorreoDto account, MimeMessage message) throws Exception {
		// An account without an access token is rejected before any network work.
		Assert.hasText(account.getAccessToken(), "El correo para el acceso a la cuenta de google no tiene configurado el acceso");
		HttpTransport transport = new NetHttpTransport();
		try {
			JacksonFactory jsonFactory = new JacksonFactory();
			// Without "expiresInSeconds" in params the token counts as expired and is refreshed first.
			TokenResponse token = new TokenResponse()
					.setAccessToken(account.getAccessToken())
					.setRefreshToken(account.getRefreshToken())
					.setExpiresInSeconds(new JSONObject(account.getParams() != null ? account.getParams() : "{}").optLong("expiresInSeconds"));
			// No refresh listener is set, so a token refreshed against Google's endpoint lives
			// only in this local credential.
			Credential credential = new Credential.Builder(BearerToken.authorizationHeaderAccessMethod())
					.setTokenServerEncodedUrl("https://oauth2.googleapis.com/token")
					.setTransport(transport)
					.setJsonFactory(jsonFactory)
					.setClientAuthentication(new ClientParametersAuthentication("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET"))
					.build()
					.setFromTokenResponse(token);
			Gmail gmail = new Gmail.Builder(transport, jsonFactory, credential).setApplicationName("CoFac").build();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// saveChanges must run before writeTo so the headers reflect the multipart content
			// being written.
			message.saveChanges();
			message.writeTo(buffer);
			// The raw field holds the whole serialised message in base64url; getUrlEncoder keeps
			// the padding.
			Message raw = new Message().setRaw(Base64.getUrlEncoder().encodeToString(buffer.toByteArray()));
			// The sent message's id is used only for debug logging; "me" names the user the
			// credential belongs to.
			logger.debug("Message id: " + gmail.users().messages().send("me", raw).execute().getId());
		} finally {
			transport.shutdown();
		}
	}
}
