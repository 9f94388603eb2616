package com.zendatro.JsonObj;

/**
 * Host and port of a backend service, as the host list (hostports) gives them.
 */
public class File {

	String host;
	int port;

	public File(String host, int port) {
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
		return "File{" +
				"host=" + host +
				", port=" + port +
				'}';
	}
}
