package de.fis_services.synergia;

import lombok.Data;

/**
 * Stand-in for the SmartCheck device's SOAP API: only the members the driver calls.
 */
@Data
public class MeasurementDataSortOrderType {
	private SortOrderType measurementTimeStamp;
}
