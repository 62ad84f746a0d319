<%@ page contentType="text/html; charset=UTF-8" import="com.adventnet.iam.Org, com.adventnet.iam.xss.IAMEncoder" %>
<% Object cause = request.getAttribute("cause");
   Org currentOrg = (Org) request.getAttribute("currentOrg"); %>
<html>
<head><title>Organization invitation</title></head>
<body>
<% if (cause != null) { %>
<p id="cause"><%= IAMEncoder.encodeHTML(String.valueOf(cause)) %></p>
<% } %>
<dl>
<% for (String name : new String[]{"ORG", "ORG_CONTACT", "inviteEmail", "isorgcontact", "isSingleOrgUser", "INVITE_EMAIL", "orgname", "FROM_URL", "CALLBACK_URL"}) {
     if (request.getAttribute(name) != null) { %>
  <dt><%= name %></dt><dd><%= IAMEncoder.encodeHTML(String.valueOf(request.getAttribute(name))) %></dd>
<%   }
   }
   if (currentOrg != null) { %>
  <dt>currentOrg</dt><dd><%= IAMEncoder.encodeHTML(currentOrg.getDisplayName()) %></dd>
<% } %>
</dl>
<% if (cause == null) { %>
<form method="post" action="<%= request.getContextPath() + request.getAttribute("requestURI") %>">
  <input type="hidden" name="DIGEST" value="<%= IAMEncoder.encodeHTML(request.getParameter("DIGEST")) %>">
  <label>Password <input type="password" name="PASSWORD"></label>
  <button type="submit">Send</button>
</form>
<% } %>
</body>
</html>
