package de.fis_services.synergia;

import javax.xml.datatype.XMLGregorianCalendar;

import lombok.Data;

/**
 * Stand-in for the SmartCheck device's SOAP API: only the members the driver calls.
 */
@Data
public class AlarmDataType {
	private String characteristicValueConfig;
	private Double currentValue;
	private Double currentMainAlarmLevel;
	private Integer currentPreAlarmLevel;
	private Integer alarmType;
	private XMLGregorianCalendar lastMeasurementTime;
}
