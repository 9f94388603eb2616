package com.zendatro.JsonObj;

/**
 * Host and port of a backend service, as the host list (hostports) gives them.
 */
public class SSO {

	String host;
	int port;

	public SSO(String host, int port) {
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
		return "SSO{" +
				"host=" + host +
				", port=" + port +
				'}';
	}
}
