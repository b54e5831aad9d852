/*
 * Drives the dashboard portlet and the count service against the database through PortalStandIn.
 * Before each test, setUp empties LanreraNewAcctReq and inserts three rows: two on 2026-12-01 and
 * one on 2026-12-03. Every expected number below builds on that baseline. Portlet tests pass
 * dd/MM/yyyy dates and check request attributes, session attributes and resource bodies. The
 * service test calls the implementation directly with yyyy/MM/dd dates.
 */
package lanrera.customer.onboard.dashboard.portlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dps.warbacustomer.service.impl.LanreraNewAcctReqLocalServiceImpl;
import com.liferay.portal.kernel.dao.jdbc.DataAccess;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TreeMap;

import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;

import lanrera.customer.onboard.dashboard.portal.PortalStandIn;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;

public class LanreraCustomerOnboardDashboardPortletTest {

	@Before
	public void setUp() throws Exception {
		// A new instance per test gives a fresh portlet session, which
		// testResourceBeforeRenderGivesEmptyBody relies on.
		_portal = new PortalStandIn();

		try (Connection connection = DataAccess.getConnection()) {
			// The table is created only when it is missing and outlives each test, so earlier rows
			// must be cleared first.
			connection.createStatement().execute("delete from LanreraNewAcctReq");
		}

		_insert("COMPLETED", "2026-12-01 10:00:00");
		// Even at 23:59:59 this row still buckets into 2026/12/01, so that day counts 2.
		_insert("PENDING FOR REVIEW", "2026-12-01 23:59:59");
		_insert("REJECTED BY APPROVER", "2026-12-03 09:30:00");
	}

	@Test
	public void testDashboardRender() throws Exception {
		RenderRequest renderRequest = _portal.render("01/12/2026", "17/12/2026");

		assertEquals("/view.jsp", _portal.view);
		assertEquals(3, _status(renderRequest).getLong("total"));
		assertEquals("{2026/12/01=2, 2026/12/03=1}", String.valueOf(renderRequest.getAttribute("dailyApplicationMapper")));
		assertEquals(
			2, new JSONObject(String.valueOf(renderRequest.getAttribute("getDailyApplicationCountJSON"))).getLong(
				"2026/12/01"));
		assertEquals("01/12/2026", renderRequest.getAttribute("searchFromRequestDate"));
		assertEquals("17/12/2026", renderRequest.getAttribute("searchToRequestDate"));
		// The session keeps the from date converted to yyyy/MM/dd, unlike the request attribute,
		// which echoes the input.
		assertEquals(
			"2026/12/01", _portal.session.getAttribute("searchFromRequestDate", PortletSession.APPLICATION_SCOPE));
	}

	@Test
	public void testSearch() throws Exception {
		// Only the 2026-12-03 row lies from 02/12 to 04/12, so the total is 1.
		RenderRequest renderRequest = _portal.searchAction("02/12/2026", "04/12/2026");

		assertEquals("02/12/2026", renderRequest.getAttribute("searchFromRequestDate"));
		assertEquals("04/12/2026", renderRequest.getAttribute("searchToRequestDate"));
		assertEquals(1, _status(renderRequest).getLong("rejectedByApprover"));
		assertEquals(1, _status(renderRequest).getLong("total"));
	}

	@Test
	public void testStatusResource() throws Exception {
		// Fixes the default locale so that any locale-dependent formatting of the percentage
		// strings uses '.' as the decimal separator.
		Locale.setDefault(Locale.US);

		_insert("PENDING FOR APPROVAL", "2026-12-02 08:00:00");
		_insert("PENDING WITH DEBIT CARD ISSUER", "2026-12-02 08:00:00");
		_insert("PENDING WITH DIRECT SALES OFFICER", "2026-12-02 08:00:00");
		_insert("REJECTED BY VALIDATOR", "2026-12-02 08:00:00");
		_insert("COMPLETED", "2026-12-02 08:00:00");
		// The resource serves what this render left in the session; without a render, its body is
		// empty.
		_portal.render("01/12/2026", "17/12/2026");

		JSONObject status = new JSONObject(_portal.serveResource("getApplicationStatusJSONServeResource"));

		// 3 baseline rows plus 5 inserted make 8. Pending 4/8 gives 50.00%, while rejected 2/8 and
		// completed 2/8 give 25.00% each.
		assertEquals(8, status.getLong("total"));
		assertEquals(3, status.getLong("inProgress"));
		assertEquals(4, status.getLong("pending"));
		assertEquals(2, status.getLong("rejected"));
		assertEquals(2, status.getLong("completed"));
		assertEquals("50.00%", status.getString("pendingPercStr"));
		assertEquals("25.00%", status.getString("rejectedPercStr"));
		assertEquals("25.00%", status.getString("successPercStr"));
	}

	@Test
	public void testDailyResource() throws Exception {
		_portal.render("01/12/2026", "17/12/2026");

		// The body lists day|count pairs, separated by commas in ascending day order.
		assertEquals(
			"2026/12/01|2,2026/12/03|1", _portal.serveResource("getDailyApplicationCountJSONServeResource"));
	}

	@Test
	public void testServiceCountsFromStartOfFromDateToStartOfToDate() throws Exception {
		// This row is one second before the from bound and is left out; the 12-01 00:00 row is
		// included by >=, and the 12-02 00:00 row is excluded by <. That gives 2 baseline rows
		// plus 1, so 3 for 2026/12/01.
		_insert("COMPLETED", "2026-11-30 23:59:59");
		_insert("COMPLETED", "2026-12-01 00:00:00");
		_insert("COMPLETED", "2026-12-02 00:00:00");

		LanreraNewAcctReqLocalServiceImpl service = new LanreraNewAcctReqLocalServiceImpl();

		assertEquals("{2026/12/01=3}", String.valueOf(service.getDailyApplicationCount("2026/12/01", "2026/12/02")));
		assertEquals(
			"{COMPLETED=2, PENDING FOR REVIEW=1}",
			String.valueOf(new TreeMap<>(service.getApplicationStatusStats("2026/12/01", "2026/12/02"))));
	}

	@Test
	public void testMissingDatesGiveOneMonthAgoToTomorrow() throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		Calendar from = Calendar.getInstance();
		Calendar to = Calendar.getInstance();

		from.add(Calendar.MONTH, -1);
		to.add(Calendar.DATE, 1);

		// Empty, blank and the literal text "null" are all treated as a missing date.
		for (String date : new String[] {"", "  ", "null"}) {
			RenderRequest renderRequest = _portal.render(date, date);

			assertEquals(sdf.format(from.getTime()), renderRequest.getAttribute("searchFromRequestDate"));
			assertEquals(sdf.format(to.getTime()), renderRequest.getAttribute("searchToRequestDate"));
		}
	}

	@Test
	public void testUnparseableDateStillIncludesView() throws Exception {
		// "2026-12-01" does not match dd/MM/yyyy, yet the view is still included and no status
		// JSON is set.
		RenderRequest renderRequest = _portal.render("2026-12-01", "");

		assertEquals("/view.jsp", _portal.view);
		assertNull(renderRequest.getAttribute("getApplicationStatusJSON"));
	}

	@Test
	public void testUncountedStatusesGiveZeros() throws Exception {
		// The mixed-case "Completed" does not count as COMPLETED, and 10/11 to 11/11 holds no
		// rows. Both windows therefore give a zero total, and each percentage still formats as
		// 0.00%.
		_insert("Completed", "2026-12-10 08:00:00");

		for (RenderRequest renderRequest : new RenderRequest[] {
				_portal.render("10/12/2026", "11/12/2026"), _portal.render("10/11/2026", "11/11/2026")}) {

			JSONObject status = _status(renderRequest);

			assertEquals(0, status.getLong("total"));
			assertEquals(0, status.getLong("completed"));
			assertEquals("0.00%", status.getString("successPercStr"));
			assertEquals("0.00%", status.getString("pendingPercStr"));
			assertEquals("0.00%", status.getString("rejectedPercStr"));
		}
	}

	@Test
	public void testResourceBeforeRenderGivesEmptyBody() throws Exception {
		assertEquals("", _portal.serveResource("getDailyApplicationCountJSONServeResource"));
		assertEquals("", _portal.serveResource("getApplicationStatusJSONServeResource"));
	}

	private static void _insert(String status, String requestDate) throws Exception {
		try (Connection connection = DataAccess.getConnection();
			PreparedStatement preparedStatement = connection.prepareStatement(
				"insert into LanreraNewAcctReq (newAcctReqId, status, requestDate) values (?, ?, ?)")) {

			// The static counter is not reset when the test instance is recreated, so ids keep
			// rising after each delete and never repeat.
			preparedStatement.setLong(1, ++_newAcctReqId);
			preparedStatement.setString(2, status);
			// Timestamp.valueOf needs yyyy-mm-dd hh:mm:ss and reads it in the local time zone.
			preparedStatement.setTimestamp(3, Timestamp.valueOf(requestDate));
			preparedStatement.executeUpdate();
		}
	}

	private static JSONObject _status(RenderRequest renderRequest) {
		// A missing attribute becomes the text "null", which the org.json constructor rejects
		// because it is not an object.
		return new JSONObject(String.valueOf(renderRequest.getAttribute("getApplicationStatusJSON")));
	}

	private static long _newAcctReqId;

	private PortalStandIn _portal;

}
