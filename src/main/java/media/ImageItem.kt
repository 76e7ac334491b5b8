package media

/** One picture of a gallery: its url and an optional description. */
data class ImageItem(val imageUrl: String, val description: String?)
