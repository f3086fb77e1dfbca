package com.zenvivio.liborbwebiot;

public class ZenvivioIOTManager {
	/** Verbose request logging; on when the system property zenvivio.iot.debug is "true". */
	public static final boolean DEBUG = Boolean.getBoolean("zenvivio.iot.debug");
}
