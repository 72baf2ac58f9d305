package ru.ralsavik.dns.app;

/**
 * Empty type that declares no fields, methods or explicit constructors.
 */
public final class RalsavikApplication_ComponentTreeDeps {
}
