/*
 * Counts LanreraNewAcctReq rows in a requestDate window. Each public method passes its SQL and an
 * empty map to _count, which binds the two parsed dates and then puts one entry per row, with
 * column 1 as the key and column 2 as the count. Status counts go into an unordered HashMap, while
 * daily counts go into a LinkedHashMap that keeps the query's ascending day order. Any failure, an
 * unparseable date included, is rethrown as SystemException, and the connection, statement and
 * result set are released either way.
 */
package com.dps.warbacustomer.service.impl;

import com.dps.warbacustomer.service.LanreraNewAcctReqLocalService;
import com.liferay.portal.kernel.dao.jdbc.DataAccess;
import com.liferay.portal.kernel.exception.SystemException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.osgi.service.component.annotations.Component;

@Component(immediate = true, service = LanreraNewAcctReqLocalService.class)
public class LanreraNewAcctReqLocalServiceImpl implements LanreraNewAcctReqLocalService {

	static final String DATE_FORMAT = "yyyy/MM/dd";

	@Override
	public Map<String, Long> getApplicationStatusStats(String fromDate, String toDate) {
		return _count(
			"select status, count(*) from LanreraNewAcctReq where requestDate >= ? and requestDate < ? group by status",
			fromDate, toDate, new HashMap<String, Long>());
	}

	@Override
	public Map<String, Long> getDailyApplicationCount(String fromDate, String toDate) {
		return _count(
			"select cast(requestDate as date), count(*) from LanreraNewAcctReq where requestDate >= ? and " +
				"requestDate < ? group by cast(requestDate as date) order by 1",
			fromDate, toDate, new LinkedHashMap<String, Long>());
	}

	private Map<String, Long> _count(String sql, String fromDate, String toDate, Map<String, Long> counts) {
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;

		try {
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);

			connection = DataAccess.getConnection();
			preparedStatement = connection.prepareStatement(sql);
			// Parsing gives local midnight, so a toDate of "2026/12/02" leaves out every row on
			// 12/02 through the < bound.
			preparedStatement.setTimestamp(1, new Timestamp(sdf.parse(fromDate).getTime()));
			preparedStatement.setTimestamp(2, new Timestamp(sdf.parse(toDate).getTime()));
			resultSet = preparedStatement.executeQuery();

			while (resultSet.next()) {
				Object key = resultSet.getObject(1);

				// Day keys arrive as dates and are formatted back to yyyy/MM/dd, while status keys
				// are kept exactly as stored, case included.
				counts.put(key instanceof Date ? sdf.format(key) : (String) key, resultSet.getLong(2));
			}

			return counts;
		}
		catch (Exception e) {
			throw new SystemException(e);
		}
		finally {
			DataAccess.cleanUp(connection, preparedStatement, resultSet);
		}
	}
}
