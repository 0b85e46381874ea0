package de.fis_services.synergia;

import javax.jws.WebService;

/**
 * Stand-in for the SmartCheck device's SOAP API: only the members the driver calls.
 */
@WebService
public interface Smartcheck {

	/** The last argument is passed as null by the driver. */
	boolean authenticate(String userId, String password, String userName, String reserved);

	/** The last two arguments are passed as null by the driver. */
	SystemInfoType systemInfo(String userId, String password, String userName, String reserved1, String reserved2);

	LoadConfigurationResponse loadConfiguration(LoadConfigurationRequest request);

	LoadUnitsResponse loadUnits(LoadUnitsRequest request);

	LoadAlarmDataResponse loadAlarmData(LoadAlarmDataRequest request);

	LoadTrendDataResponse loadTrendData(LoadTrendDataRequest request);

	LoadMeasurementDataResponse loadMeasurementData(LoadMeasurementDataRequest request);

	LoadVersionInfoResponse loadVersionInfo(LoadVersionInfoRequest request);
}
