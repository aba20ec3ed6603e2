/* Shared by the sign-in, sign-up and reset-password pages. Needs ../common.js. */

/* POST fields form-encoded; done(responseText) or done(null) when the server cannot be reached. */
function postForm(url, fields, done) {
    var body = [];
    for (var k in fields) body.push(encodeURIComponent(k) + "=" + encodeURIComponent(fields[k]));
    var x = new XMLHttpRequest();
    x.onreadystatechange = function () {
        if (x.readyState == 4) done(x.status == 200 ? x.responseText : null);
    };
    try {
        x.open("POST", url, true);
        x.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
        x.send(body.join("&"));
    } catch (e) { done(null); }
}

/* The app handles these addresses itself: "register", "resetpassword", "login", "guest", "back". */
function go(where) {
    window.location = where + "://";
}

function showMessage(text, ok) {
    var m = document.getElementById("message");
    m.textContent = text;
    m.className = ok ? "ok" : "";
}
