// The page that holds the PAC applet (document.applets.pac) in the stand-in applet host: its
// onload() asks the applet which proxies to use for a few URLs and prints the answers.
function onload() {
  var urls = ["http://www.example.org/index.html", "http://wiki.intranet.test/", "http://intranet/", "http://elsewhere.test/"];
  for (var i = 0; i < urls.length; i++) {
    var proxies = document.applets.pac.findProxyForURL(new java.net.URL(urls[i]));
    java.lang.System.out.println(urls[i] + ": " + proxies);
  }
}
