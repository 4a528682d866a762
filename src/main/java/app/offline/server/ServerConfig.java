package app.offline.server;

/**
 * Settings of a LocalHttpServer; the server reads none yet, so it holds none.
 */
public class ServerConfig {
}
