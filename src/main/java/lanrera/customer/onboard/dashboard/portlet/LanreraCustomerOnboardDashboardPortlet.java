/*
 * Shows a dashboard of new-account request counts over a date window, backed by
 * LanreraNewAcctReqLocalService. doView turns the user's day-first From/To dates into year-first
 * strings, or defaults them to the span from one month back to tomorrow. It queries per-status and
 * per-day counts, exposes them as JSON and map attributes to the view, and stores the year-first
 * dates in the application-scoped portlet session. serveResource reads those stored dates back to
 * re-run the same queries for two resource IDs. Because of this, a render must happen before
 * resource calls see a date window.
 */
package lanrera.customer.onboard.dashboard.portlet;

import com.dps.warbacustomer.service.LanreraNewAcctReqLocalService;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.util.ParamUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.PortletSession;
import javax.portlet.ProcessAction;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(immediate = true, property = { "com.liferay.portlet.display-category=category.sample",
		"com.liferay.portlet.instanceable=true",
		"javax.portlet.display-name=lanrera-customer-onboard-dashboard Portlet",
		"javax.portlet.init-param.template-path=/", "javax.portlet.init-param.view-template=/view.jsp",
		"javax.portlet.name=LanreraCustomerOnboardDashboard",
		"javax.portlet.resource-bundle=content.Language", "javax.portlet.security-role-ref=power-user,user" }, service = Portlet.class)
public class LanreraCustomerOnboardDashboardPortlet extends MVCPortlet {
	private static Log _log = LogFactoryUtil.getLog(LanreraCustomerOnboardDashboardPortlet.class);
	// Day-first pattern for dates typed into the form and shown back in it; NEW_FORMAT is the
	// year-first pattern sent to the service and kept in the session.
	static final String OLD_FORMAT = "dd/MM/yyyy";
	static final String NEW_FORMAT = "yyyy/MM/dd";
	// Set once through setLanreraNewAcctReq by OSGi injection; every query in this class goes
	// through it.
	private LanreraNewAcctReqLocalService _lanreraNewAcctReqLocalService;

	
	// Builds the request attributes from the current search dates, then always calls super.doView,
	// so the view renders even after an error.
	@Override
	public void doView(RenderRequest renderRequest, RenderResponse renderResponse)
			throws IOException, PortletException {

		try {
            Map<String, Long> applicationStatusMapper = new HashMap<String, Long>();
            Map<String, Long> dailyApplicationMapper = new LinkedHashMap<String, Long>();
            // This one formatter is reused. The default branches below only switch its pattern to
            // NEW_FORMAT and never parse with it.
            SimpleDateFormat sdf = new SimpleDateFormat(OLD_FORMAT);
            
            String searchFromRequestDate = ParamUtil.getString(renderRequest, "searchFromRequestDate");
            String searchToRequestDate = ParamUtil.getString(renderRequest, "searchToRequestDate");
            // A blank value or the literal text "NULL" in any case counts as no date and falls
            // through to the default.
            if(searchFromRequestDate != null && searchFromRequestDate.trim().length() > 0 
            		&& !searchFromRequestDate.trim().equalsIgnoreCase("NULL")) {
            	sdf = new SimpleDateFormat(OLD_FORMAT);
				// SimpleDateFormat is lenient by default, so an out-of-range day such as 32 rolls
				// into the next month instead of failing. Text that cannot be parsed throws
				// ParseException, which the catch below turns into searchError.
				Date d = sdf.parse(searchFromRequestDate);
				sdf.applyPattern(NEW_FORMAT);
				searchFromRequestDate = sdf.format(d);
            } else {
            	  // The default start is the same time of day one calendar month back; only the
            	  // date part survives the format.
            	  Calendar cal = Calendar.getInstance();
        	      cal.add(Calendar.MONTH, -1);
        	      Date oneMonthBack = cal.getTime();
        	      sdf.applyPattern(NEW_FORMAT);
        	      searchFromRequestDate = sdf.format(oneMonthBack);
            }
            
            if(searchToRequestDate != null && searchToRequestDate.trim().length() > 0 
            		&& !searchToRequestDate.trim().equalsIgnoreCase("NULL")) {
            	sdf = new SimpleDateFormat(OLD_FORMAT);
				Date d = sdf.parse(searchToRequestDate);
				sdf.applyPattern(NEW_FORMAT);
				searchToRequestDate = sdf.format(d);
            } else {
            	  // The default end is tomorrow, so the default window reaches past today's date.
            	  Calendar cal = Calendar.getInstance();
           	      cal.add(Calendar.DATE, 1);
           	      Date dayPlusOne = cal.getTime();
           	      sdf.applyPattern(NEW_FORMAT);
           	      searchToRequestDate = sdf.format(dayPlusOne);
            }
            // Both queries receive year-first strings such as yyyy/MM/dd. Both map references are
            // replaced here, so the empty maps created above are never used.
            applicationStatusMapper = _lanreraNewAcctReqLocalService.getApplicationStatusStats(searchFromRequestDate, searchToRequestDate);
            dailyApplicationMapper = _lanreraNewAcctReqLocalService.getDailyApplicationCount(searchFromRequestDate, searchToRequestDate);
            _log.info("applicationStatusMapper ======= "+applicationStatusMapper.size());
            _log.info("dailyApplicationMapper ======= "+dailyApplicationMapper.size());
            JSONObject getApplicationStatusJSON = getApplicationStatusJSON(applicationStatusMapper);
            JSONObject getDailyApplicationCountJSON = getDailyApplicationCountJSON(dailyApplicationMapper);
            
            renderRequest.setAttribute("getApplicationStatusJSON", getApplicationStatusJSON);
            renderRequest.setAttribute("getDailyApplicationCountJSON", getDailyApplicationCountJSON);
            renderRequest.setAttribute("dailyApplicationMapper", dailyApplicationMapper);
			// The session values must be the year-first strings and must be stored before the
			// lines below convert the locals back to day-first. serveResource passes these values
			// to the service unchanged.
			renderRequest.getPortletSession().setAttribute("searchToRequestDate", searchToRequestDate, PortletSession.APPLICATION_SCOPE);
			renderRequest.getPortletSession().setAttribute("searchFromRequestDate", searchFromRequestDate, PortletSession.APPLICATION_SCOPE);
			// Round-trips each date back to OLD_FORMAT so the form is refilled in the same format
			// the user types.
			sdf = new SimpleDateFormat(NEW_FORMAT);
			Date d = sdf.parse(searchToRequestDate);
			sdf.applyPattern(OLD_FORMAT);
			searchToRequestDate = sdf.format(d);

			sdf = new SimpleDateFormat(NEW_FORMAT);
			d = sdf.parse(searchFromRequestDate);
			sdf.applyPattern(OLD_FORMAT);
			searchFromRequestDate = sdf.format(d);
			_log.info("searchToRequestDate ======= "+searchToRequestDate);
			_log.info("searchFromRequestDate ======= "+searchFromRequestDate);
            renderRequest.setAttribute("searchFromRequestDate", searchFromRequestDate);
            renderRequest.setAttribute("searchToRequestDate", searchToRequestDate);
           
           
		} catch (Exception e) {
			// Any failure, including a bad date, leaves the attributes set before it in place and
			// flags searchError for the view.
			e.printStackTrace();
			_log.error(e);
			renderRequest.setAttribute("searchError", true);
		}
		super.doView(renderRequest, renderResponse);
	}
	
	// Only reads the two dates and puts them on the action request as attributes. doView gets its
	// dates from the render request parameters, not from these attributes.
	@ProcessAction(name= "searchAction")
	public void searchAction (ActionRequest actionRequest, ActionResponse actionResponse)
			throws IOException, PortletException {
		try {
			
			_log.info( "Entered Search Action");
			String searchFromRequestDate = ParamUtil.getString(actionRequest, "searchFromRequestDate");
			String searchToRequestDate = ParamUtil.getString(actionRequest, "searchToRequestDate");
			actionRequest.setAttribute("searchFromRequestDate", searchFromRequestDate);
			actionRequest.setAttribute("searchToRequestDate", searchToRequestDate);
			
		}catch (Exception e) {
			_log.error("Exception in searchAction :: "+e.getLocalizedMessage());
			_log.error(e);
		}
	}
	// The "-" unbind value means there is no unbind method; the field keeps the service for the
	// component's lifetime.
	@Reference(unbind = "-")
	protected void setLanreraNewAcctReq(LanreraNewAcctReqLocalService lanreraNewAcctReqLocalService) {
		_lanreraNewAcctReqLocalService = lanreraNewAcctReqLocalService;
	}

    // Copies each entry into a JSON object, with the service's keys used as property names in map
    // iteration order. A null map throws inside the try, so the method returns null.
    public JSONObject getDailyApplicationCountJSON(Map<String, Long> dailyApplicationMapper) {
		JSONObject getDailyApplicationCountJSON = JSONFactoryUtil.createJSONObject();
		try {
			for (Map.Entry<String, Long> entry : dailyApplicationMapper.entrySet()) {
				getDailyApplicationCountJSON.put(entry.getKey(),
						entry.getValue());
			}
			return getDailyApplicationCountJSON;
		} catch (Exception e) {
			_log.error(e);
			return null;
		}
    }

	// Handles the chart AJAX calls using the date window that the last doView stored in the
	// session. If no render has stored it, both dates are null when passed to the service.
	public void serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse)
			throws IOException, PortletException {
		PrintWriter writer = resourceResponse.getWriter();
		try {
			String resourceId = resourceRequest.getResourceID();
            String searchToRequestDate = (String) resourceRequest.getPortletSession().getAttribute("searchToRequestDate", PortletSession.APPLICATION_SCOPE);
            String searchFromRequestDate = (String) resourceRequest.getPortletSession().getAttribute("searchFromRequestDate", PortletSession.APPLICATION_SCOPE);
			// Resource IDs are matched case-insensitively. Any other ID writes nothing, which
			// leaves an empty 200 response.
			if (resourceId != null && resourceId.equalsIgnoreCase("getApplicationStatusJSONServeResource")) {
				Map<String, Long> applicationStatusMapper = _lanreraNewAcctReqLocalService.getApplicationStatusStats(searchFromRequestDate, searchToRequestDate);
				JSONObject getApplicationStatusJSON = getApplicationStatusJSON(applicationStatusMapper);
				writer.print(getApplicationStatusJSON);
			} else if (resourceId != null && resourceId.equalsIgnoreCase("getDailyApplicationCountJSONServeResource")) {
				Map<String, Long> dailyApplicationMapper = _lanreraNewAcctReqLocalService.getDailyApplicationCount(searchFromRequestDate, searchToRequestDate);
				// Output format: "date|count,date|count,..."
				String dailyApplicationStatusString = "";
				// Builds a "key|count," string. For example, entries k1→3 and k2→5 give
				// "k1|3,k2|5,", and the trailing comma is removed below, leaving "k1|3,k2|5".
				for (Map.Entry<String, Long> entry : dailyApplicationMapper.entrySet()) {
					dailyApplicationStatusString += (entry.getKey() + "|" + entry.getValue()) + ",";
				}
				// An empty map leaves the string empty, so the length check skips the trim.
				if(dailyApplicationStatusString != null && dailyApplicationStatusString.length() > 0 
						&& dailyApplicationStatusString.charAt(dailyApplicationStatusString.length()-1) == ',') {
					dailyApplicationStatusString = dailyApplicationStatusString.substring(0, dailyApplicationStatusString.length()-1);
				}
				writer.print(dailyApplicationStatusString);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The status is set only after a failure; the print calls come last in each branch, so
			// a failure before them leaves the body empty.
			resourceResponse.setProperty(ResourceResponse.HTTP_STATUS_CODE, "500");
		} finally {
			// Runs on both the success and failure paths. The writer is closed here, so nothing
			// can be written after this method.
			writer.flush();
			writer.close();
		}		
	}
	
    // Reads seven fixed status keys, where a missing key or a null or empty map counts as 0. It
    // emits those seven counts plus totals and percentage strings, and returns null if building
    // the JSON throws.
    public JSONObject getApplicationStatusJSON(Map<String, Long> applicationStatusMapper) {
		JSONObject objJsonObject = JSONFactoryUtil.createJSONObject(); 
		try {
			long pendingForReview = 0;
			long pendingForApproval = 0;
			long rejectedByValidator = 0;
			long rejectedByApprover = 0;
			long pendingWithDebitCardIssuer = 0;
			long pendingWithDSODelivery = 0;
			long completed = 0;
			if(applicationStatusMapper != null && applicationStatusMapper.size() > 0) {
				pendingForReview = applicationStatusMapper.get("PENDING FOR REVIEW") != null ? applicationStatusMapper.get("PENDING FOR REVIEW") : pendingForReview;
				pendingForApproval = applicationStatusMapper.get("PENDING FOR APPROVAL") != null ? applicationStatusMapper.get("PENDING FOR APPROVAL") : pendingForApproval;
				rejectedByValidator = applicationStatusMapper.get("REJECTED BY VALIDATOR") != null ? applicationStatusMapper.get("REJECTED BY VALIDATOR") : rejectedByValidator;
				rejectedByApprover = applicationStatusMapper.get("REJECTED BY APPROVER") != null ? applicationStatusMapper.get("REJECTED BY APPROVER") : rejectedByApprover;
				pendingWithDebitCardIssuer = applicationStatusMapper.get("PENDING WITH DEBIT CARD ISSUER") != null ? applicationStatusMapper.get("PENDING WITH DEBIT CARD ISSUER") : pendingWithDebitCardIssuer;
				pendingWithDSODelivery = applicationStatusMapper.get("PENDING WITH DIRECT SALES OFFICER") != null ? applicationStatusMapper.get("PENDING WITH DIRECT SALES OFFICER") : pendingWithDSODelivery;
				completed = applicationStatusMapper.get("COMPLETED") != null ? applicationStatusMapper.get("COMPLETED") : completed;
			}
			objJsonObject.put("pendingForReview", pendingForReview );
			objJsonObject.put("pendingForApproval", pendingForApproval );
			objJsonObject.put("rejectedByValidator", rejectedByValidator );
			objJsonObject.put("rejectedByApprover", rejectedByApprover );
			objJsonObject.put("pendingWithDebitCardIssuer", pendingWithDebitCardIssuer );
			objJsonObject.put("pendingWithDSODelivery", pendingWithDSODelivery );
			objJsonObject.put("completed", completed );
			
			// pending (review plus in-progress), rejected and completed together make up total, so
			// the three percentages sum to about 100. Example: review 2, approval 3, card issuer
			// 1, sales officer 0, completed 4, validator 1, approver 1 gives total 12, rejected 2,
			// inProgress 4, pending 6.
			long total = pendingForReview + pendingForApproval + rejectedByValidator + rejectedByApprover + pendingWithDebitCardIssuer + pendingWithDSODelivery + completed;
			long rejected = rejectedByValidator + rejectedByApprover;
			long inProgress = pendingForApproval + pendingWithDebitCardIssuer + pendingWithDSODelivery;
			long pending = pendingForReview + inProgress;
			String pendingPercStr = "0.00%";
			float pendingPerc = 0;
			// A positive numerator implies total > 0, so there is no division by zero; otherwise
			// the string stays "0.00%". In the example, 6*100/12 gives "50.00%", rejected gives
			// "16.67%" and completed gives "33.33%".
			if(pending > 0) {
				pendingPerc = ((pending * 100f) / total);
				// Uses the default locale, so the decimal separator may be a comma in some
				// locales. The "," flag adds grouping, which values up to 100 never need.
				pendingPercStr = String.format("%,.2f", pendingPerc) + "%";
			}
			String rejectedPercStr = "0.00%";
			float rejectedPerc = 0;
			if(rejected > 0) {
				rejectedPerc = ((rejected * 100f) / total);
				rejectedPercStr = String.format("%,.2f", rejectedPerc) + "%";
			}
			String successPercStr = "0.00%";
			float successPerc = 0;
			if(completed > 0) {
				successPerc = ((completed * 100f) / total);
				successPercStr = String.format("%,.2f", successPerc) + "%";
			}
			objJsonObject.put("total",total);
			objJsonObject.put("rejected",rejected);
			objJsonObject.put("inProgress",inProgress);
			objJsonObject.put("pending",pending);
			objJsonObject.put("pendingPercStr",pendingPercStr);
			objJsonObject.put("rejectedPercStr",rejectedPercStr);
			objJsonObject.put("successPercStr",successPercStr);
			return objJsonObject;
		} catch (Exception e) {
			_log.error(e);
			// A null return reaches doView's request attribute or prints as "null" in
			// serveResource.
			return null;
		}
    }
}
