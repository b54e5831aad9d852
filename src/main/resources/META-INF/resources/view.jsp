<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/portlet_2_0" prefix="portlet" %>

<portlet:defineObjects />

<portlet:actionURL name="searchAction" var="searchURL" />
<portlet:resourceURL id="getApplicationStatusJSONServeResource" var="statusURL" />
<portlet:resourceURL id="getDailyApplicationCountJSONServeResource" var="dailyURL" />

<c:set var="status" value="${getApplicationStatusJSON}" />

<c:if test="${searchError}">
	<p>The figures could not be shown for this search. Enter each date as dd/MM/yyyy.</p>
</c:if>

<form action="${searchURL}" method="post">
	From (dd/MM/yyyy): <input name="<portlet:namespace />searchFromRequestDate" type="text" value="<c:out value="${searchFromRequestDate}" />" />
	To (dd/MM/yyyy): <input name="<portlet:namespace />searchToRequestDate" type="text" value="<c:out value="${searchToRequestDate}" />" />
	<input type="submit" value="Search" />
</form>

<table>
	<tr><td>Pending for review</td><td>${status.getLong("pendingForReview")}</td></tr>
	<tr><td>Pending for approval</td><td>${status.getLong("pendingForApproval")}</td></tr>
	<tr><td>Rejected by validator</td><td>${status.getLong("rejectedByValidator")}</td></tr>
	<tr><td>Rejected by approver</td><td>${status.getLong("rejectedByApprover")}</td></tr>
	<tr><td>Pending with debit card issuer</td><td>${status.getLong("pendingWithDebitCardIssuer")}</td></tr>
	<tr><td>Pending with direct sales officer</td><td>${status.getLong("pendingWithDSODelivery")}</td></tr>
	<tr><td>Completed</td><td>${status.getLong("completed")}</td></tr>
	<tr><td>Total</td><td>${status.getLong("total")}</td></tr>
	<tr><td>In progress</td><td>${status.getLong("inProgress")}</td></tr>
	<tr><td>Pending</td><td>${status.getLong("pending")} (${status.getString("pendingPercStr")})</td></tr>
	<tr><td>Rejected</td><td>${status.getLong("rejected")} (${status.getString("rejectedPercStr")})</td></tr>
	<tr><td>Completed</td><td>${status.getLong("completed")} (${status.getString("successPercStr")})</td></tr>
</table>

<table>
	<tr><th>Day</th><th>Applications</th></tr>
	<c:forEach items="${dailyApplicationMapper}" var="day">
		<tr><td>${day.key}</td><td>${day.value}</td></tr>
	</c:forEach>
</table>

<a href="${statusURL}">Status figures (JSON)</a>
<a href="${dailyURL}">Applications per day</a>
