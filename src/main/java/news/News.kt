package news

/**
 * A news item, identified by its id.
 */
class News(
    val newsId: String
) {
    var title: String = ""
    var url: String = ""
    var summary: String = ""
    var source: String = ""
    var date: String = ""
    var body: String = ""
    var category: String = ""
    var thumbnail: String = ""
    var content: String = ""
    var imageUrl: String = ""
    var subtype: String = ""
    var link: String = ""
    var authorName: String = ""
    var authorImage: String = ""
    var loggingPath: String = ""
    var formattedDate: String = ""
    var timeAgo: String = ""

    /** The same value as newsId. */
    val id: String
        get() = newsId

    /** The article text (content) shown on the detail screen. */
    val description: String
        get() = content

    fun updateTimeAgo(timeAgo: String) {
        this.timeAgo = timeAgo
    }

    // These setters accept a value but do not store it.
    fun setImage(image: String) {}

    fun setAuthor(author: String) {}

    fun setVideo(video: String) {}

    fun setTags(tags: String) {}

    fun setCreated(created: String) {}

    fun setUpdated(updated: String) {}

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is News) return false
        if (newsId != other.newsId) return false
        return true
    }

    override fun hashCode(): Int {
        return newsId.hashCode()
    }

    override fun toString(): String {
        return "News(id=$newsId)"
    }
}
