/*
 * Whether an operation succeeded; false when built without arguments.
 */
package m.mifan.acase.core

class Result(val success: Boolean = false)
