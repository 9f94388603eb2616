package com.zendatro.requestParam;

/**
 * Where a file lives on the file server. Files of a watch that every account of it may read are
 * SHAREDFILE.
 */
public enum FileEnum {
	SHAREDFILE
}
