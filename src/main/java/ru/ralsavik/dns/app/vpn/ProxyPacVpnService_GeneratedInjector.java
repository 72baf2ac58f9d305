package ru.ralsavik.dns.app.vpn;

public interface ProxyPacVpnService_GeneratedInjector {
  /**
   * Fills the injected members of a service that Android creates itself.
   */
  void injectProxyPacVpnService(ProxyPacVpnService proxyPacVpnService);
}
