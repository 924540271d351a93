/*
 * Keeps one flat list in which each group of elements is preceded by a header element that the
 * supplied GroupIdBuilder creates from the group's first element. The builder gives each element's
 * group id and recognises headers. The set of seen ids decides whether add must create a new
 * header or place the element inside an existing group. Index helpers map flat positions to
 * header-free ones and find a group's bounds, and removeAt drops a header that would be left with
 * no members.
 */
package m.mifan.album.model

import kotlin.collections.AbstractList

class GroupList<E>(private val groupIdBuilder: GroupIdBuilder<E>) : AbstractList<E>() {
    private val _list = ArrayList<E>()
    /**
     * Group ids that currently have a header in the list; add and addAll read it, removeAt and
     * clear update it, and removeAll leaves it unchanged.
     */
    private val group = mutableSetOf<Any>()

    override val size: Int
        get() = _list.size

    override fun get(index: Int) = _list[index]

    override fun iterator() = _list.iterator()

    interface GroupIdBuilder<E> {
        fun getGroupId(element: E): Any
        fun buildGroup(element: E): E
        fun isGroup(element: E): Boolean
    }

    val normalList: List<E>
        get() = this._list.filter { !groupIdBuilder.isGroup(it) }

    /**
     * Counts non-header elements up to index, giving the element's position in normalList; for [H,
     * a, b, H, c], index 2 gives 1, index 3 (a header) also gives 1, and an index past the end
     * gives -1.
     */
    fun getNormalIndex(index: Int): Int {
        var current = -1
        for ((i, it) in _list.withIndex()) {
            if (!groupIdBuilder.isGroup(it)) {
                current++
            }
            if (i == index) {
                return current
            }
        }
        return -1
    }

    fun add(element: E): Boolean {
        val id = groupIdBuilder.getGroupId(element)
        val lastId = if (size > 0) groupIdBuilder.getGroupId(get(size - 1)) else null
        // An element whose group already exists but is not last is inserted after that group's
        // final entry; one matching the last element's group simply goes at the end.
        if (!group.add(id)) {
            if (id != lastId) {
                append(id, element)
            } else {
                _list.add(element)
            }
        } else {
            _list.add(groupIdBuilder.buildGroup(element))
            _list.add(element)
        }
        return true
    }

    /**
     * Scans from the end, so the element lands right after the last entry carrying this id; if no
     * entry matches, nothing is inserted.
     */
    private fun append(id: Any, element: E) {
        for (i in size - 1 downTo 0) {
            val groupId = groupIdBuilder.getGroupId(get(i))
            if (groupId == id) {
                println("===追加：$id $element")
                _list.add(i + 1, element)
                return
            }
        }
    }

    fun isGroup(index: Int): Boolean {
        return groupIdBuilder.isGroup(get(index))
    }

    /**
     * Searches backwards from index - 1, so for a header index it returns the previous header
     * rather than the header itself.
     */
    fun findGroupIndex(index: Int): Int {
        for (i in index - 1 downTo 0) {
            if (isGroup(i)) {
                return i
            }
        }
        return -1
    }

    fun findNextGroupIndex(index: Int): Int {
        for (i in index + 1 until size) {
            if (isGroup(i)) {
                return i
            }
        }
        return -1
    }

    /**
     * Counts the entries between the header before index and the next header after it, and returns
     * 0 when either header is missing, as in the final group; for [H, a, b, H, c], index 1 gives 3
     * - 0 - 1 = 2.
     */
    fun getGroupItemSize(index: Int): Int {
        val groupIndex = findGroupIndex(index)
        val nextIndex = findNextGroupIndex(index)
        if (groupIndex >= 0 && nextIndex >= 0) {
            return nextIndex - groupIndex - 1
        }
        return 0
    }

    fun removeAt(index: Int) {
        if (isGroup(index)) {
            val item = get(index)
            // Removing a header forgets its id before its members are deleted.
            group.remove(groupIdBuilder.getGroupId(item))
            _list.removeAt(index)
            //连续删除下面的每一个元素 直到碰到下一个组
            while (index < size && !isGroup(index)) {
                _list.removeAt(index)
            }
        } else {
            // A non-header element also takes its header with it when it is the group's only
            // member, either as the last entry right after a header or sitting between two
            // headers; for [H, a, H, b], removing index 3 leaves [H, a] and drops b's id from the
            // set.
            var delete = false
            if (index + 1 == size) {
                if (isGroup(index - 1)) {
                    delete = true
                }
            }
            if (!delete && index > 0) {
                if (isGroup(index - 1) && isGroup(index + 1)) {
                    delete = true
                }
            }
            if (delete) {
                val item = get(index)
                group.remove(groupIdBuilder.getGroupId(item))
                _list.removeAt(index)
                _list.removeAt(index - 1)
            } else {
                _list.removeAt(index)
            }
        }
    }

    /**
     * Unlike add, an element whose id was seen before is appended at the end without a header,
     * even when its group is not the last one, so the input order decides where it lands.
     */
    fun addAll(elements: Collection<E>): Boolean {
        elements.forEach {
            val id = groupIdBuilder.getGroupId(it)
            if (!group.add(id)) {
                _list.add(it)
            } else {
                _list.add(groupIdBuilder.buildGroup(it))
                _list.add(it)
            }
        }
        return true
    }

    /**
     * Only list entries are removed; their ids stay in the set, so a later add with such an id
     * takes the existing-group path.
     */
    fun removeAll(elements: Collection<E>): Boolean {
        return _list.removeAll(elements)
    }

    fun clear() {
        _list.clear()
        group.clear()
    }

}
