package flipboard.app.views

/**
 * A view that holds animated images and wants to know when one of them has loaded.
 */
interface GifContainer {
    fun onGifLoaded()
}
