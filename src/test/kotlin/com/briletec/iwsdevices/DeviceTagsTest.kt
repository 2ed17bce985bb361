/* Tag parsing from device JSON, a tag's shown name, and which history entries concern the device. */
package com.briletec.iwsdevices

import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceTagsTest {
    @Test fun parse() {
        val json = JSONObject("""{"tags":[
            {"id":"a","name":"A","hint":"h","iconUrl":"/v1/device-tag-icons/a.png","backgroundColor":"#A1b2C3",
             "backgroundOpacity":1.7,"iconOpacity":-1,"hintBackgroundColor":"#fff",
             "inverseFilter":{"enabled":true,"id":"z","name":"Not A","iconUrl":"http://h/v1/device-tag-icons/b",
              "hintBackgroundColor":"#00ff00","inverseFilter":{"enabled":true,"name":"deep"}}},
            {"id":"a","name":"dup"}, 5, {"id":" ","name":"blank"}, {"name":"none"},
            {"id":"b","backgroundColor":"#12345678","backgroundOpacity":"NaN","inverseFilter":{"enabled":false}}]}""")
        val d = "#e9defd"
        // Of six entries only "a" and "b" survive: the second "a" (duplicate id), the number 5,
        // the blank id and the entry without an id are dropped. Opacities are clamped (1.7 to 1.0,
        // -1 to 0.0), and NaN falls back to the default. "#fff" and "#12345678" are refused, the
        // latter giving the default colour d. The enabled inverse filter takes the parent's id
        // "a", not its own "z", loses its icon URL and its nested filter. A disabled one gives
        // null.
        assertEquals(listOf(
            DeviceTag("a", "A", "h", "/v1/device-tag-icons/a.png", "#A1b2C3", 1.0, 0.0, null,
                DeviceTag("a", "Not A", "", null, d, hintBackgroundColor = "#00ff00")),
            DeviceTag("b", "", "", null, d)), parseDeviceTags(json))
        // A "tags" value that is not an array gives an empty list.
        assertEquals(listOf<DeviceTag>(), parseDeviceTags(JSONObject("""{"tags":{}}""")))
    }

    @Test fun namesAndHistory() {
        // A blank name falls back to a placeholder plus the id's last six characters: "abcdefgh"
        // gives "cdefgh".
        assertEquals("Без названия · cdefgh", DeviceTag("abcdefgh", " ", "", null, "").displayName)
        assertEquals("X", DeviceTag("abcdefgh", "X", "", null, "").displayName)
        // The first value matches on "movement" and the second on the tag events. So "device" with
        // "movement" as the second value is false, and the argument order matters.
        assertEquals(listOf(true, true, true, false), listOf("movement" to "x", "a" to "device_tag_assigned",
            "a" to "device_tag_removed", "device" to "movement").map { isMobileHistory(it.first, it.second) })
    }
}
