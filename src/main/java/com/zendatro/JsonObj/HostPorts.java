/*
 * Holds three host groups, api, file and sso, behind plain getters and setters; toString prints
 * them as Hosts{api=…, sso=…, file=…}.
 */
package com.zendatro.JsonObj;

public class HostPorts {

    API api;
    File file;
    SSO sso;

    public API getApi() {
	return api;
    }

    public void setApi(API api) {
	this.api = api;
    }

    public File getFile() {
	return file;
    }

    public void setFile(File file) {
	this.file = file;
    }

    public SSO getSso() {
	return sso;
    }

    public void setSso(SSO sso) {
	this.sso = sso;
    }




    @Override
    public String toString() {
	return "Hosts{" +
		"api=" + api +
		", sso=" + sso +
		", file=" + file +
		'}';
    }
}
