/*
 * Holds one nullable string that Gson fills from the JSON field data.
 */
package cc.slo.quest.wheel

import com.google.gson.annotations.SerializedName

class MyResponse {

    @SerializedName("data")
    var data: String? = null
}
