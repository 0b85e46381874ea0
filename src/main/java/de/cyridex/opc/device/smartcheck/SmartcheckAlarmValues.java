/*
 * Immutable alarm snapshot for one characteristic value; Lombok generates its getters, equality
 * and a constructor taking the fields in declaration order.
 */
package de.cyridex.opc.device.smartcheck;

import lombok.Data;

@Data
public final class SmartcheckAlarmValues {

	private final Double currentValue;
	private final Double currentPreAlarm;
	private final Double currentMainAlarm;
	private final SmartcheckAlarmStatus status;
	private final long timestamp;
	
	public static SmartcheckAlarmValues fromApiHack(Double value, Double currentMainAlarmLevel, Integer currentPreAlarmLevelPercent, Integer status, long timestamp) {
		Double currentPreAlarm;
		if(currentMainAlarmLevel != null && currentPreAlarmLevelPercent != null){
			// The pre-alarm level is derived as a percentage of the main alarm level, for example
			// 8.0 * 75 / 100.0 = 6.0; if either input is null, the result is null.
			currentPreAlarm = (currentMainAlarmLevel * currentPreAlarmLevelPercent.intValue()) / 100.0;
		}else{
			currentPreAlarm = null;
		}
		
		return new SmartcheckAlarmValues(value, currentPreAlarm, currentMainAlarmLevel, SmartcheckAlarmStatus.forNumericValue(status), timestamp);
	}
	
	public static SmartcheckAlarmValues fromApiHack(Double value, Double currentMainAlarmLevel, Double currentPreAlarmLevel, Integer status, long timestamp) {
		// Levels are passed straight through, pre before main, to match the constructor's field
		// order.
		return new SmartcheckAlarmValues(value, currentPreAlarmLevel, currentMainAlarmLevel, SmartcheckAlarmStatus.forNumericValue(status), timestamp);
	}
}
