/* Helpers shared by the asset pages: query parameters, cached screen documents, translations, colours. */

/* The raw value of a query parameter; the app appends its values without encoding them. */
function param(name) {
    var pairs = location.search.substring(1).split("&");
    for (var i = 0; i < pairs.length; i++) {
        var k = pairs[i].indexOf("=");
        if (k > 0 && pairs[i].substring(0, k) == name) {
            var v = pairs[i].substring(k + 1);
            try { return decodeURIComponent(v); } catch (e) { return v; }
        }
    }
    return "";
}

/* filePath arrives as "../.." + <files dir> + "/": turn it into a file URL that does not depend on the page's folder. */
function fileBase() {
    var p = param("filePath");
    return p.indexOf("../..") == 0 ? "file://" + p.substring(5) : p;
}

/* "<EN>text<EN><TR>metin<TR>": the part between the two tags of lang, else the whole text. */
function localize(text, lang) {
    if (text == null) return "";
    text = String(text);
    var tag = "<" + String(lang).toUpperCase() + ">";
    var a = text.indexOf(tag);
    if (a < 0) return text;
    var b = text.indexOf(tag, a + tag.length);
    return b < 0 ? text.substring(a + tag.length) : text.substring(a + tag.length, b);
}

/* Colours come as "#RRGGBB", "RRGGBB" or Android's "#AARRGGBB". */
function cssColor(c) {
    if (!c || c == "null") return "";
    c = String(c).trim();
    var m = /^#?([0-9a-f]{2})([0-9a-f]{6})$/i.exec(c);
    if (m) {
        var n = parseInt(m[2], 16);
        return "rgba(" + (n >> 16) + "," + ((n >> 8) & 255) + "," + (n & 255) + "," + (parseInt(m[1], 16) / 255).toFixed(3) + ")";
    }
    return /^[0-9a-f]{6}$/i.test(c) ? "#" + c : c;
}

/* GET a URL; done(text) or done(null) on failure (file URLs answer with status 0). */
function getText(url, done) {
    var x = new XMLHttpRequest();
    x.onreadystatechange = function () {
        if (x.readyState == 4) done(x.status == 200 || (x.status == 0 && x.responseText) ? x.responseText : null);
    };
    try { x.open("GET", url, true); x.send(); } catch (e) { done(null); }
}

/* The cached screen document filePath + jsonData + ".json", parsed; done(null) if missing. */
function loadScreen(done) {
    getText(fileBase() + param("jsonData") + ".json", function (text) {
        var doc = null;
        try { doc = JSON.parse(text); } catch (e) { }
        done(doc);
    });
}

function el(tag, cls, text) {
    var e = document.createElement(tag);
    if (cls) e.className = cls;
    if (text != null) e.textContent = text;
    return e;
}
