/*
 * Runs a small HTTP server thread on the loopback address, port 8800, and routes requests matching
 * one registered path pattern to a single handler. run binds the socket and builds an HttpService
 * with response interceptors and connection parameters. It then accepts connections in a loop and
 * hands each to a daemon ConnectionWorker that shares that service. The running and paused flags
 * steer the loop, and an IOException from binding or accepting ends it and closes the socket.
 */
package app.offline.server;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public class LocalHttpServer extends Thread {

    /**
     * Pairs a registry path pattern with its handler. HttpCore patterns may use a leading or
     * trailing '*', so '*' matches every URI.
     */
    public static class RouteEntry {
        public String path;
        public HttpRequestHandler handler;
    }

    public boolean running;
    /**
     * While set, the accept loop skips accept, so new connections wait in the socket backlog.
     */
    public boolean paused;

    public ArrayList<Thread> workers = new ArrayList<>();
    public ServerSocket serverSocket;

    //注册处理请求链接
    public HttpRequestHandlerRegistry handlerRegistry;

    /**
     * The route is registered before the thread starts, so the HttpService built in run resolves
     * requests against it.
     */
    public LocalHttpServer(RouteEntry route, ServerConfig config) {
        this.handlerRegistry = new HttpRequestHandlerRegistry();
        this.handlerRegistry.register(route.path, route.handler);
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    @Override
    public synchronized void start() {
        // Once run has set running, a further start returns quietly instead of reaching
        // Thread.start.
        if (running) {
            return;
        }
        super.start();
    }


    @Override
    public void run() {
        if (running)
            return;
        serverSocket = null;
        try {
            serverSocket = new ServerSocket();
            // Reuse must be enabled before bind so the port can be bound again while an earlier
            // socket is in TIME_WAIT.
            serverSocket.setReuseAddress(true);  ///  端口 8800
            serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8800));
            // Set up HTTP protocol processor for incoming connections
            BasicHttpProcessor processor = new BasicHttpProcessor();
            // Adds Date, a Server header taken from ORIGIN_SERVER below, Content-Length or chunked
            // coding from the entity, and the Connection header.
            processor.addInterceptor(new ResponseDate());
            processor.addInterceptor(new ResponseServer());
            processor.addInterceptor(new ResponseContent());
            processor.addInterceptor(new ResponseConnControl());
            HttpService service = new HttpService(processor, new DefaultConnectionReuseStrategy(),
                    new DefaultHttpResponseFactory());

            // Set up request handlers
            service.setHandlerResolver(this.handlerRegistry);

            // Set up the HTTP service http param  http 参数
            HttpParams params = new BasicHttpParams();
            // With SO_TIMEOUT at 15000, an idle connection's read fails after 15 seconds and its
            // worker ends. TCP_NODELAY sends small writes at once.
            params
                    .setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 15000)
                    .setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)
                    .setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
                    .setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
                    .setParameter(CoreProtocolPNames.ORIGIN_SERVER, "Android Server/1.1");
            service.setParams(params);

            running = true;
            // Start worker threads
            while (running && !Thread.interrupted()) {
                if (paused)
                    continue;
                //阻塞到有新的连接 创建 connection
                DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
                //拿到tcp 链接
                Socket socket = serverSocket.accept();
                // Binding with the same params applies the timeout and buffer size to this
                // connection.
                conn.bind(socket, params);
                // Start worker thread
                Thread t = new ConnectionWorker(service, conn);
                t.setDaemon(true);  //守护线程
                t.start();
                workers.add(t);
            }
        } catch (IOException e) {
            running = false;
        } finally {
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                    Log.d(null,"mServerSocket close");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
