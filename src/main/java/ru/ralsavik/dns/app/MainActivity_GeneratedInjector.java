package ru.ralsavik.dns.app;

/**
 * Entry point through which a MainActivity receives its fields.
 */
public interface MainActivity_GeneratedInjector {
  /**
   * Injects dependencies into the provided MainActivity.
   *
   * @param mainActivity the activity to be injected
   */
  void injectMainActivity(MainActivity mainActivity);
}
