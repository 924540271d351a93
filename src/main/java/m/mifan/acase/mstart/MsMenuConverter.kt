/*
 * Builds an MsMenu from each menu element in the markup, reading its id and title attributes and
 * taking its child elements as items.
 */
package m.mifan.acase.mstart

import m.mifan.acase.core.HttpProtocol

import org.jsoup.Jsoup

class MsMenuConverter : HttpProtocol.Converter<List<MsMenu>> {

  override fun onConvert(content: String?): List<MsMenu> {
    if (content == null) {
      return emptyList()
    }

    val document = Jsoup.parse(content)
    val menus = mutableListOf<MsMenu>()
    val menuElements = document.select("menu")
    for (menuEle in menuElements) {
      val menu = MsMenu()
      menus.add(menu)
      menu.id = menuEle.attr("id")
      menu.title = menuEle.attr("title")
      val children = menuEle.children()
      if (children.size > 0) {
        var index = 0
        // A leading sel child gives the current id and is left out of items, so items then start
        // at child index 1.
        if (children.size > index && children[index].tagName() == "sel") {
          menu.currentId = children[index++].text()
        }
        menu.items = Array(children.size - index) {
          val ele = children[index + it]
          MsMenuItem(ele.attr("id"), ele.text())
        }
      }
    }

    return menus
  }

}
