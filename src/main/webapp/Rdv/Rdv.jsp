<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Quatatro - Rendez-vous</title></head>
<body>
	<h1>Rendez-vous</h1>
	<p>${sessionScope.message}</p>
</body>
</html>
