package de.cyridex.opc.device.smartcheck;

import lombok.Data;

/**
 * A tag's variable name, "<uuid>:<SmartcheckVarType name>"; a bare uuid means VALUE.
 */
@Data
public final class SmartcheckVar {

	private final String uuid;
	private final SmartcheckVarType type;
	
	/**
	 * "3A..:PREALARM" gives the uuid and PREALARM, a bare uuid gives VALUE. An unknown type name
	 * throws IllegalArgumentException.
	 */
	public static SmartcheckVar parse(String varname) {
		int idx = varname.lastIndexOf(':');
		if(idx < 0){
			return new SmartcheckVar(varname, SmartcheckVarType.VALUE);
		}
		return new SmartcheckVar(varname.substring(0, idx), SmartcheckVarType.valueOf(varname.substring(idx + 1)));
	}
}
