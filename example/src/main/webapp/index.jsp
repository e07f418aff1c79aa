<%@ page contentType="text/html; charset=UTF-8" import="alrelix.iam.context.JdbcBaseSecurityContextHolder" %>
<%@ taglib prefix="iam" uri="http://alrelix/iam" %>
<html>
<head><title>Home</title></head>
<body>
<h1>Welcome, <%= JdbcBaseSecurityContextHolder.<String>getAuthenticatedUser() %></h1>
<p>Your commands on the board:</p>
<ul>
    <iam:viewCommand viewId="board" command="CREATE"><li>CREATE</li></iam:viewCommand>
    <iam:viewCommand viewId="board" command="READ"><li>READ</li></iam:viewCommand>
    <iam:viewCommand viewId="board" command="UPDATE"><li>UPDATE</li></iam:viewCommand>
    <iam:viewCommand viewId="board" command="DELETE"><li>DELETE</li></iam:viewCommand>
    <iam:viewCommand viewId="board" command="LIST"><li>LIST</li></iam:viewCommand>
    <iam:viewCommand viewId="board" command="EXCEL"><li>EXCEL</li></iam:viewCommand>
    <iam:viewCommand viewId="board" command="PRINT"><li>PRINT</li></iam:viewCommand>
</ul>
<p><a href="/report/index.jsp">Reports</a> | <a href="/admin/index.jsp">Administration</a></p>
<form method="post" action="/logout">
    <input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
    <button>Log out</button>
</form>
</body>
</html>
