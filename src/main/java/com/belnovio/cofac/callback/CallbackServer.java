/*
 * Runs a short-lived local HTTP server that waits for a single authorization redirect. startServer
 * binds to the loopback address, registers a CallbackHandler for /Callback and returns the URL to
 * use as the redirect target. awaitCode then blocks on a semaphore, which starts with no permits,
 * until the handler stores code or error and releases it, or until the timeout passes. stopServer
 * shuts the server down, so the intended order is start, await, stop.
 */
package com.belnovio.cofac.callback;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class CallbackServer
{
    private HttpServer server;
    /**
     * Written by CallbackHandler on the server's thread and read by awaitCode.
     */
    String code;
    String error;
    final Semaphore semaphore;
    /**
     * Starts at 51237 and is replaced by the bound port once the server starts.
     */
    private int port;

    private final String host;

    public CallbackServer()
    {
        this.semaphore  = new Semaphore(0);
        this.host = "localhost";
        this.port = 51237;
    }

    public String startServer() throws IOException
    {
        // A port of -1 would go to findFreePort. With the fixed port, create fails if that port is
        // taken. The bind uses the loopback address; host only shapes the returned URL.
        server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(),
                        this.port != -1? this.port: this.findFreePort()),0);

        server.createContext("/Callback", new CallbackHandler(this));

        server.setExecutor(null); // creates a default executor

        try
        {
            server.start();
            // Reads the port back so that the returned URL and getPort match the socket actually
            // bound.
            this.port = server.getAddress().getPort();
        }
        catch (Exception e)
        {
            throw new IOException(e);
        }

        return "http://"+this.getHost()+":"+this.port+"/Callback";
    }

    private int findFreePort( )
    {
        try(ServerSocket socket = new ServerSocket())
        {
            socket.setReuseAddress( true );
            return socket.getLocalPort();
        }
        catch ( IOException e )
        {
            throw new IllegalStateException( "No free TCP/IP port to start embedded HTTP Server on" );
        }
    }

    /**
     * The outcome comes only from the stored fields and not from whether a permit was acquired: a
     * code wins over an error, and if neither is set the time-limit message is thrown.
     */
    public String awaitCode(int seconds) throws IOException, InterruptedException
    {
        this.semaphore.tryAcquire(seconds, TimeUnit.SECONDS);
        if(this.code != null)
            return code;

        if(this.error != null)
            throw new IOException("User authorization failed ("+this.error+")");

        throw new IOException("User authorization failed (Tiempo l\u00edmite alcanzado)");
    }

    public void stopServer() throws IOException
    {
        // Releasing first lets a thread blocked in awaitCode return at once instead of waiting out
        // its timeout.
        this.semaphore.release();
        if(server != null)
        {
            try
            {
                this.server.stop(0);
            }
            catch (Exception e)
            {
                throw new IOException(e);
            }
            // Clearing the reference makes a second stopServer call skip the stop.
            this.server = null;
        }
    }

    public String getHost()
    {
        return this.host;
    }

    public int getPort()
    {
        return this.port;
    }
}
