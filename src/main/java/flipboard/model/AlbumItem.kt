/*
 * A clickable item of type "album" that passes its core and source URL up unchanged.
 */
package flipboard.model

class AlbumItem<T>(core: ItemCore<T>, sourceUrl: String) : ValidClickableItem<T>("album", core, sourceUrl)
