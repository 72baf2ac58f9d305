package ru.ralsavik.dns.app.services;

/**
 * Entry point the component implements to set the service's injected fields.
 */
public interface RalsavikFirebaseMessagingService_GeneratedInjector {
  void injectRalsavikFirebaseMessagingService(RalsavikFirebaseMessagingService ralsavikFirebaseMessagingService);
}
