/* Address of the weather service (the server stand-in on this machine); the page asks <server>api/weather?city=<city>. */
var WEATHER_SERVER = "http://localhost:8080/";
