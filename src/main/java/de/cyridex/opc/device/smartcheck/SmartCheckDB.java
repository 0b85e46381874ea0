/*
 * Indexes configuration and unit objects by uuid so callers can look them up by id and expected
 * class. handleConfiguration registers characteristic value, measurement and job configs under
 * both base and current uuid, keeps them in lists, and records which measurement config each
 * characteristic value maps to; handleUnits adds units, unit types and unit groups under their
 * current uuid only. A class-wide Properties table loaded once from a classpath resource backs
 * translate. Nothing is cleared, so calling the handlers again appends to the lists and overwrites
 * map entries.
 */
package de.cyridex.opc.device.smartcheck;

import de.fis_services.synergia.CharacteristicValueConfigMeasurementConfigMapType;
import de.fis_services.synergia.CharacteristicValueConfigType;
import de.fis_services.synergia.ConfigurationReadType;
import de.fis_services.synergia.JobConfigType;
import de.fis_services.synergia.LoadConfigurationResponse;
import de.fis_services.synergia.MeasurementConfigType;
import de.fis_services.synergia.UnitGroupType;
import de.fis_services.synergia.UnitType;
import de.fis_services.synergia.UnitTypeType;
import de.fis_services.synergia.UnitsReadType;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmartCheckDB 
{
	/** Logger instance for this class. */
	private static final Logger log = LoggerFactory.getLogger(SmartCheckDB.class);

	/**
	 * Shared by all instances; if the resource is missing or fails to load it stays empty and
	 * translate returns the bare key.
	 */
	private static Properties i18n;

	/**
	 * One namespace for every object kind, so a uuid reused across kinds keeps only the last
	 * object put.
	 */
	HashMap<String, Object> objects;
	HashMap<String, String> characteristicValueToMeasurementConfig;

	private static final String I18N_PATH = "de/cyridex/opc/devices/smartcheck/lang/us";

	List<CharacteristicValueConfigType> characteristicValues;
	List<MeasurementConfigType> measurementConfigs;
	List<CharacteristicValueConfigMeasurementConfigMapType> characteristicMeasurementConfigMap;
	private List<JobConfigType> jobConfigs;

	static
	{
		i18n = new Properties();
		// try-with-resources closes the stream; a missing resource is logged instead of thrown, so
		// class initialisation still completes.
		try (InputStream in = SmartCheckDB.class.getClassLoader().getResourceAsStream(I18N_PATH))
		{
			if(in != null)
				i18n.load(in);
			else
				log.error("could not load i18n resource: " + I18N_PATH);
		}
		catch (IOException e)
		{
			log.error(e.getLocalizedMessage(), e);
		} 		
	}

	/**
	 * Checks only the uuid index, not the characteristic-value mapping.
	 */
	public boolean containsKey(Object key)
	{
		return objects.containsKey(key);
	}
	
	public SmartCheckDB()
	{
		objects = new HashMap<String, Object>();
		measurementConfigs = new LinkedList<MeasurementConfigType>();
		characteristicValues = new LinkedList<CharacteristicValueConfigType>();
		characteristicMeasurementConfigMap = new LinkedList<CharacteristicValueConfigMeasurementConfigMapType>();
		characteristicValueToMeasurementConfig = new HashMap<String, String>();
		jobConfigs = new LinkedList<JobConfigType>();
	}

	private void put(String key, Object value)
	{
		// A duplicate uuid is logged with old and new object, then overwritten, so the later
		// object wins; equal base and current uuids trigger this for the same object.
		if(objects.containsKey(key))
		{ 
			log.debug("double ID: "+key);
			log.debug("O   "+objects.get(key).getClass().getSimpleName());
			log.debug("O   "+objects.get(key).toString().replace("\n", "\n    "));		
			log.debug("N   "+value.getClass().getSimpleName());
			log.debug("N   "+value.toString().replace("\n", "\n    "));
		}
		objects.put(key,value);
	}

	public void info(String uuid)
	{ 
		log.info(uuid+": ");
		if(objects.containsKey(uuid))
		{
			Object o = objects.get(uuid);
			log.info("    "+o.getClass().getSimpleName());
			log.info("    "+o.toString().replace("\n", "\n    "));		

		}
		else
			log.info("    NOT FOUND");
	}

	/**
	 * Returns null both for an unknown uuid and for an object of another class, logging an error
	 * either way; isInstance lets subclasses match.
	 */
	public <T> T get(String uuid, Class<T> wantClass)
	{
		if(!objects.containsKey(uuid))
		{
			log.error("not entry found with uuid " + uuid);
			return null;
		}
		
		Object o = objects.get(uuid);		
		if(!wantClass.isInstance(o))
		{
			log.error("wrong type: " + uuid);
			log.error("   is: " + o.getClass().getSimpleName() + " / wanted: " + wantClass.getSimpleName());
			return null;
		}
		
		// isInstance above guarantees the object fits wantClass, so this unchecked cast holds for
		// the erased T.
		@SuppressWarnings("unchecked")
		T t = (T)o;
		return t;
	}

	public void handleConfiguration(LoadConfigurationResponse lcresp)
	{
		ConfigurationReadType conf = lcresp.getConfiguration();
		for(CharacteristicValueConfigType cvct : conf.getCharacteristicValueConfig())
		{
			// Base and current uuid both lead to the same object.
			put(cvct.getBaseUuid(), cvct);
			put(cvct.getCurrentUuid(), cvct);
			characteristicValues.add(cvct);
		}
		for(MeasurementConfigType mct : conf.getMeasurementConfig())
		{
			put(mct.getBaseUuid(), mct);
			put(mct.getCurrentUuid(), mct);
			measurementConfigs.add(mct);
		}
		for(JobConfigType jct : conf.getJobConfig())
		{
			put(jct.getBaseUuid(), jct);
			put(jct.getCurrentUuid(), jct);
			jobConfigs.add(jct);
		}
		for(CharacteristicValueConfigMeasurementConfigMapType cvcmcmt : conf.getCharacteristicValueConfigMeasurementConfigMap())
		{
			// A characteristic value listed in several map entries keeps only its last measurement
			// config here, while the list below keeps every entry.
			characteristicValueToMeasurementConfig.put(
					cvcmcmt.getCharacteristicValueConfig(), 
					cvcmcmt.getMeasurementConfig());
			characteristicMeasurementConfigMap.add(cvcmcmt);		
		}
	}  

	public void handleUnits(UnitsReadType units) 
	{
		// Units are keyed by current uuid only, unlike the configs, which are also stored under
		// their base uuid.
		for(UnitType ut : units.getUnit())
			put(ut.getCurrentUuid(), ut);

		for(UnitTypeType utt : units.getUnitType())
			put(utt.getCurrentUuid(), utt);

		for(UnitGroupType ugt : units.getUnitGroup())
			put(ugt.getCurrentUuid(), ugt);
	}
	
	public List<MeasurementConfigType> getMeasurementConfigs()
	{
		// Returns the live list, so caller changes affect this instance.
		return measurementConfigs;
	}
    
    public List<CharacteristicValueConfigType> getCharacteristicValues()
    {
        return characteristicValues;
    }
  
    public List<JobConfigType> getJobConfigs()
    {
        return jobConfigs;
    }
  
    public String translate(String msg)
    {
        // Only text of the form $translate("key") is looked up; other text, including a bare key,
        // is returned unchanged.
        if(!msg.startsWith("$translate(\""))
            return msg;        
        if(!msg.endsWith("\")"))
            return msg;
        
        // The 12-character prefix and the closing quote and parenthesis are cut off:
        // $translate("abc") gives abc, which is then looked up with itself as fallback.
        String str = msg.substring(12, msg.length() - 2);
        return i18n.getProperty(str, str);
    }

    public String getMeasurementConfigForCharacteristicValue(String characteristicValueUuid)
    {
        return characteristicValueToMeasurementConfig.get(characteristicValueUuid);
    }

    public HashMap<String, String> getCharacteristicValueToMeasurementConfigMap()
    {
        return characteristicValueToMeasurementConfig;
    }

    public List<CharacteristicValueConfigMeasurementConfigMapType> getCharacteristicMeasurementConfigMap()
    {
        return characteristicMeasurementConfigMap;
    }

	public Object get(String configUuid)
	{
		// Object.class accepts any stored value, so null here means only that the uuid is unknown.
		return get(configUuid, Object.class);		
	}
}
