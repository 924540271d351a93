/*
 * Abstract base for protocols; each subclass must implement release.
 */
package m.mifan.acase.core

abstract class BaseProtocol {
    abstract fun release()
}
