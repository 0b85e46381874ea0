/*
 * Answers SOAP calls from one unmarshalled DeviceFile held for the server's lifetime. Every
 * operation except authenticate throws a SecurityException on wrong credentials, while
 * authenticate just returns false. Trend and measurement operations turn file entries into
 * little-endian blobs: a fixed-size header, then the value bytes, kept raw or zlib-compressed
 * according to the entry's compression code. Measurement results are sorted by time, reversed when
 * the order is descending, then cut to one page starting at page times page size, so page 1 with
 * size 10 returns entries 10 to 19.
 */
package standin;

import de.fis_services.synergia.AlarmDataType;
import de.fis_services.synergia.BaseRequest;
import de.fis_services.synergia.ConfigurationReadType;
import de.fis_services.synergia.LoadAlarmDataRequest;
import de.fis_services.synergia.LoadAlarmDataResponse;
import de.fis_services.synergia.LoadConfigurationRequest;
import de.fis_services.synergia.LoadConfigurationResponse;
import de.fis_services.synergia.LoadMeasurementDataRequest;
import de.fis_services.synergia.LoadMeasurementDataResponse;
import de.fis_services.synergia.LoadTrendDataRequest;
import de.fis_services.synergia.LoadTrendDataResponse;
import de.fis_services.synergia.LoadUnitsRequest;
import de.fis_services.synergia.LoadUnitsResponse;
import de.fis_services.synergia.LoadVersionInfoRequest;
import de.fis_services.synergia.LoadVersionInfoResponse;
import de.fis_services.synergia.MeasurementDataSearchCriteriaType;
import de.fis_services.synergia.MeasurementDataType;
import de.fis_services.synergia.Smartcheck;
import de.fis_services.synergia.SortOrderType;
import de.fis_services.synergia.SystemInfoType;
import de.fis_services.synergia.TrendDataSearchCriteriaType;
import de.fis_services.synergia.TrendDataType;
import de.fis_services.synergia.UnitsReadType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.Deflater;

import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;

/**
 * Stand-in for the SmartCheck device: serves the Smartcheck SOAP API over SOAP 1.2 from one data
 * file (stubs/device.xml). Every request checks the credentials it carries; trend and signal
 * blobs are encoded in the byte layout the driver's DataLoader reads.
 * Usage: {@code <port> <data file>}, serving http://127.0.0.1:<port>/smartcheck until stopped.
 */
public class SmartcheckDevice implements Smartcheck {

	static final int TREND_HEADER_SIZE = 96;
	static final int SIGNAL_HEADER_SIZE = 120;
	static final int SAMPLE_TYPE_SHORT = 2;

	/** The data file: credentials, version, configuration, units, alarm data, trends, signals. */
	@XmlRootElement(name = "device")
	public static class DeviceFile {
		public String user;
		public String password;
		public String version;
		public ConfigurationReadType configuration;
		public UnitsReadType units;
		public List<AlarmDataType> alarmData = new ArrayList<AlarmDataType>();
		public List<Trend> trend = new ArrayList<Trend>();
		public List<Signal> signal = new ArrayList<Signal>();
	}

	/** Trend points of one characteristic value, by its base uuid; times in microseconds. */
	public static class Trend {
		@XmlAttribute public String characteristicValue;
		@XmlAttribute public String unit;
		@XmlAttribute public int compression;
		public List<Point> point = new ArrayList<Point>();
	}

	public static class Point {
		@XmlAttribute public long time;
		@XmlAttribute public double value;
	}

	/** One raw signal of a measurement config, by its current uuid; samples as 16 bit counts. */
	public static class Signal {
		@XmlAttribute public String measurementConfig;
		@XmlAttribute public String unit;
		@XmlAttribute public long time;
		@XmlAttribute public double deltaX;
		@XmlAttribute public double scalingFactor;
		@XmlAttribute public int compression;
		@XmlValue public List<Short> samples = new ArrayList<Short>();
	}

	private final DeviceFile file;

	public SmartcheckDevice(DeviceFile file) {
		this.file = file;
	}

	public static Server start(String address, File dataFile) {
		JaxWsServerFactoryBean factory = new JaxWsServerFactoryBean();
		factory.setBindingId("http://www.w3.org/2003/05/soap/bindings/HTTP/");
		factory.setServiceClass(Smartcheck.class);
		factory.setAddress(address);
		factory.setServiceBean(new SmartcheckDevice(JAXB.unmarshal(dataFile, DeviceFile.class)));
		return factory.create();
	}

	public static void main(String[] args) {
		String address = "http://127.0.0.1:" + args[0] + "/smartcheck";
		start(address, new File(args[1]));
		System.out.println("SmartCheck stand-in serving " + args[1] + " at " + address);
	}

	private boolean valid(String userId, String password) {
		return file.user.equals(userId) && file.password.equals(password);
	}

	private void check(String userId, String password) {
		if (!valid(userId, password))
			throw new SecurityException("wrong user or password");
	}

	private void check(BaseRequest request) {
		check(request.getUserId(), request.getPassword());
	}

	@Override
	public boolean authenticate(String userId, String password, String userName, String reserved) {
		return valid(userId, password);
	}

	/** The overall alarm status is the worst alarm type of all alarm data. */
	@Override
	public SystemInfoType systemInfo(String userId, String password, String userName, String reserved1, String reserved2) {
		check(userId, password);
		SystemInfoType info = new SystemInfoType();
		info.setAlarmStatus(file.alarmData.stream().mapToInt(AlarmDataType::getAlarmType).max().orElse(1));
		return info;
	}

	@Override
	public LoadConfigurationResponse loadConfiguration(LoadConfigurationRequest request) {
		check(request);
		LoadConfigurationResponse response = new LoadConfigurationResponse();
		response.setConfiguration(file.configuration);
		return response;
	}

	@Override
	public LoadUnitsResponse loadUnits(LoadUnitsRequest request) {
		check(request);
		LoadUnitsResponse response = new LoadUnitsResponse();
		response.setUnits(file.units);
		return response;
	}

	@Override
	public LoadAlarmDataResponse loadAlarmData(LoadAlarmDataRequest request) {
		check(request);
		LoadAlarmDataResponse response = new LoadAlarmDataResponse();
		response.getAlarmData().addAll(file.alarmData);
		return response;
	}

	/** One trend blob for each trend whose base uuid a criteria names. */
	@Override
	public LoadTrendDataResponse loadTrendData(LoadTrendDataRequest request) {
		check(request);
		LoadTrendDataResponse response = new LoadTrendDataResponse();
		for (TrendDataSearchCriteriaType criteria : request.getTrendDataSearchCriteria()) {
			for (Trend trend : file.trend) {
				if (criteria.getCharacteristicValueConfigBaseUuid().getOperand().contains(trend.characteristicValue)) {
					TrendDataType data = new TrendDataType();
					data.setData(encode(trend));
					response.getTrendData().add(data);
				}
			}
		}
		return response;
	}

	/** The signals of the measurement configs a criteria names, sorted by time and paged. */
	@Override
	public LoadMeasurementDataResponse loadMeasurementData(LoadMeasurementDataRequest request) {
		check(request);
		List<Signal> found = new ArrayList<Signal>();
		for (Signal signal : file.signal) {
			for (MeasurementDataSearchCriteriaType criteria : request.getMeasurementDataSearchCriteria()) {
				if (criteria.getMeasurementConfig().getOperand().contains(signal.measurementConfig)) {
					found.add(signal);
					break;
				}
			}
		}
		found.sort(Comparator.comparingLong(s -> s.time));
		SortOrderType order = request.getMeasurementDataSortOrder() == null ? null
				: request.getMeasurementDataSortOrder().getMeasurementTimeStamp();
		if (order != null && !order.isAscending())
			Collections.reverse(found);
		if (request.getPageSize() > 0) {
			int from = (int) Math.min(found.size(), request.getPage() * request.getPageSize());
			found = found.subList(from, Math.min(found.size(), from + request.getPageSize()));
		}
		LoadMeasurementDataResponse response = new LoadMeasurementDataResponse();
		for (Signal signal : found) {
			MeasurementDataType data = new MeasurementDataType();
			data.setBinaryData(encode(signal));
			response.getMeasurementData().add(data);
		}
		return response;
	}

	@Override
	public LoadVersionInfoResponse loadVersionInfo(LoadVersionInfoRequest request) {
		check(request);
		LoadVersionInfoResponse response = new LoadVersionInfoResponse();
		response.setVersion(file.version);
		return response;
	}

	/** Header, then 32 bytes a value: time, value, and 16 bytes of levels, flags and speed left 0. */
	static byte[] encode(Trend trend) {
		ByteBuffer values = buffer(trend.point.size() * 32);
		for (Point point : trend.point)
			values.putLong(point.time).putDouble(point.value).put(new byte[16]);
		byte[] data = compress(values.array(), trend.compression);

		ByteBuffer bb = buffer(TREND_HEADER_SIZE + data.length);
		bb.putShort((short) 1).putShort((short) TREND_HEADER_SIZE).putInt(trend.compression);
		putUuid(bb, trend.characteristicValue);
		bb.put(new byte[16]); // trend uuid: the file keeps none
		bb.putLong(trend.point.get(0).time).putLong(trend.point.get(trend.point.size() - 1).time);
		putUuid(bb, trend.unit);
		bb.putDouble(0).putInt(trend.point.size()).putInt(data.length);
		bb.putInt(0).putInt(0); // reserved, data and header checksums
		return bb.put(data).array();
	}

	static byte[] encode(Signal signal) {
		ByteBuffer samples = buffer(signal.samples.size() * 2);
		for (short sample : signal.samples)
			samples.putShort(sample);
		byte[] data = compress(samples.array(), signal.compression);

		ByteBuffer bb = buffer(SIGNAL_HEADER_SIZE + data.length);
		bb.putShort((short) 1).putShort((short) SIGNAL_HEADER_SIZE).putInt(0);
		putUuid(bb, signal.measurementConfig);
		bb.put(new byte[16]); // measurement id: the file keeps none
		bb.putDouble(signal.deltaX).putDouble(signal.scalingFactor).putDouble(0).putLong(signal.time);
		putUuid(bb, signal.unit);
		bb.putInt(signal.compression).putInt(SAMPLE_TYPE_SHORT);
		bb.putLong(signal.samples.size()).putLong(data.length);
		bb.putLong(0); // reserved, data and header checksums
		return bb.put(data).array();
	}

	private static ByteBuffer buffer(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** The 16 bytes of the canonical form, in the order they are written. */
	private static void putUuid(ByteBuffer bb, String uuid) {
		bb.put(HexFormat.of().parseHex(uuid.replace("-", "")));
	}

	/** Compression 1 keeps the bytes, 2 is zlib. */
	private static byte[] compress(byte[] raw, int compression) {
		if (compression == 1)
			return raw;
		if (compression != 2)
			throw new UnsupportedOperationException("compression not supported: " + compression);
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!deflater.finished())
			out.write(buf, 0, deflater.deflate(buf));
		deflater.end();
		return out.toByteArray();
	}
}
