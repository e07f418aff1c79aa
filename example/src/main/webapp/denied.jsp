<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="iam" uri="http://alrelix/iam" %>
<html>
<head><title>Access denied</title></head>
<body>
<h1>Access denied</h1>
<p><iam:accessDenyMessage/></p>
<p><a href="/index.jsp">Home</a></p>
</body>
</html>
