/*
 * Wraps a SOAP 1.2 client proxy for the Smartcheck service and turns its replies into the
 * program's own objects: alarm maps, signal data, trend values, a metadata tree and configuration
 * lookups. Each request is built by createBaseRequest, which stamps in the credentials stored by
 * setAuthentication, so that call must come before any other service call. init then loads the
 * configuration database and the units and builds the DataLoader. readAlarmMap, readSignalByUuid,
 * getMeasurementConfigUuid and loadTrend all read that shared state, so they need init first;
 * readMetaData loads its own fresh configuration.
 */
package de.cyridex.opc.device.smartcheck;

import de.cyridex.opc.OPCTag;
import de.cyridex.opc.OPCValue;
import de.cyridex.opc.device.smartcheck.data.DataLoader;
import de.cyridex.opc.device.smartcheck.data.SignalData;
import de.cyridex.opc.device.smartcheck.data.TrendData;
import de.cyridex.opc.device.smartcheck.tools.Factory;
import de.cyridex.opc.device.smartcheck.unit.SmartCheckUnits;
import de.cyridex.opc.metadata.MetaGroup;
import de.cyridex.opc.metadata.MetaGroupType;
import de.cyridex.opc.metadata.Tag;
import de.fis_services.synergia.AlarmDataType;
import de.fis_services.synergia.BaseRequest;
import de.fis_services.synergia.CharacteristicValueConfigMeasurementConfigMapType;
import de.fis_services.synergia.CharacteristicValueConfigType;
import de.fis_services.synergia.JobConfigType;
import de.fis_services.synergia.LoadAlarmDataRequest;
import de.fis_services.synergia.LoadAlarmDataResponse;
import de.fis_services.synergia.LoadConfigurationRequest;
import de.fis_services.synergia.LoadMeasurementDataRequest;
import de.fis_services.synergia.LoadMeasurementDataResponse;
import de.fis_services.synergia.LoadTrendDataRequest;
import de.fis_services.synergia.LoadTrendDataResponse;
import de.fis_services.synergia.LoadUnitsRequest;
import de.fis_services.synergia.LoadVersionInfoRequest;
import de.fis_services.synergia.LoadVersionInfoResponse;
import de.fis_services.synergia.MeasurementConfigType;
import de.fis_services.synergia.MeasurementDataSearchCriteriaType;
import de.fis_services.synergia.MeasurementDataSortOrderType;
import de.fis_services.synergia.Smartcheck;
import de.fis_services.synergia.SortOrderType;
import de.fis_services.synergia.SystemInfoType;
import de.fis_services.synergia.TrendDataSearchCriteriaType;
import de.fis_services.synergia.TrendDataType;
import de.fis_services.synergia.UnitsReadType;
import de.fis_services.synergia.UuidSearchCriteria;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections15.EnumerationUtils;
import org.apache.cxf.interceptor.LoggingInInterceptor;
import org.apache.cxf.interceptor.LoggingOutInterceptor;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmartCheckHandler {

	private static final Logger log = LoggerFactory
			.getLogger(SmartCheckHandler.class);

	/**
	 * Read only in the constructor, so it must be set before a handler is built to get the CXF
	 * message logging for that handler.
	 */
	public static boolean DEBUG = false;
	/**
	 * Resource path of the service interface class, used only by the static classpath check below.
	 */
	private static final String INTERFACE_CLASS_FILE = "de/fis_services/synergia/Smartcheck.class";
	
	
	private Smartcheck smartcheck;

	private String user;
	private String passwd;

	private SmartCheckDB db;

	private SmartCheckUnits units;

	private DataLoader dataLoader;

	static {
		/** hack to detect the correct api-lib version in the classpath */
		try {
			// Runs once at class load and counts how many classpath entries provide the interface
			// class; the outcome is only logged and never stops loading.
			Enumeration<URL> resources = SmartCheckHandler.class.getClassLoader().getResources(INTERFACE_CLASS_FILE);
			
			List<URL> list = EnumerationUtils.toList(resources);
			if(list.isEmpty()){
				log.error(INTERFACE_CLASS_FILE+" not found in classpath!");
				log.error("you need to add an smartcheck-api library to your classpath");
			}else if(list.size() > 1){
				log.error(INTERFACE_CLASS_FILE + " found multiple times in classpath:");
				for (URL u : list) {
					log.warn("     " + u.toString());	
				}
				log.error("this will cause unexpected behavior. Make sure you only have one version in your Classpath!");
			}
			
		} catch (IOException ioe) {
			log.error(ioe.getLocalizedMessage(), ioe);
		}
	}
	
	public SmartCheckHandler(String url) {
		JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
		// Binding URI for SOAP 1.2 over HTTP.
		factory.setBindingId("http://www.w3.org/2003/05/soap/bindings/HTTP/");
		if (DEBUG) {
			factory.getInInterceptors().add(new LoggingInInterceptor());
			factory.getOutInterceptors().add(new LoggingOutInterceptor());
		}
		factory.setServiceClass(Smartcheck.class);
		factory.setAddress(url);
		// No request is sent here; the proxy only talks to the service when one of its methods is
		// called.
		smartcheck = factory.create(Smartcheck.class);
	}
	
	public int getStatus() {
		// Uses the stored credentials, so before setAuthentication both are null.
		SystemInfoType sit = smartcheck.systemInfo(user, passwd, user, null,
				null);
		return sit.getAlarmStatus();
	}

	public boolean setAuthentication(String user, String passwd) {
		// The credentials are stored before the authenticate call and stay stored even when it
		// returns false.
		this.user = user;
		this.passwd = passwd;
		return smartcheck.authenticate(user, passwd, user, null);
	}

	public void init() {
		// Replaces any earlier database and units, so calling init again reloads the whole
		// configuration from the service.
		db = readConfigurationDB();

		log.debug("init smartcheck units... ");
		LoadUnitsRequest lur = createBaseRequest(LoadUnitsRequest.class);
		UnitsReadType unitList = smartcheck.loadUnits(lur).getUnits();

		units = new SmartCheckUnits(unitList);
		// The same unit list feeds both the units lookup and the database.
		db.handleUnits(unitList);
		log.debug("inited");

		log.debug("Jobs: " + db.getJobConfigs().size());
		log.debug("Characteristiv Values: "
				+ db.getCharacteristicValues().size());
		log.debug("Measurement Configs: " + db.getMeasurementConfigs().size());

		// Built last because it needs both the database and the units.
		dataLoader = new DataLoader(db, units);
	}

	/**
	 * Creates an empty request by reflection and fills in the stored credentials; the user name
	 * goes into both the user id and the user name. If the class cannot be instantiated, the stack
	 * trace is printed and null is returned.
	 */
	public <T extends BaseRequest> T createBaseRequest(Class<T> type) {
		T t;
		try {
			t = type.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
			return null;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			return null;
		}
		t.setPassword(passwd);
		t.setUserId(user);
		t.setUserName(user);
		return t;
	}

	/**
	 * Immutable holder of two alarm levels with value equality where null fields count as equal to
	 * each other. With both fields null, hashCode gives 1*31+0 = 31, then 31*31+0 = 961.
	 */
	static final class AlarmData {
		private final Double currentMainAlarmLevel;
		private final Double currentPreAlarmLevel;

		@ConstructorProperties({ "currentMainAlarmLevel", "currentPreAlarmLevel" })
		public AlarmData(Double currentMainAlarmLevel, Double currentPreAlarmLevel) {
			this.currentMainAlarmLevel = currentMainAlarmLevel;
			this.currentPreAlarmLevel = currentPreAlarmLevel;
		}

		public Double getCurrentMainAlarmLevel() {
			return this.currentMainAlarmLevel;
		}

		public Double getCurrentPreAlarmLevel() {
			return this.currentPreAlarmLevel;
		}

		public boolean equals(Object o) {
			if (o == this) return true;
			if (!(o instanceof AlarmData)) return false;
			AlarmData other = (AlarmData) o;
			Object thisMainAlarmLevel = getCurrentMainAlarmLevel();
			Object otherMainAlarmLevel = other
					.getCurrentMainAlarmLevel();
			if (thisMainAlarmLevel == null ? otherMainAlarmLevel != null : !thisMainAlarmLevel
					.equals(otherMainAlarmLevel))
				return false;
			Object thisPreAlarmLevel = getCurrentPreAlarmLevel();
			Object otherPreAlarmLevel = other.getCurrentPreAlarmLevel();
			if (thisPreAlarmLevel == null ? otherPreAlarmLevel != null : !thisPreAlarmLevel
					.equals(otherPreAlarmLevel))
				return false;
			return true;
		}

		public int hashCode() {
			final int PRIME = 31;
			int result = 1;
			Object mainAlarmLevel = getCurrentMainAlarmLevel();
			result = result * PRIME + (mainAlarmLevel == null ? 0 : mainAlarmLevel
					.hashCode());
			Object preAlarmLevel = getCurrentPreAlarmLevel();
			result = result * PRIME + (preAlarmLevel == null ? 0 : preAlarmLevel
					.hashCode());
			return result;
		}

		public String toString() {
			return "SmartCheckHandler.AlarmData(currentMainAlarmLevel="
					+ getCurrentMainAlarmLevel() + ", currentPreAlarmLevel="
					+ getCurrentPreAlarmLevel() + ")";
		}

	}
	
	/**
	 * Makes one alarm-data request and keys each result by the base UUID of its characteristic
	 * value config, not by the current UUID that the reply carries.
	 */
	public AlarmValuesMap readAlarmMap() {
		AlarmValuesMap retMap = new AlarmValuesMap();
		
		LoadAlarmDataRequest request = createBaseRequest(LoadAlarmDataRequest.class);
		LoadAlarmDataResponse response = smartcheck.loadAlarmData(request);
		
		for (AlarmDataType adt : response.getAlarmData()) {
			// The last measurement time becomes epoch milliseconds for the alarm values.
			long timestamp = adt.getLastMeasurementTime().toGregorianCalendar().getTimeInMillis();
			
			String valueConfigCurrentUuid = adt.getCharacteristicValueConfig();
			CharacteristicValueConfigType cvct = db.get(valueConfigCurrentUuid, CharacteristicValueConfigType.class);
			// Alarm entries whose config is missing from the database are logged and left out of
			// the map.
			if (cvct == null) {
				log.error("alarmDataType without corresponding CharacteristicValueConfig: " + valueConfigCurrentUuid);
				continue;
			}
			String baseUuid = cvct.getBaseUuid();
			
			SmartcheckAlarmValues alarmValues = SmartcheckAlarmValues.fromApiHack(adt.getCurrentValue(), adt.getCurrentMainAlarmLevel(), adt.getCurrentPreAlarmLevel(), adt.getAlarmType(), timestamp);
			retMap.put(baseUuid, alarmValues);
		}
		
		return retMap;
	}

	/**
	 * @return may return null if no signal is available
	 */
	public SignalData readSignalByUuid(String currentUuid) {
		// Fails at once so that no request is built for a null UUID.
		if (currentUuid == null) {
			throw new NullPointerException("currentUuid");
		}
		LoadMeasurementDataRequest lmdr = createBaseRequest(LoadMeasurementDataRequest.class);
		MeasurementDataSearchCriteriaType mdsct = new MeasurementDataSearchCriteriaType();
		// Matches the measurement config UUID for equality.
		UuidSearchCriteria usc = Factory.createUuidEqualCriteria(currentUuid);
		mdsct.setMeasurementConfig(usc);
		
		lmdr.getMeasurementDataSearchCriteria().add(mdsct);
		MeasurementDataSortOrderType mdsot = new MeasurementDataSortOrderType();
		SortOrderType sot = new SortOrderType();
		// sort by descending timestamp
		sot.setAscending(false);
		sot.setLevel(1);
		mdsot.setMeasurementTimeStamp(sot);
		lmdr.setMeasurementDataSortOrder(mdsot);
		// Together with the descending sort, page 0 of size 1 asks for just the newest
		// measurement.
		lmdr.setPageSize(1);
		lmdr.setPage(0L);
	
		LoadMeasurementDataResponse lmdresp = smartcheck
				.loadMeasurementData(lmdr);
		
		if (lmdresp.getMeasurementData().size() == 0) {
			log.warn("no signal for uuid: " + currentUuid);
			return null;
		}
		// Only the binary data of the first, newest measurement is decoded.
		return dataLoader.loadSignalData(lmdresp.getMeasurementData().get(0).getBinaryData());
	}

	public String getMeasurementConfigUuid(String varName) {
		// The variable name is parsed to get its UUID, which may name either a measurement config
		// or a characteristic value config.
		String uuid = SmartcheckVar.parse(varName).getUuid();
		
		// Looked up as Object so that either config type can be returned and told apart below.
		Object data = db.get(uuid, Object.class);
		String measurementUuid;
		if(data == null){
			log.error("No object found for uuid: " + uuid);
			return null;			
		}else if(data instanceof MeasurementConfigType){
			MeasurementConfigType mct = (MeasurementConfigType)data;
			measurementUuid = mct.getCurrentUuid();
		}else if(data instanceof CharacteristicValueConfigType){
			CharacteristicValueConfigType cvct = (CharacteristicValueConfigType)data;
			String characteristicValueUuid = cvct.getCurrentUuid();
			// A characteristic value is resolved through the database's mapping to its measurement
			// config.
			measurementUuid = db.getMeasurementConfigForCharacteristicValue(characteristicValueUuid);
			if(measurementUuid == null){
				log.error("no measurement was found for characteristic value: " + varName);
				return null;
			}
		}else{
			log.error("object is neither a MeasurementConfig nor a CharacteristicValue: " + varName + " (" + data.getClass().getSimpleName() + ")");
			return null;
		}
		
		return measurementUuid;
	}


	/**
	 * The base UUID is parsed from the tag's varname. It must match a characteristic value
	 * config, otherwise an empty list is returned before any request is sent.
	 */
	public LinkedList<OPCValue> loadTrend(OPCTag tag) {
		// The request is built before the lookup check, but it is only sent once the lookup
		// succeeds.
		LoadTrendDataRequest ltdr = createBaseRequest(LoadTrendDataRequest.class);
		TrendDataSearchCriteriaType tdsct = new TrendDataSearchCriteriaType();
		UuidSearchCriteria usc = new UuidSearchCriteria();
		usc.setOperator("EQUAL");
		String baseUuid = SmartcheckVar.parse(tag.getVarname()).getUuid();
		
		LinkedList<OPCValue> ret = new LinkedList<>();
		// Only characteristic value configs are accepted, matched by the base UUID from the tag's
		// variable name.
		if(db.get(baseUuid, CharacteristicValueConfigType.class) == null){
			log.error("variable " + tag.getKennung() + " (" +tag.getVarname()+")" + " not found");
			return ret;
		}
		
		usc.getOperand().add(baseUuid);
		tdsct.setCharacteristicValueConfigBaseUuid(usc);
		ltdr.getTrendDataSearchCriteria().add(tdsct);

		LoadTrendDataResponse ltdresp = smartcheck.loadTrendData(ltdr);
		// Every trend record in the reply is decoded and flattened into one list, keeping the
		// reply's order.
		for (TrendDataType td : ltdresp.getTrendData()) {
			TrendData tdata = dataLoader.loadTrendData(td.getData());
			for (TrendData.TrendValue tv : tdata.getValues()) {
				OPCValue val = new OPCValue(tag, tv.getValue());
				val.setVarname(tag.getVarname());
				// The raw trend timestamp is divided by one million, so a raw 1500000000000000
				// becomes 1.5e9.
				val.setTimestamp(tv.getTimestamp() / 1.0e6);
				ret.add(val);
			}
		}
		return ret;
	}

	/**
	 * Builds a tree of root, then jobs, then measurement configs, then tags, from a freshly loaded
	 * configuration, so it needs credentials but not init.
	 */
	public MetaGroup readMetaData() {
		SmartCheckDB sdb = readConfigurationDB();
		MetaGroup mg = new MetaGroup("root", MetaGroupType.ROOT);
		// Shared across the whole tree, so tag indices run 0, 1, 2, and so on in traversal order.
		int idx = 0;

		log.info("getMetaData");

		for (JobConfigType jct : sdb.getJobConfigs()) {
			MetaGroup jmg = new MetaGroup(sdb.translate(jct.getName()),
					MetaGroupType.JOB);
			mg.addChildGroup(jmg);
			for (MeasurementConfigType mct : sdb.getMeasurementConfigs()) {
				// A measurement config goes under a job only when its job config equals the job's
				// current UUID; those with no job config are skipped.
				if (mct.getJobConfig() == null
						|| !mct.getJobConfig().equals(jct.getCurrentUuid()))
					continue;
				MetaGroup mmg = new MetaGroup();
				mmg.setName(sdb.translate(mct.getName()));
				mmg.setDescr(mct.getBaseUuid());
				jmg.addChildGroup(mmg);
				for (CharacteristicValueConfigMeasurementConfigMapType cvcmcmt : sdb
						.getCharacteristicMeasurementConfigMap()) {
					// Walks the whole characteristic-to-measurement map for each measurement
					// config, matching on the measurement config's current UUID.
					if (cvcmcmt.getMeasurementConfig().equals(
							mct.getCurrentUuid())) {
						CharacteristicValueConfigType cvct = sdb
								.get(cvcmcmt
										.getCharacteristicValueConfig(),
										CharacteristicValueConfigType.class);
						Tag t1 = new Tag();
						t1.setKennung(sdb.translate(cvct.getName()));
						// The variable name is the base UUID with the suffix ":VALUE", which
						// SmartcheckVar.parse later reads back.
						t1.setVarname(cvct.getBaseUuid() + ":VALUE");
						t1.setIndex(idx++);
						mmg.addChildTag(t1);
					}
				}
			}
		}

		return mg;
	}

	/**
	 * Sends one configuration request and lets a new SmartCheckDB index the reply.
	 */
	private SmartCheckDB readConfigurationDB() {
		SmartCheckDB sdb = new SmartCheckDB();
		log.debug("reading smartcheck configuration... ");
		LoadConfigurationRequest lcr = createBaseRequest(LoadConfigurationRequest.class);
		sdb.handleConfiguration(smartcheck.loadConfiguration(lcr));
		return sdb;
	}

	public Smartcheck getSmartcheck() {
		return smartcheck;
	}

	public LoadVersionInfoResponse getVersion() {
		LoadVersionInfoRequest lvir = createBaseRequest(LoadVersionInfoRequest.class);
		return smartcheck.loadVersionInfo(lvir);
	}

	/**
	 * Null until init has run.
	 */
	public SmartCheckDB getDB() {
		return db;
	}

	public SmartCheckUnits getUnits() {
		return units;
	}

}
