<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Reports</title></head>
<body>
<h1>Reports</h1>
<p><a href="/index.jsp">Home</a></p>
</body>
</html>
