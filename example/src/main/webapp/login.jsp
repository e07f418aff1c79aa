<%@ page contentType="text/html; charset=UTF-8" import="alrelix.iam.context.JdbcBaseSecurityContextHolder" %>
<%@ taglib prefix="iam" uri="http://alrelix/iam" %>
<% JdbcBaseSecurityContextHolder.getLoginFailException(request); %>
<html>
<head><title>Log in</title></head>
<body>
<h1>Log in</h1>
<p><iam:loginFailMessage/></p>
<form method="post" action="/login">
    <p>User <input name="username"></p>
    <p>Password <input type="password" name="password"></p>
    <p>New password (optional) <input type="password" name="j_newPassword"></p>
    <input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
    <button>Log in</button>
</form>
</body>
</html>
