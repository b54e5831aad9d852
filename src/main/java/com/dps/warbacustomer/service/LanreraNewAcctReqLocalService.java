package com.dps.warbacustomer.service;

import java.util.Map;

/**
 * Counts the new-account applications of the table LanreraNewAcctReq whose requestDate lies from fromDate 00:00
 * (inclusive) to toDate 00:00 (exclusive). Both dates are yyyy/MM/dd.
 */
public interface LanreraNewAcctReqLocalService {

	/**
	 * Returns each status, as stored, with its number of applications.
	 */
	public Map<String, Long> getApplicationStatusStats(String fromDate, String toDate);

	/**
	 * Returns each day (yyyy/MM/dd) that has applications with their number, days ascending.
	 */
	public Map<String, Long> getDailyApplicationCount(String fromDate, String toDate);
}
