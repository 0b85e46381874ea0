/*
 * Exercises the SmartCheck driver end to end against a SOAP device started once, on a free
 * loopback port, from the data in stubs/device.xml. Most tests log in through a new SmartCheck and
 * compare what syncRead, readTrend, readErrorSignals, readMetadata and the handler return with the
 * values in that file. Across tests they share only the static server and url, plus the DEBUG flag
 * and CXF logger, which one test restores in a finally block. Two tests call DataLoader and
 * SignalData directly, to check byte decoding without going through the device.
 */
package de.cyridex.opc.device;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cyridex.opc.OPCSignal;
import de.cyridex.opc.OPCTag;
import de.cyridex.opc.OPCValue;
import de.cyridex.opc.device.smartcheck.SmartCheckDB;
import de.cyridex.opc.device.smartcheck.SmartCheckHandler;
import de.cyridex.opc.device.smartcheck.SmartcheckVar;
import de.cyridex.opc.device.smartcheck.SmartcheckVarType;
import de.cyridex.opc.device.smartcheck.data.DataLoader;
import de.cyridex.opc.device.smartcheck.data.SignalData;
import de.cyridex.opc.metadata.MetaGroup;
import de.cyridex.opc.metadata.MetaGroupType;
import de.cyridex.opc.metadata.Tag;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.zip.Deflater;

import org.apache.cxf.endpoint.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.SmartcheckDevice;

/**
 * Drives SmartCheck as the OPC server does, against the device stand-in serving stubs/device.xml.
 */
class SmartCheckTest {

	/**
	 * RMS, PEAK, TEMP and SPARE name characteristic values and VIBRATION a measurement config.
	 * UNKNOWN is expected to match nothing, so reads for it give a null value and no signal.
	 */
	static final String RMS = "3A000000-0000-4000-8000-00000000000B";
	static final String PEAK = "3B000000-0000-4000-8000-00000000000B";
	static final String TEMP = "3C000000-0000-4000-8000-00000000000B";
	static final String SPARE = "3D000000-0000-4000-8000-00000000000B";
	static final String VIBRATION = "2A000000-0000-4000-8000-00000000000B";
	static final String UNKNOWN = "5F000000-0000-4000-8000-00000000000B";
	/** 2026-12-01T10:00:00Z, 11:00 and 12:00 in seconds. */
	static final double T10 = 1796119200, T11 = T10 + 3600, T12 = T10 + 7200;

	/**
	 * Set once in startDevice and destroyed in stopDevice; login reads url for every new
	 * connection.
	 */
	static Server server;
	static String url;

	@BeforeAll
	static void startDevice() throws IOException {
		// Port 0 makes the system pick a free port, and the socket is closed at once so the device
		// can bind that same port.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			url = "http://127.0.0.1:" + socket.getLocalPort() + "/smartcheck";
		}
		// The data file path is relative, so the tests must run with the project root as the
		// working directory.
		server = SmartcheckDevice.start(url, new File("stubs/device.xml"));
	}

	@AfterAll
	static void stopDevice() {
		server.destroy();
	}

	/**
	 * Each call opens a new connection. It fails the calling test at once if the credentials are
	 * refused.
	 */
	static SmartCheck login() {
		SmartCheck device = new SmartCheck();
		device.connect(url);
		assertTrue(device.login("opc", "secret"));
		return device;
	}

	/**
	 * The id also serves as the kennung; the tests key their results by varname or by this id.
	 */
	static OPCTag tag(String id, String varname) {
		return new OPCTag(id, id, varname);
	}

	@Test
	void varnameGivesUuidAndTypeWithValueForABareUuid() {
		assertEquals(new SmartcheckVar(RMS, SmartcheckVarType.PREALARM), SmartcheckVar.parse(RMS + ":PREALARM"));
		assertEquals(new SmartcheckVar(RMS, SmartcheckVarType.VALUE), SmartcheckVar.parse(RMS));
	}

	@Test
	void loginLoadsConfigurationAndUnitsUntilDisconnect() {
		SmartCheck device = login();
		assertTrue(device.isConnected());
		SmartCheckDB db = device.getHandler().getDB();
		// The counts come from the data file's configuration and show that login loaded it.
		assertEquals(2, db.getJobConfigs().size());
		assertEquals(3, db.getMeasurementConfigs().size());
		assertEquals(4, db.getCharacteristicValues().size());
		// Looking up a unit and its group checks that units were loaded and linked to their
		// groups, not just the configuration.
		assertNotNull(device.getHandler().getUnits().getUnitById("4C000000-0000-4000-8000-00000000000C").getUnitGroup());
		device.disconnect();
		assertFalse(device.isConnected());
	}

	@Test
	void wrongPasswordIsRefusedAndLoadsNothing() {
		SmartCheck device = new SmartCheck();
		device.connect(url);
		assertFalse(device.login("opc", "wrong"));
		// A refused login must leave the handler without a database.
		assertNull(device.getHandler().getDB());
	}

	@Test
	void debugLogsTheSoapMessages() {
		List<String> logged = new ArrayList<String>();
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		// The SOAP messages are captured from CXF's logger, where they appear only while DEBUG is
		// on.
		Logger cxf = Logger.getLogger("org.apache.cxf");
		cxf.addHandler(handler);
		// DEBUG is a static flag. Resetting it and removing the log handler in finally keeps a
		// failing login from leaving logging switched on for later tests.
		SmartCheckHandler.DEBUG = true;
		try {
			login();
		} finally {
			SmartCheckHandler.DEBUG = false;
			cxf.removeHandler(handler);
		}
		// Finding both element names proves that both the request and the response were logged;
		// the list itself becomes the failure message.
		assertTrue(logged.stream().anyMatch(m -> m.contains("authenticate>")), logged.toString());
		assertTrue(logged.stream().anyMatch(m -> m.contains("authenticateResponse>")), logged.toString());
	}

	@Test
	void syncReadGivesValuesLimitsAndFlagsAndNullWithoutAlarmData() {
		SmartCheck device = login();
		// One tag for each varname form: an explicit type, STATUS, both alarm levels, a bare uuid
		// without alarm data and a uuid the device doesn't know.
		for (String varname : List.of(RMS + ":VALUE", PEAK + ":STATUS", PEAK + ":PREALARM", TEMP + ":MAINALARM", SPARE, UNKNOWN + ":VALUE"))
			device.addTag(tag(varname, varname));
		Map<String, OPCValue> values = new HashMap<String, OPCValue>();
		// The values are keyed by varname, so the test doesn't depend on the order syncRead
		// returns them in.
		for (OPCValue value : device.syncRead())
			values.put(value.getTag().getVarname(), value);

		OPCValue rms = values.get(RMS + ":VALUE");
		assertEquals(2.5, rms.getValue());
		assertEquals(T10, rms.getTimestamp());
		assertEquals(8.0, rms.getMaxAlarm());
		assertEquals(6.0, rms.getMaxWarn()); // 75 % of 8.0
		assertFalse(rms.isWarning() || rms.isError());
		OPCValue status = values.get(PEAK + ":STATUS");
		// STATUS gives the alarm type as a number; with 2 the value must be flagged as a warning
		// only.
		assertEquals(2.0, status.getValue());
		assertTrue(status.isWarning() && !status.isError());
		assertEquals(6.0, values.get(PEAK + ":PREALARM").getValue()); // 60 % of 10.0
		OPCValue main = values.get(TEMP + ":MAINALARM");
		assertEquals(90.0, main.getValue());
		assertEquals(T12, main.getTimestamp());
		assertTrue(main.isError() && !main.isWarning());
		// Missing alarm data and an unknown uuid both still yield an entry, but with a null value.
		assertNull(values.get(SPARE).getValue());
		assertNull(values.get(UNKNOWN + ":VALUE").getValue());
	}

	@Test
	void statusIsTheWorstAlarmType() {
		// The device reports the highest alarmType in its alarm data; for this file that is
		// expected to be 3.
		assertEquals(3, login().getHandler().getStatus());
	}

	@Test
	void trendDecodesBothCompressionsAndGivesOnlyNewerValues() {
		SmartCheck device = login();
		OPCTag plain = tag("rms", RMS);
		// The first read returns the whole trend in time order. A second read of the same tag must
		// be empty, because only points newer than the last read come back.
		List<OPCValue> first = device.readTrend(plain);
		assertEquals(List.of(T10, T11, T12), first.stream().map(OPCValue::getTimestamp).collect(Collectors.toList()));
		assertEquals(List.of(2.1, 2.3, 2.5), first.stream().map(OPCValue::getValue).collect(Collectors.toList()));
		// PEAK is read with the explicit :VALUE form; together with RMS this covers both
		// compression kinds in the data file.
		assertEquals(List.of(5.0, 6.5, 7.0), device.readTrend(tag("peak", PEAK + ":VALUE")).stream().map(OPCValue::getValue).collect(Collectors.toList()));
		assertTrue(device.readTrend(plain).isEmpty());
		// A measurement config's uuid has no trend, which gives an empty list rather than an
		// error.
		assertTrue(device.readTrend(tag("measurement", VIBRATION)).isEmpty());
	}

	@Test
	void corruptOrTruncatedZlibTrendDataIsAnError() {
		SmartCheckHandler handler = login().getHandler();
		DataLoader loader = new DataLoader(handler.getDB(), handler.getUnits());
		Deflater deflater = new Deflater();
		// 32 zero bytes make one trend value, matching the value count of 1 written into the
		// header below.
		deflater.setInput(new byte[32]); // one trend value
		deflater.finish();
		byte[] deflated = new byte[64];
		int length = deflater.deflate(deflated);
		// Two bad inputs: four bytes that aren't zlib at all, and the first half of a real zlib
		// stream.
		for (byte[] data : List.of(new byte[] { 1, 2, 3, 4 }, Arrays.copyOf(deflated, length / 2))) {
			// The 96-byte header has version 1, header size 96 and the compression kind at its
			// start. At offset 80 come the value count and the data length, so the data starts at
			// 96; the fields in between stay zero.
			ByteBuffer bb = ByteBuffer.allocate(96 + data.length).order(ByteOrder.LITTLE_ENDIAN);
			bb.putShort((short) 1).putShort((short) 96).putInt(DataLoader.COMPRESSION_ZLIB);
			bb.position(80);
			bb.putInt(1).putInt(data.length).position(96);
			bb.put(data);
			assertThrows(IllegalArgumentException.class, () -> loader.loadTrendData(bb.array()));
		}
	}

	@Test
	void unsignedSamplesAboveTheSignedRangeStayPositive() {
		SignalData sd = new SignalData();
		sd.setSampleType(SignalData.TYPE_UINT);
		// Four 0xFF bytes are -1 as a signed int; TYPE_UINT must read them as 2^32 - 1.
		assertEquals(4294967295.0, sd.loadValue(ByteBuffer.wrap(new byte[] { -1, -1, -1, -1 })));
		sd.setSampleType(SignalData.TYPE_ULONG);
		// As a double, 2^64 - 1 rounds to 2^64, so this holds only if the eight bytes are read
		// unsigned; a signed read would give -1.0.
		assertEquals(18446744073709551615.0, sd.loadValue(ByteBuffer.wrap(new byte[] { -1, -1, -1, -1, -1, -1, -1, -1 })));
	}

	@Test
	void errorSignalsGiveTheNewestSignalOfEachMeasurementWithItsTags() {
		SmartCheck device = login();
		// Five tags, in both varname forms. The signals are keyed by comment, which carries the
		// measurement's name.
		List<OPCTag> tags = List.of(tag("rms", RMS + ":VALUE"), tag("peak", PEAK), tag("temp", TEMP), tag("spare", SPARE), tag("unknown", UNKNOWN));
		Map<String, OPCSignal> signals = new HashMap<String, OPCSignal>();
		for (OPCSignal signal : device.readErrorSignals(tags))
			signals.put(signal.getComment(), signal);

		assertEquals(2, signals.size()); // temperature has no signal, the unknown tag no measurement
		OPCSignal vibration = signals.get("Vibration");
		// The error tags hold the ids of the matching tags in the order they were given, not their
		// varnames.
		assertEquals(List.of("rms", "peak"), vibration.getErrorTags());
		// Only one signal per measurement is expected: the one with the latest time.
		assertEquals(T12, vibration.getTimestamp());
		assertEquals(0.0005, vibration.getDeltaX());
		// The samples are compared as doubles with a tolerance of 1e-9.
		assertArrayEquals(new double[] { 1.0, -0.5, 0.25, 0.0, -1.0, 0.5 }, vibration.getSamples(), 1e-9);
		OPCSignal spare = signals.get("Spare sensor");
		assertEquals(List.of("spare"), spare.getErrorTags());
		assertArrayEquals(new double[] { 5.0, 10.0, 15.0 }, spare.getSamples(), 1e-9);
	}

	@Test
	void metadataTreeHoldsJobsMeasurementsAndTranslatedTags() {
		MetaGroup root = login().readMetadata();
		assertEquals(MetaGroupType.ROOT, root.getType());
		// a translated key and a plain name; the measurement config without a job is left out
		assertEquals(List.of("Production line 1", "Pump station"), root.getChildGroups().stream().map(MetaGroup::getName).collect(Collectors.toList()));
		// The first job's first measurement; its descr carries the measurement config's uuid.
		MetaGroup vibration = root.getChildGroups().get(0).getChildGroups().get(0);
		assertEquals("Vibration", vibration.getName());
		assertEquals(VIBRATION, vibration.getDescr());
		// The tag names are the translated names of the characteristic values, while their
		// varnames use the explicit :VALUE form.
		assertEquals(List.of("Velocity RMS", "Acceleration peak"), vibration.getChildTags().stream().map(Tag::getKennung).collect(Collectors.toList()));
		assertEquals(List.of(RMS + ":VALUE", PEAK + ":VALUE"), vibration.getChildTags().stream().map(Tag::getVarname).collect(Collectors.toList()));
		List<MetaGroup> pump = root.getChildGroups().get(1).getChildGroups();
		assertEquals(1, pump.size());
		Tag temp = pump.get(0).getChildTags().get(0);
		assertEquals("cv.bearing.temperature", temp.getKennung()); // an unknown key gives the bare key
		assertEquals(2, temp.getIndex());
	}

	@Test
	void versionComesFromTheDevice() {
		// The version string as the device serves it from the data file.
		assertEquals("SmartCheck stand-in 1.0", login().getHandler().getVersion().getVersion());
	}
}
