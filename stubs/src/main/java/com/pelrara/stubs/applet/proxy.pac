function FindProxyForURL(url, host) {
  if (isPlainHostName(host) || dnsDomainIs(host, ".intranet.test")) return "DIRECT";
  if (shExpMatch(host, "*.example.org")) return "PROXY proxy.example.org:8080; DIRECT";
  return "SOCKS socks.example.org:1080";
}
