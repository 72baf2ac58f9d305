/*
 * A callback that does nothing when invoked and changes no state.
 */
package ru.ralsavik.dns.app.ui.screens.settings

private object EmptyAction : () -> Unit {
    override fun invoke() {
    }
}
