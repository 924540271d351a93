@file:JvmName("CaseKt")

package m.mifan.acase.core

/**
 * #1 is video mode(normal record)
 * #2 is video slow mode.
 * #3 is video loop record mode.
 * #4 is video time lapse mode.
 * #5-8 is photo mode
 */
const val CASE_MODE_NONE = -1
/**
 * Video modes are 1 to 4 and photo modes are 5 to 8; getShutterAction and isPhotoMode rely on this
 * split.
 */
const val CASE_MODE_VIDEO = 1
const val CASE_MODE_VIDEO_SLOW = 2
const val CASE_MODE_VIDEO_LOOP = 3
const val CASE_MODE_VIDEO_TIMELAPSE = 4
const val CASE_MODE_PHOTO = 5
const val CASE_MODE_PHOTO_TIMER = 6
const val CASE_MODE_PHOTO_BLURT = 7
const val CASE_MODE_PHOTO_AUTO = 8

/**
 * #0 is under voltage
 * #1 is low, need charge.
 * #2 is middle
 * #3 is full
 * #4 is heightly full
 * #5 is charging
 */
const val BATTERY_EMPTY = 0
/**
 * Levels 0 to 4 rise with charge. BATTERY_CHARGE (5) is a state, not a level.
 */
const val BATTERY_LOW = 1
const val BATTERY_MID = 2
const val BATTERY_MAX = 3
const val BATTERY_HEIGHT = 4
const val BATTERY_CHARGE = 5

/**
 * EmptyCase reports this value from getBatteryInfo.
 */
const val BATTERY_UNAVAILABLE = -1

/**
 * Shutter action code list.
 *
 * @see ActionStart
 * @see ActionOneShot
 * @see ActionOneShotTimer
 * @see ActionStop
 * @see ActionAutoCaptureStart
 * @see ActionAutoCaptureStop
 */
const val ActionStart = 1
const val ActionStop = 2
const val ActionOneShot = 3
const val ActionOneShotTimer = 4
const val ActionAutoCaptureStart = 5
const val ActionAutoCaptureStop = 6

/**
 * The shutter event error code list.
 *
 * - Code 0, the event is right.
 * - Code 1, no SD card.
 * - Code 2, no storage space.
 */
const val SHUTTER_ERROR_CODE_NONE = 0
const val SHUTTER_ERROR_CODE_NOCARD = 1
const val SHUTTER_ERROR_CODE_STORAGE_FULL = 2
/**
 * This is a separate value from SHUTTER_ERROR_CODE_NOCARD (1), and the two do not compare equal.
 */
const val SHUTTER_ERROR_CODE_NO_CARD = 3

/**
 * The camera param type
 */
const val PARAM_TYPE_LIST = 1
const val PARAM_TYPE_SWITCH = 2
const val PARAM_TYPE_SDCARD = 3

const val CAMERA_ID_FRONT = 1
const val CAMERA_ID_REAR = 2

/** \#0 no media files \#1 images files \#2 video files \#3 emergency video files */
const val MEDIA_TYPE_NONE = 0
const val MEDIA_TYPE_PHOTO = 1
const val MEDIA_TYPE_VIDEO = 2
const val MEDIA_TYPE_VIDEO_EMR = 3
/**
 * -1 sits outside the 0 to 3 file types.
 */
const val MEDIA_TYPE_ALL = -1

/** default media page size. */
const val PAGE_SIZE = 20
