/*
 * Holds a photo's url and optional message; two photos are equal exactly when both of these fields
 * match.
 */
package app.share

class Photo(val url: String, val message: String?) {

    /**
     * Caption is mutable and left out of equals, hashCode and toString, so changing it never
     * alters a photo's equality or hash.
     */
    var caption: String? = null

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o !is Photo) return false

        if (url != o.url) return false
        if (message != o.message) return false

        return true
    }

    override fun hashCode(): Int {
        var result = url.hashCode()
        result = 31 * result + (message?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Photo(url=$url, message=$message)"
    }
}
