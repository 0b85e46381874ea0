package de.fis_services.synergia;

/**
 * Stand-in for the SmartCheck device's SOAP API: only the members the driver calls.
 */
public class LoadVersionInfoRequest extends BaseRequest {
}
