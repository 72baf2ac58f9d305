// Stand-in for go.Seq of the Go mobile runtime (gomobile, not served here).
package go

/**
 * Только класс: IntraDnsVpnAdapter ищет в нём setContext через reflection. Движка Go здесь нет,
 * поэтому поиск не находит метода, и адаптер сообщает об ошибке инициализации в лог.
 */
class Seq private constructor()
