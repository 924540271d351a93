package m.mifan.acase.mstart

const val API_HOST_IP_MS = "203.0.113.1"
/**
 * The preview stream uses the same host as the API.
 */
const val MS_LIVE_PREVIEW_URL = "rtsp://$API_HOST_IP_MS/liveRTSP/av1"

const val MS_CAMERA_ID_FRONT = "front"
const val MS_CAMERA_ID_REAR = "rear"

const val MS_KEY_PHOTO_RESOLUTION = "Camera.Menu.ImageRes"
const val MS_KEY_VIDEO_RESOLUTION = "Camera.Menu.VideoRes"
const val MS_CMD_WORK_STATE = "Camera.Preview.*"
const val MS_CMD_MENU = "Camera.Menu.*"

/**
 * Short set commands in the device's own casing. formatMenuKey maps them to the full resolution
 * keys.
 */
const val MS_SET_CMD_PHOTO_RES = "Imageres"
const val MS_SET_CMD_VIDEO_RES = "Videores"

const val MS_WORK_MODE_PHOTO = "ms_mode_photo"
const val MS_WORK_MODE_VIDEO = "ms_mode_video"

const val MS_ATTR_MODE = "Camera.Preview.MJPEG.status.mode"
const val MS_ATTR_RECORDING = "Camera.Preview.MJPEG.status.record"
/**
 * Status attributes and menu keys share one name, so one lookup serves both.
 */
const val MS_ATTR_RES_IMAGE = MS_KEY_PHOTO_RESOLUTION
const val MS_ATTR_RES_VIDEO = MS_KEY_VIDEO_RESOLUTION
const val MS_ATTR_SDCARD_STATE = "Camera.Menu.SD0"
const val MS_ATTR_VALUE_NO_CARD = "NO_CARD"
const val MS_ATTR_VERSION = "Camera.Menu.FWversion"
const val MS_ATTR_VALUE_RECORDING = "Recording"
