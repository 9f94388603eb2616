package com.zendatro.API;

/**
 * One reply of the backend: the HTTP status (or -1 when no reply came) and the body.
 */
public class CSSResult<S, R> {
	private S status;
	private R resp;

	public CSSResult(S status, R resp) {
		this.status = status;
		this.resp = resp;
	}

	public S getStatus() {
		return status;
	}

	public R getResp() {
		return resp;
	}
}
