package com.galdador.ccd.util;

import java.io.Serializable;

public class ClearfiAppInfo implements Serializable {
	/**
	 * The fixed serialVersionUID keeps serialized instances readable after compatible field
	 * changes.
	 */
	private static final long serialVersionUID = 4267892953018733755L;
	
	public String appName;
	public String appPackage;
	public String appGuid;
	public String versionName;
	
	public ClearfiAppInfo () {
		
	}
}
