<%@ taglib uri="com.cj.image" prefix="img" %>
<html><body>
<img src="logo.png">
<p>Width: <img:imageWidth src="logo.png"/></p>
<img:imageHeight id="logoHeight" src="logo.png"/>
<p>Height: <%= logoHeight %></p>
</body></html>
