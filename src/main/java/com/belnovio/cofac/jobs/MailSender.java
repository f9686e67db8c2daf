/*
 * Sends MimeMessages over one JavaMail Transport that all callers share, with one thread sending
 * at a time through a fair lock. send connects when needed, sends the message and closes the
 * connection each time. shutdown marks the sender closed, interrupts threads inside send and
 * closes the transport, so later or waiting calls fail with a request to try again.
 */
package com.belnovio.cofac.jobs;

import java.io.PrintStream;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import lombok.SneakyThrows;

final class MailSender {
    Session session;
    String user;
    String password;
    Transport transport;
    Lock sendLock;
    Set<Thread> activeThreads;
    transient boolean closed;

	final MailService owner;

	@SneakyThrows
	MailSender(final MailService owner, final Properties properties, final String user, final String password) {
		super();
		this.owner = owner;
		session = Session.getInstance(properties);
		session.setDebugOut(new PrintStream(new TimestampedOutputStream(owner,System.out), true));
		this.user = user;
		this.password=password;
		transport = session.getTransport();
		// The fair lock hands the transport to waiting senders in arrival order.
		sendLock = new ReentrantLock(true);
		activeThreads = ConcurrentHashMap.newKeySet();
		closed = false;
	}
	
	void shutdown() {
		closed = true;
		// A thread blocked in tryLock throws InterruptedException, which send turns into a
		// MessagingException after restoring the interrupt flag.
		activeThreads.forEach(t -> t.interrupt());
		try {
			if (transport.isConnected()) transport.close();
		} catch (MessagingException e) {
		}
		activeThreads.clear();
	}
	
	@SneakyThrows
	void send(MimeMessage message) {
		if (closed) throw new RuntimeException("Las configuraciones han cambiado, intente nuevamente");
		Thread thisThread = Thread.currentThread();
		activeThreads.add(thisThread);
		try {
			if (!sendLock.tryLock(10, TimeUnit.SECONDS)) {
				throw new MessagingException("El servicio de envio de correos no respondió en 10 segundos, por favor intente de nuevo");
			} else {
				try {
					// Checked again after taking the lock, because shutdown may have run while
					// this thread waited.
					if (closed) throw new MessagingException("Las configuraciones han cambiado, intente nuevamente");
					try {
						if (!transport.isConnected()) {
							// The stored credentials are used only when mail.smtp.auth parses as
							// true.
							if (Boolean.parseBoolean(session.getProperty("mail.smtp.auth"))) {
								transport.connect(user, password);
							} else {
								transport.connect();
							}
						}
						message.saveChanges();
						transport.sendMessage(message, message.getAllRecipients());
					} finally {
						try {
							transport.close();
						} catch (MessagingException e) { }
					}
				} finally {
					sendLock.unlock();
				}
			}
		} catch (InterruptedException e2) {
			thisThread.interrupt();
			throw new MessagingException("El envió se interrumpió por actualización de la cuenta, intente nuevamente");
		} finally {
			activeThreads.remove(thisThread);
		}
	}
}
