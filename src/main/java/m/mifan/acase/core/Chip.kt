/*
 * Two chip kinds, None and MStart, with ordinals 0 and 1.
 */
package m.mifan.acase.core

enum class Chip { None, MStart }
