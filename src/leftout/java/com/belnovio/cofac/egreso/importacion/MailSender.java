/*
 * Sends e-mail from a stored mail account, picking the delivery route from the account's type.
 * Each public method checks its arguments and loads exactly one account by id. Accounts typed
 * "Envio (SMTP)" go out through JavaMail over SMTP. Any other type goes through the Gmail API,
 * using the account's saved OAuth tokens. The attachment variant can also append a copy to the
 * sent folder of an IMAP account with the same address.
 */
package com.belnovio.cofac.egreso.importacion;

import static com.belnovio.common.querier.FilterFactory.eq;
import static com.belnovio.common.querier.FilterFactory.toList;
import static org.apache.commons.lang3.StringUtils.indexOf;
import static org.apache.commons.lang3.StringUtils.lowerCase;
import static org.apache.commons.lang3.StringUtils.trimToNull;

import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.ExtraJsonParser;
import com.belnovio.cofac.dto.global.CuentaCorreoDto;
import com.belnovio.cofac.egreso.MailService;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.util.oauth.TokenRefreshListener;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.ModifyMessageRequest;
import com.google.common.io.BaseEncoding;
import com.sun.mail.smtp.SMTPTransport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message.RecipientType;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Both methods share one layout: validate the inputs, look up the account, build a MimeMessage,
 * then deliver it by SMTP or by Gmail. Every failure reaches the caller as a RuntimeException
 * wrapping the cause.
 */
public class MailSender implements MailService {

	Log logger=LogFactory.getLog(MailSender.class);
	
	/**
	 * Supplies account lookups, and is also handed to the token refresh listener on the Gmail
	 * route.
	 */
	@Autowired
	ConfigService accountService;
	@Autowired
	AppContext querier;
	
	@Override
	public void send2(int accountId, String recipient, String subject, String body) {
		// These assertions throw IllegalArgumentException before any lookup, so a blank recipient,
		// subject or body never reaches the account service.
		Assert.isTrue(accountId>0,"El id de la cuenta de correo para el envio es inválido");
		Assert.hasText(recipient,"La lista de destinatarios está vacía"); 
		Assert.hasText(subject,"Titulo del mensaje");
		Assert.hasText(body,"Cuerpo del mensaje");
		
		// Filters on "e.id". Zero or several matches are rejected below, so the rest of the method
		// can rely on exactly one account.
		List<?> l=accountService.findAccounts(toList(eq("e.id", accountId)), null, -1, -1);
		if (l.size()==0) 
			throw new RuntimeException("La cuenta de correo no existe con el id proporcionado");
		if (l.size()>1)
			throw new RuntimeException("Existe mas de una cuenta de correo con el id proporcionado");
		
		CuentaCorreoDto account=(CuentaCorreoDto)l.get(0);
		
		try
		{
			String from=account.getCuenta();
			
			// The type string must match exactly. Any other value, including null, takes the Gmail
			// route.
			if ("Envio (SMTP)".equals(account.getTipo()))
			{
				String smtpServer=account.getServidor();
				int smtpPort=account.getPuerto();
				boolean useAuth=account.isAutentificacion();
				String userName=account.getUsuario();
				String password=account.getClave();
				boolean enableSSL=account.isTls();
				
				Properties props = new Properties();
				props.put("mail.transport.protocol", "smtp");
		        // The connection timeout is 60000 ms, so an unreachable host fails after one
		        // minute.
		        props.put("mail.smtp.connectiontimeout", 60000);
		        props.put("mail.smtp.host", smtpServer);
		        props.put("mail.smtp.port", smtpPort);
		        props.put("mail.smtp.auth", useAuth);
		        props.put("mail.smtp.starttls.enable", enableSSL);

		        Session session = Session.getInstance(props);
		        MimeMessage message = new MimeMessage(session);
		        message.setFrom(new InternetAddress(from));
		        InternetAddress toAddresses[] = InternetAddress.parse(recipient, false);
		        message.setRecipients(RecipientType.TO, toAddresses);
		        message.setSentDate(new Date());
		        message.setSubject(subject);
		        // setText sends the body as plain text here, while sendWithAttachments sends it as
		        // HTML.
		        message.setText(body);

		        SMTPTransport t =(SMTPTransport)session.getTransport("smtp");
		        try
		        {
		            //connect
		        	logger.debug("connecting...");
		            // Credentials are passed only when the account asks for authentication,
		            // matching the mail.smtp.auth property set above.
		            if (useAuth)
		            	t.connect(userName, password);
		            else
		            	t.connect();
		            //send
		            logger.debug("done. sending...");
		            // getAllRecipients returns the TO addresses set above, since no CC or BCC are
		            // added.
		            t.sendMessage(message, message.getAllRecipients());
		            logger.debug("done.");
		        }
		        catch (Exception e)
		        {
		            e.printStackTrace();
		            logger.error(e.getMessage(), e);
		            // Rethrown here, then wrapped again by the outer catch, so callers receive a
		            // RuntimeException whose cause is a RuntimeException.
		            throw new RuntimeException(e);
		        }
		        finally
		        {
		            // Runs on success and on failure, so the last server reply is logged either
		            // way. The transport is closed even if sending failed.
		            logger.debug("Response: " + t.getLastServerResponse());
		            t.close();
		        }
			}
			else
			{
				// The Gmail route cannot run without a stored access token. A blank or
				// whitespace-only token fails before any network call.
				if (trimToNull(account.getAccessToken())==null)
					throw new RuntimeException("El correo para el acceso a la cuenta de google no tiene configurado el acceso");

				String appName = "CoFac";
				// The optional "envio" entry in the account params holds the labels to add after
				// sending. When it is absent or blank, sentLabel is null and no labels are
				// applied.
				String sentLabel=trimToNull((String)CurrencyUtils.parseMap(account.getParams()).get("envio"));
				
				// The session needs no properties here, because it is used only to build and
				// serialize the MIME message, not to connect.
				Properties props = new Properties();
		        Session session = Session.getInstance(props);
		        MimeMessage message = new MimeMessage(session);
		        message.setFrom(new InternetAddress(from));
		        InternetAddress toAddresses[] = InternetAddress.parse(recipient, false);
		        message.setRecipients(RecipientType.TO, toAddresses);
		        message.setSentDate(new Date());
		        message.setSubject(subject);
		        message.setText(body);
			        
				HttpTransport transport = new NetHttpTransport();
				JacksonFactory jsonFactory = new JacksonFactory();

	        	try {

					JSONObject jsonParams=com.belnovio.cofac.accounting2.ExtraJsonParser.parse(account.getParams());

			        TokenResponse tokenResponse = new TokenResponse()
			        		.setAccessToken(account.getAccessToken())
			        		.setRefreshToken(account.getRefreshToken())
			        		.setExpiresInSeconds(jsonParams.optLong("expiresInSeconds"));
	
			        Credential credential = new Credential.Builder(BearerToken.authorizationHeaderAccessMethod())
			        		.setTokenServerEncodedUrl("https://oauth2.googleapis.com/token")
			        		.addRefreshListener(new TokenRefreshListener(accountService, account))
			        		.setTransport(transport)
			        		.setJsonFactory(jsonFactory)
				            .setClientAuthentication(new ClientParametersAuthentication(
				            		"YOUR_GOOGLE_CLIENT_ID", "YOUR_GOOGLE_CLIENT_SECRET"))
				            .build()
			        		.setFromTokenResponse(tokenResponse);
					
					Gmail gmail = new Gmail.Builder(transport, jsonFactory, credential).setApplicationName(appName).build();
					
					List<String> labels=null;
					if (sentLabel != null) {
						labels=CurrencyUtils.parseList(sentLabel);
					}
					
			        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			        // Serializes the complete MIME message to bytes. The Gmail API takes the whole
			        // message as one base64 string in the raw field.
			        message.writeTo(buffer);
			        byte[] bytes = buffer.toByteArray();
			        String encodedEmail = BaseEncoding.base64().encode(bytes);
			        Message msg = new Message();
			        msg.setRaw(encodedEmail);
		
			        // Send the message
			        msg = gmail.users().messages().send("me", msg).execute();
			        logger.debug("Message id: " + msg.getId());

					// Labels are added only after a successful send. A labelling failure is
					// printed and swallowed, so the send still counts as done.
					if (labels!=null && labels.size()>0) {
						try {
					        ModifyMessageRequest mods = new ModifyMessageRequest().setAddLabelIds(labels);
				            gmail.users().messages().modify("me", msg.getId(), mods).execute();
						} catch (Exception e) {
							e.printStackTrace();
						}		
					}

	        	} finally {
	        		// The HTTP transport is shut down on every exit path. Errors from shutdown are
	        		// ignored so they cannot hide an earlier exception.
	        		if (transport!=null) {
	        			try {
	        				transport.shutdown();
						} catch (Exception e) {
						}
	        		}
	        	}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void sendWithAttachments(int accountId, String recipient, String subject, String body, File... attachments) {
		Assert.isTrue(accountId>0,"El id de la cuenta de correo para el envio es inválido");
		Assert.hasText(recipient,"La lista de destinatarios está vacía"); 
		Assert.hasText(subject,"Titulo del mensaje");
		Assert.hasText(body,"Cuerpo del mensaje");
		
		// All attachments are checked before anything is built or sent, so a missing or unreadable
		// file aborts with no mail sent. Null entries are skipped here and again when parts are
		// built.
		if (attachments!=null)
		{
			for(File f:attachments)
			{
				if (f==null) continue;
				Assert.isTrue(f.exists(),"El archivo adjunto no existe: "+f.getName());
				Assert.isTrue(f.canRead(),"El archivo adjunto no se puede leer: "+f.getName());
			}
		}

		// Unlike send2, this uses a single-result lookup and treats null as "not found".
		CuentaCorreoDto account=accountService.findAccount(FilterBuilder.filterById(accountId));
		if (account==null)
			throw new RuntimeException("La cuenta de correo no existe con el id proporcionado");
		
		try
		{
			String from=account.getCuenta();
			
			if ("Envio (SMTP)".equals(account.getTipo()))
			{
				// Loads every account typed "Recepcion (IMAP)" so that one with the same address
				// can be paired with this SMTP account.
				List<?> l=accountService.findAccounts(toList(eq("e.tipo", "Recepcion (IMAP)")), null, -1, -1);
				
				// IMAP account with the same address, used to keep a copy in the sent folder
				CuentaCorreoDto cfgImap=null;
				for(Object o:l)
				{
					CuentaCorreoDto a=(CuentaCorreoDto)o;
					// The first IMAP account whose address equals this account's address wins.
					// When none matches, cfgImap stays null and no sent copy is kept.
					if (account.getCuenta().equals(a.getCuenta())) {
						cfgImap=a;
						break;
					}
				}
				
				String smtpServer=account.getServidor();
				int smtpPort=account.getPuerto();
				boolean useAuth=account.isAutentificacion();
				String userName=account.getUsuario();
				String password=account.getClave();
				boolean enableSSL=account.isTls();
				
				Properties props = new Properties();
				props.put("mail.transport.protocol", "smtp");
		        props.put("mail.smtp.connectiontimeout", 60000);
		        props.put("mail.smtp.host", smtpServer);
		        props.put("mail.smtp.port", smtpPort);
		        props.put("mail.smtp.auth", useAuth);
		        props.put("mail.smtp.starttls.enable", enableSSL);
		        // The IMAP settings go into the same session used for SMTP, because the store for
		        // the sent copy is opened later from this session. The SSL socket factory uses the
		        // IMAP account's port.
		        if (cfgImap!=null && cfgImap.isTls()) {
				    props.setProperty("mail.imap.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
				    props.setProperty("mail.imap.socketFactory.fallback", "false");
				    props.setProperty("mail.imap.starttls.enable", "true");
			        props.setProperty("mail.imap.socketFactory.port", Integer.toString(cfgImap.getPuerto()));
		        }

		        Session session = Session.getInstance(props);
		        MimeMessage message = new MimeMessage(session);
		        message.setFrom(new InternetAddress(from));
		        InternetAddress toAddresses[] = InternetAddress.parse(recipient, false);
		        message.setRecipients(RecipientType.TO, toAddresses);
		        message.setSentDate(new Date());
		        message.setSubject(subject);

		        Multipart multipart = new MimeMultipart();
		        {
			        MimeBodyPart p=new MimeBodyPart();
			        // The body goes first and is sent as UTF-8 HTML. Each attachment follows as
			        // its own part, in array order.
			        p.setContent(body, "text/html; charset=UTF-8");
			        multipart.addBodyPart(p);
		        }
		        if (attachments!=null)
		        {
			        for(File f:attachments)
			        {
						if (f==null) continue;
			        	MimeBodyPart p=new MimeBodyPart();
			        	// attachFile reads the file and takes the part's file name from it.
			        	p.attachFile(f);
			        	multipart.addBodyPart(p);
			        }
				}
		        message.setContent(multipart);

		        SMTPTransport t =(SMTPTransport)session.getTransport("smtp");
		        Store store=null;
		        Folder sentFolder=null;
		        // Records whether SMTP delivery succeeded. Once it is true, errors from the IMAP
		        // copy are only logged, so the caller does not see a failure for a mail that
		        // already went out.
		        boolean sent=false;
		        try
		        {
		            //connect
		        	logger.debug("connecting...");
		            if (useAuth)
		            	t.connect(userName, password);
		            else
		            	t.connect();
		            //send
		            logger.debug("done. sending...");
		            t.sendMessage(message, message.getAllRecipients());
		            logger.debug("done.");
		            sent=true;
		            if (cfgImap!=null)
		            {
		            	//copy into sent remote folder
		            	logger.debug("copying to sent folder...");
		            	store=session.getStore("imap");
		            	logger.debug("connecting...");
		                if (cfgImap.isAutentificacion())
		                	store.connect(cfgImap.getServidor(), cfgImap.getPuerto(), cfgImap.getUsuario(), cfgImap.getClave());
		                else
		                	store.connect();
		                logger.debug("retrieving folders...");
		                // The "*" pattern lists folders at every depth, not only the top level.
		                Folder[] folders = store.getDefaultFolder().list("*");
		                logger.debug("searching for sent folder...");
		                for(Folder f:folders)
		                {
		                	logger.debug("checking "+f.getFullName());
		                	// Folders that can only hold subfolders are skipped, because messages
		                	// cannot be appended to them.
		                	if ((f.getType() & Folder.HOLDS_MESSAGES) != 0)
		                	{
		                		String s=lowerCase(f.getFullName());
		                		// The match is on a lowercased substring, and the first hit is
		                		// used. For example "INBOX.Enviados" becomes "inbox.enviados" and
		                		// matches "enviado". If nothing matches, no copy is saved and no
		                		// error is raised.
		                		if (indexOf(s, "sent")>=0 || indexOf(s, "enviado")>=0)
		                		{
		                			logger.debug("found.");
		                			sentFolder=f;
		                			break;
		                		}
		                	}
		                }
		                
		                if (sentFolder!=null)
		                {
		                	logger.debug("saving message...");
		                	sentFolder.open(Folder.READ_WRITE);
		                	// The copy is flagged SEEN so it shows as read in the sent folder.
		                	message.setFlag(Flags.Flag.SEEN, true);
		                	sentFolder.appendMessages(new javax.mail.Message[] {message});
		                	logger.debug("done.");
		                }
		            }
		        }
		        catch (Exception e)
		        {
		            e.printStackTrace();
		            logger.error(e.getMessage(), e);
		            if (!sent)
		            	throw new RuntimeException(e);
		        }
		        finally
		        {
		            // The transport closes first, then the folder and the store, each in its own
		            // try block, so a failure in one close does not skip the others.
		            logger.debug("Response: " + t.getLastServerResponse());
		            t.close();
		            try {
		                if (sentFolder!=null && sentFolder.isOpen())
		                	sentFolder.close(false);
					} catch (Exception e) {
			            e.printStackTrace();
					}
		            try {
		                if (store!=null && store.isConnected())
		                	store.close();
					} catch (Exception e) {
			            e.printStackTrace();
					}
		        }
			}
			else
			{
				if (trimToNull(account.getAccessToken())==null)
					throw new RuntimeException("El correo para el acceso a la cuenta de google no tiene configurado el acceso");

				String appName = "CoFac";
				
				Properties props = new Properties();
		        Session session = Session.getInstance(props);
		        MimeMessage message = new MimeMessage(session);
		        message.setFrom(new InternetAddress(from));
		        InternetAddress toAddresses[] = InternetAddress.parse(recipient, false);
		        message.setRecipients(RecipientType.TO, toAddresses);
		        message.setSentDate(new Date());
		        message.setSubject(subject);

		        Multipart multipart = new MimeMultipart();
		        {
			        MimeBodyPart p=new MimeBodyPart();
			        p.setContent(body, "text/html; charset=UTF-8");
			        // The header is set explicitly, so the part's Content-Type carries a quoted
			        // UTF-8 charset.
			        p.setHeader("Content-Type", "text/html; charset=\"UTF-8\"");
			        multipart.addBodyPart(p);
		        }
		        if (attachments!=null)
		        {
			        for(File f:attachments)
			        {
						if (f==null) continue;
						FileDataSource fds = new FileDataSource(f);
						// probeContentType may return null when the type cannot be determined. The
						// part then falls back to application/octet-stream.
						String mt=Files.probeContentType(FileSystems.getDefault().getPath(f.getAbsolutePath()));
						if (mt==null)
							mt="application/octet-stream";
			        	MimeBodyPart p=new MimeBodyPart();
						p.setDataHandler(new DataHandler(fds));
						p.setFileName(f.getName());
						// For example, a file "factura.pdf" detected as "application/pdf" gets the
						// header application/pdf; name="factura.pdf".
						p.setHeader("Content-Type", mt+"; name=\""+f.getName()+"\"");
						p.setHeader("Content-Transfer-Encoding", "base64");
			        	multipart.addBodyPart(p);
			        }
				}
		        message.setContent(multipart);
 			          
 		        // The same token and credential setup as in send2 follows. Unlike send2, this
 		        // route applies no labels after sending.
 		        HttpTransport transport = new NetHttpTransport();
 		        JacksonFactory jsonFactory = new JacksonFactory();
 		        
	        	try {

					JSONObject jsonParams=com.belnovio.cofac.accounting2.ExtraJsonParser.parse(account.getParams());

			        TokenResponse tokenResponse = new TokenResponse()
			        		.setAccessToken(account.getAccessToken())
			        		.setRefreshToken(account.getRefreshToken())
			        		.setExpiresInSeconds(jsonParams.optLong("expiresInSeconds"));
	
			        Credential credential = new Credential.Builder(BearerToken.authorizationHeaderAccessMethod())
			        		.setTokenServerEncodedUrl("https://oauth2.googleapis.com/token")
			        		.addRefreshListener(new TokenRefreshListener(accountService, account))
			        		.setTransport(transport)
			        		.setJsonFactory(jsonFactory)
				            .setClientAuthentication(new ClientParametersAuthentication(
				            		"YOUR_GOOGLE_CLIENT_ID", "YOUR_GOOGLE_CLIENT_SECRET"))
				            .build()
			        		.setFromTokenResponse(tokenResponse);
			        
					Gmail gmail = new Gmail.Builder(transport, jsonFactory, credential).setApplicationName(appName).build();
					
			        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			        message.writeTo(buffer);
			        byte[] bytes = buffer.toByteArray();
			        String encodedEmail = BaseEncoding.base64().encode(bytes);
			        Message msg = new Message();
			        msg.setRaw(encodedEmail);
		
			        // Send the message
			        msg = gmail.users().messages().send("me", msg).execute();
			        logger.debug("Message id: " + msg.getId());

	        	} finally {
	        		// Shutdown errors are swallowed, as in send2, so they never replace an
	        		// exception from sending.
	        		if (transport!=null) {
	        			try {
	        				transport.shutdown();
						} catch (Exception e) {
						}
	        		}
	        	}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// Every checked or unchecked failure after validation, including those from closing
			// resources, reaches the caller wrapped in a RuntimeException.
			throw new RuntimeException(ex);
		}
	}
}
