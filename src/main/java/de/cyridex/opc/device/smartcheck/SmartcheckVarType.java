package de.cyridex.opc.device.smartcheck;

/**
 * Selects which field of an alarm value set a variable exposes.
 */
public enum SmartcheckVarType {

	VALUE {
		@Override
		Double getFromValues(SmartcheckAlarmValues sav) {
			return sav.getCurrentValue();
		}
	},
	STATUS {
		@Override
		Double getFromValues(SmartcheckAlarmValues sav) {
			// The status code as a double, e.g. PREALARM gives 2.0; an unknown status gives null.
			return sav.getStatus() == null ? null : (double)sav.getStatus().getNumericValue();
		}
	},
	PREALARM {
		@Override
		Double getFromValues(SmartcheckAlarmValues sav) {
			return sav.getCurrentPreAlarm();
		}
	},
	MAINALARM {
		@Override
		Double getFromValues(SmartcheckAlarmValues sav) {
			return sav.getCurrentMainAlarm();
		}
	},
	;
	
	abstract Double getFromValues(SmartcheckAlarmValues sav);
	
}
