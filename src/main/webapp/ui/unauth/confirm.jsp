<%@ page contentType="text/html; charset=UTF-8" import="com.adventnet.iam.xss.IAMEncoder" %>
<% Object cause = request.getAttribute("cause"); %>
<html>
<head><title>Confirm your email address</title></head>
<body>
<% if (cause != null) { %>
<p id="cause"><%= IAMEncoder.encodeHTML(String.valueOf(cause)) %></p>
<% } else { %>
<form method="post" action="<%= request.getContextPath() + request.getAttribute("requestURI") %>">
  <input type="hidden" name="DIGEST" value="<%= IAMEncoder.encodeHTML(request.getParameter("DIGEST")) %>">
  <label>Password <input type="password" name="PASSWORD"></label>
  <button type="submit">Confirm</button>
</form>
<% } %>
</body>
</html>
