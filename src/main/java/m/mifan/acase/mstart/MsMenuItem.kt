/*
 * A menu entry pairing an id string with its title.
 */
package m.mifan.acase.mstart

class MsMenuItem(val id: String, val title: String)
