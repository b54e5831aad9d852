/**
 * A stand-in for Liferay Portal 7.2, the host that loads this module: it does the portal's part for this module and
 * no more. It plays the portal database (HSQLDB at the system property jdbc.url), the portal services that
 * MVCPortlet calls, Declarative Services (it creates and wires the service and the portlet) and the portlet
 * container (render, the action searchAction and resources, in one portlet session). Compiled with the tests only.
 */
package lanrera.customer.onboard.dashboard.portal;

import com.dps.warbacustomer.service.LanreraNewAcctReqLocalService;
import com.dps.warbacustomer.service.impl.LanreraNewAcctReqLocalServiceImpl;
import com.liferay.portal.kernel.bean.BeanLocator;
import com.liferay.portal.kernel.bean.PortalBeanLocatorUtil;
import com.liferay.portal.kernel.json.JSONFactory;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.model.PortletApp;
import com.liferay.portal.kernel.portlet.LiferayPortletConfig;
import com.liferay.portal.kernel.service.PortletLocalService;
import com.liferay.portal.kernel.util.InfrastructureUtil;
import com.liferay.portal.kernel.util.Portal;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Props;
import com.liferay.portal.kernel.util.PropsUtil;

import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.Scanner;

import javax.portlet.PortletConfig;
import javax.portlet.ResourceResponse;

import lanrera.customer.onboard.dashboard.constants.LanreraCustomerOnboardDashboardPortletKeys;
import lanrera.customer.onboard.dashboard.portlet.LanreraCustomerOnboardDashboardPortlet;

import org.hsqldb.jdbc.JDBCDataSource;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.portlet.MockActionRequest;
import org.springframework.mock.web.portlet.MockActionResponse;
import org.springframework.mock.web.portlet.MockPortletConfig;
import org.springframework.mock.web.portlet.MockPortletContext;
import org.springframework.mock.web.portlet.MockPortletSession;
import org.springframework.mock.web.portlet.MockRenderRequest;
import org.springframework.mock.web.portlet.MockRenderResponse;
import org.springframework.mock.web.portlet.MockResourceRequest;
import org.springframework.mock.web.portlet.MockResourceResponse;

public class PortalStandIn {

	public static void main(String[] args) throws Exception {
		PortalStandIn portal = new PortalStandIn();

		MockRenderRequest renderRequest = portal.searchAction(
			(args.length > 0) ? args[0] : "", (args.length > 1) ? args[1] : "");

		System.out.println("view: " + portal.view);

		for (String attribute : new String[] {
				"getApplicationStatusJSON", "getDailyApplicationCountJSON", "dailyApplicationMapper",
				"searchFromRequestDate", "searchToRequestDate", "searchError"
			}) {

			System.out.println(attribute + ": " + renderRequest.getAttribute(attribute));
		}

		for (String resourceId : new String[] {
				"getApplicationStatusJSONServeResource", "getDailyApplicationCountJSONServeResource"
			}) {

			System.out.println(
				resourceId + ": " + portal.serveResource(resourceId) +
					((portal.resourceStatus == null) ? "" : " (status " + portal.resourceStatus + ")"));
		}
	}

	public PortalStandIn() throws Exception {
		JDBCDataSource dataSource = new JDBCDataSource();

		dataSource.setUrl(System.getProperty("jdbc.url", "jdbc:hsqldb:mem:lportal"));
		dataSource.setUser("SA");

		new InfrastructureUtil().setDataSource(dataSource);

		try (Connection connection = dataSource.getConnection()) {
			// HSQLDB stores unquoted names in upper case. Only the first ';'-terminated statement
			// of tables.sql runs.
			if (!connection.getMetaData().getTables(null, null, "LANRERANEWACCTREQ", null).next()) {
				InputStream inputStream = getClass().getResourceAsStream("/META-INF/sql/tables.sql");

				connection.createStatement().execute(
					new Scanner(inputStream, "UTF-8").useDelimiter(";").next());
			}
		}

		// Every JSONFactory method returns a new empty JSONObject, unlike Liferay, where for
		// example createJSONObject(String) parses its argument.
		new JSONFactoryUtil().setJSONFactory(_proxy(JSONFactory.class, (proxy, method, args) -> _jsonObject()));
		// Every Portal method, whatever it is meant to return, gives a new empty
		// MockHttpServletRequest.
		new PortalUtil().setPortal(_proxy(Portal.class, (proxy, method, args) -> new MockHttpServletRequest()));
		// Every property lookup gives null, unlike the portal, which returns configured values.
		PropsUtil.setProps(_proxy(Props.class, (proxy, method, args) -> null));

		// Every PortletApp method returns true.
		PortletApp portletApp = _proxy(PortletApp.class, (proxy, method, args) -> true);
		PortletLocalService portletLocalService = _proxy(
			PortletLocalService.class, (proxy, method, args) -> portletApp);

		PortalBeanLocatorUtil.setBeanLocator(
			_proxy(
				BeanLocator.class,
				(proxy, method, args) -> method.getName().equals("locate") ? portletLocalService :
					PortalStandIn.class.getClassLoader()));

		_portletContext = new MockPortletContext("META-INF/resources");

		MockPortletConfig mockPortletConfig = new MockPortletConfig(
			_portletContext, LanreraCustomerOnboardDashboardPortletKeys.LanreraCustomerOnboardDashboard);

		mockPortletConfig.addInitParameter("template-path", "/");
		mockPortletConfig.addInitParameter("view-template", "/view.jsp");

		Method bindMethod = LanreraCustomerOnboardDashboardPortlet.class.getDeclaredMethod(
			"setLanreraNewAcctReq", LanreraNewAcctReqLocalService.class);

		bindMethod.setAccessible(true);
		bindMethod.invoke(_portlet, new LanreraNewAcctReqLocalServiceImpl());

		_portlet.init(
			_proxy(
				LiferayPortletConfig.class,
				(proxy, method, args) -> method.getName().equals("getPortletId") ? mockPortletConfig.getPortletName() :
					PortletConfig.class.getMethod(method.getName(), method.getParameterTypes()).invoke(
						mockPortletConfig, args)));
	}

	public MockRenderRequest render(String searchFromRequestDate, String searchToRequestDate) throws Exception {
		MockRenderRequest renderRequest = new MockRenderRequest(_portletContext);

		renderRequest.setSession(session);
		renderRequest.setParameter("searchFromRequestDate", searchFromRequestDate);
		renderRequest.setParameter("searchToRequestDate", searchToRequestDate);

		MockRenderResponse renderResponse = new MockRenderResponse();

		_portlet.doView(renderRequest, renderResponse);

		view = renderResponse.getIncludedUrl();

		return renderRequest;
	}

	public MockRenderRequest searchAction(String searchFromRequestDate, String searchToRequestDate)
		throws Exception {

		MockActionRequest actionRequest = new MockActionRequest("searchAction");

		actionRequest.setSession(session);
		actionRequest.setParameter("searchFromRequestDate", searchFromRequestDate);
		actionRequest.setParameter("searchToRequestDate", searchToRequestDate);

		_portlet.searchAction(actionRequest, new MockActionResponse());

		return render(
			actionRequest.getParameter("searchFromRequestDate"), actionRequest.getParameter("searchToRequestDate"));
	}

	public String serveResource(String resourceId) throws Exception {
		MockResourceRequest resourceRequest = new MockResourceRequest(resourceId);

		resourceRequest.setSession(session);

		MockResourceResponse resourceResponse = new MockResourceResponse();

		_portlet.serveResource(resourceRequest, resourceResponse);

		resourceStatus = resourceResponse.getProperty(ResourceResponse.HTTP_STATUS_CODE);

		return resourceResponse.getContentAsString();
	}

	public final MockPortletSession session = new MockPortletSession();
	public String resourceStatus;
	public String view;

	@SuppressWarnings("unchecked")
	private static <T> T _proxy(Class<T> clazz, InvocationHandler invocationHandler) {
		return (T)Proxy.newProxyInstance(
			PortalStandIn.class.getClassLoader(), new Class<?>[] {clazz},
			(proxy, method, args) -> method.getName().equals("hashCode") ? System.identityHashCode(proxy) :
				invocationHandler.invoke(proxy, method, args));
	}

	private static JSONObject _jsonObject() {
		org.json.JSONObject jsonObject = new org.json.JSONObject();

		return _proxy(
			JSONObject.class,
			(proxy, method, args) -> {
				// As in Liferay, put returns the object for chaining. All other methods are
				// forwarded by name and parameter types to org.json.JSONObject, so a Liferay
				// method that org.json lacks fails with NoSuchMethodException instead of working.
				if (method.getName().equals("put")) {
					jsonObject.put((String)args[0], args[1]);

					return proxy;
				}

				return org.json.JSONObject.class.getMethod(
					method.getName(), method.getParameterTypes()).invoke(jsonObject, args);
			});
	}

	private final LanreraCustomerOnboardDashboardPortlet _portlet = new LanreraCustomerOnboardDashboardPortlet();
	private final MockPortletContext _portletContext;

}
