package com.videocache.proxy.server.factory;

import com.videocache.proxy.server.ProxyServer;
import com.videocache.proxy.server.config.ProxyConfig;

/**
 * One shared instance; it keeps no state.
 */
public class ProxyServerFactory {

    private static final ProxyServerFactory instance = new ProxyServerFactory();

    public static ProxyServerFactory getInstance() {
        return instance;
    }

    /**
     * @param port the port to listen on; 0 takes a free one
     */
    public ProxyServer createServer(String host, int port, ProxyConfig config) {
        // Each call makes a server with its own id. A url built for one server is refused by
        // another.
        return new ProxyServer(host, port, config);
    }
}
