package ru.ralsavik.dns.app;

/**
 * SingletonC implements this, so application fields resolve from singleton-scoped bindings.
 */
public interface RalsavikApplication_GeneratedInjector {
  void injectRalsavikApplication(RalsavikApplication ralsavikApplication);
}
