package m.mifan.acase.core

/**
 * A file on the camera: [type] 1 photo, 2 video; [date] in epoch ms, [duration] in seconds, [size] in bytes.
 */
class Media {
    var path = ""
    var source = ""
    var name = ""
    var type = 0
    var thumbUrl = ""
    var date = 0L
    var duration = 0
    var size = 0L
    var emr = false
}
