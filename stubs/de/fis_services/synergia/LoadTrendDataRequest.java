package de.fis_services.synergia;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Stand-in for the SmartCheck device's SOAP API: only the members the driver calls.
 */
@Data
public class LoadTrendDataRequest extends BaseRequest {
	private List<TrendDataSearchCriteriaType> trendDataSearchCriteria = new ArrayList<TrendDataSearchCriteriaType>();
}
