package ru.ralsavik.dns.app.vpn.adguard;

public interface AdGuardDnsVpnService_GeneratedInjector {
  /**
   * Injects members into a service constructed by the platform, not by Dagger.
   */
  void injectAdGuardDnsVpnService(AdGuardDnsVpnService adGuardDnsVpnService);
}
