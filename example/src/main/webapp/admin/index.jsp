<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Administration</title></head>
<body>
<h1>Administration</h1>
<p><a href="/index.jsp">Home</a></p>
</body>
</html>
