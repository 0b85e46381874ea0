/*
 * Holds one trend record: header fields such as version, timestamps, unit and checksums, plus a
 * list of TrendValue entries; Lombok @Data generates accessors, equals, hashCode and toString.
 */
package de.cyridex.opc.device.smartcheck.data;

import de.cyridex.opc.device.smartcheck.unit.SCUnit;
import de.fis_services.synergia.CharacteristicValueConfigType;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * Datastructure for the smartcheck trend data.
 * 
 *
 */
@Data
public class TrendData {
	int version;
	short headerSize;
	int compression;
	String trendUuid;
	CharacteristicValueConfigType cvconfig;
	long lastTimestamp;
	long firstTimestamp;
	SCUnit unit;
	int valueCount;
	double lowerPreAlarmLevel;
	int byteCount;
	short dataChecksum;
	short headerChecksum;
	List<TrendValue> values = new ArrayList<TrendValue>();

	/**
	 * Package-private, so only classes in this package create instances.
	 */
	TrendData() {

	}

	/**
	 * TrendValue is an inner class with a private constructor, so values are made here, each bound
	 * to this TrendData.
	 */
	protected TrendValue newValue() {
		return new TrendValue();
	}

	@Data
	public class TrendValue {
		static final int SIZE_OF = 32;

		long timestamp;

		double value;

		double mainAlarmLevel;
		byte preAlarmLevel;
		byte alarmStatus;
		boolean learning_mode_active;

		float speed;

		private TrendValue() {

		}

	}
}
