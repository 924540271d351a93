/*
 * Turns a plain-text reply into an MsProtocol.Response holding a status code, plus key=value pairs
 * when the code is 0 and the reply contains an equals sign.
 */
package m.mifan.acase.mstart

import m.mifan.acase.core.HttpProtocol

// 返回协议示例
//OK
//10004094
//0
class MsCgiResponseConverter : HttpProtocol.Converter<MsProtocol.Response> {

    override fun onConvert(content: String?): MsProtocol.Response {
        if (content.isNullOrEmpty()) {
            return MsProtocol.Response(-1)
        }

        val lines = content.split("\n")
        val code = getCode(lines)
        println("=============onConvert code=$code")
        if (code != 0) {
            return MsProtocol.Response(code)
        }
        if (!content.contains("=")) {
            return MsProtocol.Response(code)
        }
        // 按照等号解析
        val values = LinkedHashMap<String, String>()
        for (line in lines) {
            if (!line.contains("=")) {
                continue
            }
            val s = line.split("=")
            if (s.size != 2) {
                continue
            }
            // Only lines with exactly one equals sign get here; keys are trimmed, values are not,
            // and a repeated key keeps its last value.
            values[s.first().trim()] = s.last()
        }
        return MsProtocol.Response(code, values)
    }

    private fun getCode(lines: List<String>): Int {
        // A reply of just OK with no newline splits into one line and so yields -1.
        if (lines.size < 2) {
            return -1
        }

        for (i in 0..4) {
            val line = lines.getOrNull(i) ?: break
            if ("OK" == line || "ok" == line) {
                return 0
            }
        }

        return lines.getOrNull(0)?.toIntOrNull() ?: -1
    }

}
