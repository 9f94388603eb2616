package com.zendatro.JsonObj;

/**
 * Host and port of a backend service, as the host list (hostports) gives them.
 */
public class API {

	String host;
	int port;

	public API(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		return "API{" +
				"host=" + host +
				", port=" + port +
				'}';
	}
}
