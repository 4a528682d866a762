/*
 * Serves HTTP requests on one accepted connection in its own thread. Each request goes to the
 * shared HttpService until the thread is interrupted, the connection closes or an error occurs,
 * and then the connection is torn down.
 */
package app.offline.server;

import android.util.Log;

import java.io.IOException;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.HttpServerConnection;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpService;

public class ConnectionWorker extends Thread {
    public final HttpService service;
    public final HttpServerConnection connection;

    public ConnectionWorker(final HttpService service, HttpServerConnection connection) {
        super();
        this.service = service;
        this.connection = connection;
    }

    @Override
    public void run() {
        HttpContext context = new BasicHttpContext();
        try {
            // The loop repeats because a kept-alive client can send several requests over one
            // connection. A socket read timeout surfaces as an IOException and ends the loop.
            while (!Thread.interrupted() && this.connection.isOpen()) {
                this.service.handleRequest(this.connection, context);
            }
        } catch (ConnectionClosedException ex) {
            System.err.println("Client closed connection");
        } catch (IOException ex) {
            ex.printStackTrace();
            System.err.println("I/O error: " + ex.getMessage());
        } catch (HttpException ex) {
            System.err.println("Unrecoverable HTTP protocol violation: " + ex.getMessage());
        } finally {
            try {
                // shutdown drops the socket at once and close follows. Errors from either are
                // ignored because the worker is ending anyway.
                this.connection.shutdown();
                this.connection.close();
            } catch (IOException ignore) {
            }
            Log.d("WorkThread","close");
        }
    }

}
