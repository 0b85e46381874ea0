package de.cyridex.opc.common;

import de.cyridex.opc.OPCSignal;
import de.cyridex.opc.OPCTag;
import de.cyridex.opc.OPCValue;
import de.cyridex.opc.metadata.MetaGroup;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the OPC server's device base class: only the members the driver overrides or calls.
 * The tags of addTag are kept by id for getConfiguredTags.
 */
public abstract class AbstractOPCDevice {

	private final Map<String, OPCTag> configuredTags = new LinkedHashMap<String, OPCTag>();

	public abstract void connect(String conObject);

	public abstract boolean login(String user, String pass);

	public abstract boolean isLoginSupported();

	public abstract void disconnect();

	public abstract boolean isConnected();

	public abstract List<OPCValue> syncRead();

	public abstract List<OPCValue> readTrend(OPCTag tag);

	public abstract MetaGroup readMetadata();

	public abstract List<OPCSignal> readErrorSignals(List<OPCTag> errorTags);

	public abstract OPCDeviceHandler getOPCDeviceHandler();

	public void addTag(OPCTag tag) {
		configuredTags.put(tag.getId(), tag);
	}

	public Map<String, OPCTag> getConfiguredTags() {
		return configuredTags;
	}

	/** The host's own conversion rule; this plain stand-in keeps the value. */
	public double convertValue(String datatype, double value) {
		return value;
	}

	/** The host's own comparison with the last value; this plain stand-in does nothing. */
	protected void compare(OPCTag tag, OPCValue value) {
	}
}
