/*
 * Adapts a SmartCheckHandler to the AbstractOPCDevice contract: connect builds the handler from
 * the first ';'-separated field of the connection string, and login initialises it only when
 * authentication succeeds. syncRead fetches one alarm map per call and turns each configured tag
 * into a value with timestamp, limits and warning or error flags. readTrend keeps a per-varname
 * high-water timestamp so repeated calls return only newer points. readErrorSignals groups tags by
 * measurement config uuid so each signal is read once and carries the ids of all tags in its
 * group. disconnect drops the handler, and isConnected tests exactly that reference.
 */
package de.cyridex.opc.device;

import de.cyridex.opc.OPCSignal;
import de.cyridex.opc.OPCTag;
import de.cyridex.opc.OPCValue;
import de.cyridex.opc.common.AbstractOPCDevice;
import de.cyridex.opc.common.OPCDeviceHandler;
import de.cyridex.opc.device.smartcheck.AlarmValuesMap;
import de.cyridex.opc.device.smartcheck.SmartCheckDB;
import de.cyridex.opc.device.smartcheck.SmartCheckHandler;
import de.cyridex.opc.device.smartcheck.SmartcheckAlarmValues;
import de.cyridex.opc.device.smartcheck.SmartcheckVar;
import de.cyridex.opc.device.smartcheck.data.SignalData;
import de.cyridex.opc.metadata.MetaGroup;
import de.fis_services.synergia.MeasurementConfigType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmartCheck extends AbstractOPCDevice 
{
	/** Logger instance for this class. */
	private static final Logger log = LoggerFactory.getLogger(SmartCheck.class);
	/**
	 * Null before connect and after disconnect; readMetadata is the only method here that checks
	 * it before use.
	 */
	private SmartCheckHandler handler;
	/**
	 * Newest trend timestamp returned so far per tag varname; connect replaces it with an empty
	 * map.
	 */
	private HashMap<String, Double> lastDates;
	/**
	 * Filled by addTag; a later tag with the same varname replaces the earlier one.
	 */
	private HashMap<String, OPCTag> varnameToTag = new HashMap<String, OPCTag>();
	
	@Override
	public void connect(String conObject) 
	{
		// Only the first field is used; a string without ';' gives the whole string as host.
		String [] spl = conObject.split(";");
		String host = spl[0];
		handler = new SmartCheckHandler(host);
		// Because the map is recreated here, a reconnect makes readTrend return full trends again.
		lastDates = new HashMap<String,Double>();
	}

	@Override
	public boolean login(String user, String pass) 
	{
		// init runs only after the credentials are accepted, so a failed login leaves the handler
		// uninitialised.
		boolean ret = handler.setAuthentication(user, pass);
		if(ret)
			handler.init();		
		return ret;
	}
	
	@Override
	public boolean isLoginSupported() 
	{		
		return true;
	}
	
	@Override
	public void disconnect() 
	{
		// After this isConnected reports false, and syncRead or readTrend would throw
		// NullPointerException on the handler.
		handler = null;
	}

	public OPCValue read(OPCTag tag) 
	{
		throw new UnsupportedOperationException("please use syncRead()");
	}

	

	@Override
	public List<OPCValue> syncRead() 
	{
		log.debug("syncread " + getConfiguredTags().values().size() + " tags");
		// A single alarm map read serves every tag in the loop, instead of one request per tag.
		AlarmValuesMap valueMap = handler.readAlarmMap();			
		List<OPCValue> retList = new ArrayList<OPCValue>();	

		for (OPCTag tag : getConfiguredTags().values()) 
		{
			// The varname is parsed into uuid and type; getValue uses the type to pick the number
			// and gives null when the uuid has no entry.
			SmartcheckVar var = SmartcheckVar.parse(tag.getVarname());
			SmartcheckAlarmValues sav = valueMap.get(var.getUuid());				
			Double d = valueMap.getValue(var);				
			OPCValue value = new OPCValue(tag, d);			
			if (sav != null) 
			{
				// The alarm timestamp is divided by 1000 (1500 becomes 1.5), whereas signal
				// timestamps below are divided by 1,000,000.
				value.setTimestamp(sav.getTimestamp() / 1000.0);
				value.setMaxAlarm(sav.getCurrentMainAlarm());
				value.setMaxWarn(sav.getCurrentPreAlarm());			
				// A null status leaves both flags unset; statuses other than PREALARM and
				// MAINALARM set neither.
				if (sav.getStatus() != null) 
				{
					switch (sav.getStatus()) 
					{
						case PREALARM: value.setWarning(true); break;
						case MAINALARM: value.setError(true); break;
						default: break;
					}
				}				
			}
			// compare runs for every tag, including those with no alarm entry and a null value.
			compare(tag, value);
			retList.add(value);
		}    		
		return retList;
	}

	@Override
	public LinkedList<OPCValue> readTrend(OPCTag tag) 
	{
		String varname = tag.getVarname();		
		LinkedList<OPCValue> trend = handler.loadTrend(tag);		
		if(lastDates.containsKey(varname))
		{		
			Double last = lastDates.get(varname);

			// Iterating over a copy lets points be removed from trend without a
			// ConcurrentModificationException.
			for(OPCValue v : new LinkedList<OPCValue>(trend))
			{				
				// Points equal to the mark are dropped too: with last 10.0 and points at 9, 10 and
				// 11, only 11 is returned.
				if(v.getTimestamp() <= last)
					trend.remove(v);
			}
		}

		// An empty result keeps the old mark; the new mark is the last element's timestamp, so it
		// is the newest only if the handler lists points oldest first.
		if(trend.size() > 0)
			lastDates.put(varname, trend.getLast().getTimestamp());
		
		return trend;
	}	

	@Override
	public boolean isConnected() 
	{		
		return handler != null;
	}
	

    @Override
    public MetaGroup readMetadata()
    {        
        log.info("get metadata");
        // Returns null rather than throwing when not connected.
        if(handler != null)
            return handler.readMetaData();
        return null;
    }
   
   
    @Override
    public double convertValue(String datatype, double value)
    {        
        return super.convertValue(datatype, value);
    }
    
    @Override
    public void addTag(OPCTag tag)
    {
        super.addTag(tag);
        varnameToTag.put(tag.getVarname(), tag);
    }

	@Override
	public List<OPCSignal> readErrorSignals(List<OPCTag> errorTags) 
	{
		log.info("read error signals");
	    // Fails fast with the parameter name; an empty list just yields an empty result.
	    if (errorTags == null) throw new NullPointerException("errorTags");

	    // Tags whose varname has no measurement config are left out here, with a warning, before
	    // any signal is read.
	    Map<String, List<OPCTag>> measurementMap = buildMeasurementMapFromTaglist(errorTags);

		List<OPCSignal> retList = new ArrayList<OPCSignal>();
		log.debug("signals to read: "+measurementMap.size());
		for (Map.Entry<String, List<OPCTag>> signalToRead : measurementMap.entrySet())
        {
            String measurementUuid = signalToRead.getKey();
            List<OPCTag> tags = signalToRead.getValue();
            log.info("read signal " + measurementUuid + " for " + tags.size() + " tags");

            SignalData sd = handler.readSignalByUuid(measurementUuid);
            // A missing signal skips only this group, logging its tags, and the other measurements
            // are still read.
            OPCSignal signal = sd == null ? null : SignalDataToOPCSignal(sd);
            
            if (signal == null)
            {
                log.warn("there is no signal for measurement "+measurementUuid);
                log.warn("  tags: ");
                for (OPCTag tag : tags)
                {
                    log.warn("      "+tag.getVarname()+" - "+tag.getKennung());
                }                
                continue;
            }            
            
            log.info("got signal: "+signal.getComment());
            List<String> idList = opcTagListToIdStringList(tags);            
            // Every tag in the group is attached to the same signal by its id.
            signal.setErrorTags(idList);
            retList.add(signal);
		}
        
		return retList;
	}
	
	/**
	 * Builds a signal of fixed type 1 with the timestamp divided by 1,000,000 (2,500,000 becomes
	 * 2.5), a comment from the translated config name or a placeholder, and the raw samples with
	 * their spacing; offset and scaling are not applied to the stored data.
	 */
	public OPCSignal SignalDataToOPCSignal(SignalData sd)
    {
        SmartCheckDB db = handler.getDB();
        
        OPCSignal signal = new OPCSignal();
        signal.setType(1);
        signal.setTimestamp(sd.getTimestamp() / 1000000.0);
        
        MeasurementConfigType mct = sd.getMeasurementConfig(); 
        if(mct == null)
        {
            log.error("Signal hasn't a measurement config");
            signal.setComment("UNKNOWN CONFIG!");
        }
        else{ signal.setComment(db.translate(mct.getName())); }
         
        // Tracing works on a clone, so the samples passed to setStreamData stay unscaled.
        if(log.isTraceEnabled())
            traceSignalData(sd);
        
        double deltaX = sd.getDeltaX();
        double [] samples = sd.getSamples();        
        signal.setStreamData(deltaX, samples);
        return signal;
    } 

    /**
     * Logs each sample rescaled as (sample - offset) * factor, writing the result into a copy of
     * the array: sample 12, offset 2, factor 0.5 -> 5. The loop bound is getSampleCount, not
     * samples.length.
     */
    private static void traceSignalData(SignalData sd)
    {
        double offset = sd.getOffset();
        double factor = sd.getScalingFactor();
        long size = sd.getSampleCount();
        double [] samples = sd.getSamples().clone();
        
        for(int idx = 0; idx < size; idx++)
        {
            double before = samples[idx];            
            samples[idx] = samples[idx] - offset;
            samples[idx] = samples[idx] * factor;
            double after = samples[idx];
            log.trace(String.format("%05d - %6.2f -> %6.2f", idx, before, after));         
        }        
    }

    /**
     * Keeps the order of the tag list; duplicates are kept.
     */
    private static List<String> opcTagListToIdStringList(List<OPCTag> tags)
    {
        List<String> retList = new ArrayList<String>();
        for(OPCTag tag : tags)
            retList.add(tag.getId());        
        return retList; 
    }

	/**
	 * Groups tags by the measurement config uuid the handler resolves for each varname: tags A and
	 * B on m1 and C on m2 give {m1: [A, B], m2: [C]}. Group order is that of a HashMap and not
	 * fixed; order within a group follows the input.
	 */
	private Map<String, List<OPCTag>> buildMeasurementMapFromTaglist(List<OPCTag> tags)
	{
		HashMap<String, List<OPCTag>> map = new HashMap<String, List<OPCTag>>();
        for(OPCTag tag : tags)
        {
            String measurement = handler.getMeasurementConfigUuid(tag.getVarname());
            if(measurement == null)
            {
                log.warn("no measurement found tag: "+tag.getKennung()+" ("+tag.getVarname()+")");
                continue;
            }
                
            
            if(!map.containsKey(measurement))
                map.put(measurement, new ArrayList<OPCTag>());
            map.get(measurement).add(tag);
        }        
        return map;
    }

    @Override
    public OPCDeviceHandler getOPCDeviceHandler()
    {
        // Callers needing the SmartCheck handler use getHandler instead.
        throw new UnsupportedOperationException();
    }

	public SmartCheckHandler getHandler() 
	{
		return handler;
	}	
}
