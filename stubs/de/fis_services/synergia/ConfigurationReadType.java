package de.fis_services.synergia;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Stand-in for the SmartCheck device's SOAP API: only the members the driver calls.
 */
@Data
public class ConfigurationReadType {
	private List<JobConfigType> jobConfig = new ArrayList<JobConfigType>();
	private List<MeasurementConfigType> measurementConfig = new ArrayList<MeasurementConfigType>();
	private List<CharacteristicValueConfigType> characteristicValueConfig = new ArrayList<CharacteristicValueConfigType>();
	private List<CharacteristicValueConfigMeasurementConfigMapType> characteristicValueConfigMeasurementConfigMap = new ArrayList<CharacteristicValueConfigMeasurementConfigMapType>();
}
