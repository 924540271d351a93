/*
 * One parsed menu: id, title, selected item id and its options.
 */
package m.mifan.acase.mstart

class MsMenu {
  var id: String = ""
  var title: String = ""
  var currentId: String = ""
  var items: Array<MsMenuItem> = emptyArray()
}
