<%@ page contentType="text/html; charset=UTF-8" import="com.adventnet.iam.xss.IAMEncoder" %>
<html>
<head><title>Sign up</title></head>
<body>
<p>Sign up with <span id="email"><%= IAMEncoder.encodeHTML(String.valueOf(request.getAttribute("EMAIL_ID"))) %></span>
to join the organization <span id="org"><%= request.getAttribute("INVITE_ZOID") %></span>.</p>
</body>
</html>
