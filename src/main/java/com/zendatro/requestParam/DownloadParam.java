/*
 * Plain holder of public request fields with no behaviour; callers set them directly.
 */
package com.zendatro.requestParam;

public class DownloadParam {
    public String devType;
    public String r;
    public FileEnum share;
    public String deviId;
    public String fn;
    public String src;
}
