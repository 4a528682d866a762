package app.offline.server;

import java.io.IOException;

/**
 * One local proxy per process: serves a downloaded resource on localhost:8800 for offline play.
 */
public class LocalProxy {

    /**
     * Created eagerly; getInstance always returns this one object.
     */
    public static final LocalProxy INSTANCE = new LocalProxy();

    public LocalHttpServer server;

    public static LocalProxy getInstance() {
        return INSTANCE;
    }

    /**
     * Stops the server started before, then serves resNo's playlist, keys and segments.
     */
    public synchronized void requestStart(String resNo) {
        // Releasing first frees port 8800 before the new server binds it. Both methods are
        // synchronized, so a start and a release cannot interleave.
        requestRelease();
        LocalHttpServer.RouteEntry route = new LocalHttpServer.RouteEntry();
        // "*" sends every path to resNo's single handler.
        route.path = "*";
        route.handler = new PlaylistRequestHandler(resNo);
        server = new LocalHttpServer(route, new ServerConfig());
        server.start();
    }

    /**
     * The server thread blocks in accept(): closing its socket ends run() and frees the port.
     */
    public synchronized void requestRelease() {
        if (server == null) {
            return;
        }
        server.running = false;
        server.interrupt();
        try {
            if (server.serverSocket != null) {
                server.serverSocket.close();
            }
            // Waits at most 2 s. server is set to null even if the thread is still running.
            server.join(2000);
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        server = null;
    }
}
