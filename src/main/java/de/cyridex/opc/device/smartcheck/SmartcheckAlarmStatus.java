/*
 * Maps the service's numeric alarm status codes 1 to 3 onto named alarm levels and back again.
 */
package de.cyridex.opc.device.smartcheck;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum SmartcheckAlarmStatus {

	NONE(1),
	PREALARM(2),
	MAINALARM(3),
	;
	
	private static final Logger log = LoggerFactory.getLogger(SmartcheckAlarmStatus.class);
	
	private int numericValue;
	
	private SmartcheckAlarmStatus(int numericValue) {
		this.numericValue = numericValue;
	}
	
	public int getNumericValue() {
		return numericValue;
	}
	
	/**
	 * Searches by linear scan; a code other than 1, 2 or 3 is logged and gives null.
	 */
	public  static SmartcheckAlarmStatus forNumericValue(int value){
		for (SmartcheckAlarmStatus status: values()) {
			if(status.getNumericValue() == value){
				return status;
			}
		}
		
		// value cannot be mapped to any known status
		log.error("unknown status: " + value);
		return null;
	}
	
}
