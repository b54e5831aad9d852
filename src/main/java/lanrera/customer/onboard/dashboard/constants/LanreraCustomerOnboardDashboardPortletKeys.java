/*
 * Holds the portlet name string that the dashboard portlet registers under.
 */
package lanrera.customer.onboard.dashboard.constants;

public class LanreraCustomerOnboardDashboardPortletKeys {

	public static final String LanreraCustomerOnboardDashboard = "LanreraCustomerOnboardDashboard";
}
