package flipboard.util

/**
 * A local image to upload, and the kind of upload (e.g. "Avatar").
 */
class ImageUpload(val path: String, val type: String?)
