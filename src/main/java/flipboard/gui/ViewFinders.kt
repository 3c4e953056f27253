/*
 * Provides property delegates that look up views by ID from a View, Activity or ViewHolder and
 * throw when an ID is missing. It also provides lazy accessors for colors, dimensions, integers
 * and strings. Each bind function picks a find lambda for its receiver type and passes it to
 * resolveView or resolveViews, which wrap the lookup in UnsafeLazy. The resource helpers use
 * Kotlin's lazy, so the value is read on first access, when the context or resources must already
 * be usable.
 */
package flipboard.gui

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Delegate properties for finding known [View]s from containers by ID for Views and ViewHolders.
 */
private fun notFound(id: Int, property: KProperty<*>): Nothing {
    // The message names both the ID and the property, to show which binding failed.
    throw IllegalStateException("View ID $id for '${property.name}' not found.")
}

/**
 * The returned lambda searches its own receiver, which is the delegate's thisRef.
 */
private fun View.viewFindFunc(): View.(Int) -> View? = { findViewById(it) }

private fun Activity.activityFindFunc(): Activity.(Int) -> View? = { findViewById(it) }

/**
 * ViewHolders search their itemView rather than themselves.
 */
private fun RecyclerView.ViewHolder.viewHolderFindFunc(): RecyclerView.ViewHolder.(Int) -> View? = { itemView.findViewById(it) }

private fun <T, V : View> resolveView(
        id: Int,
        find: T.(Int) -> View?
): UnsafeLazy<T, V> {
    // The cast to the erased type V is unchecked, so a view of the wrong class fails later, at the
    // use site, with a ClassCastException. Only a null lookup reaches notFound.
    return UnsafeLazy<T, V> { thisRef, property ->
        @Suppress("UNCHECKED_CAST")
        thisRef.find(id) as V? ?: notFound(id, property)
    }
}

private fun <T, V : View> resolveViews(
        ids: IntArray,
        find: T.(Int) -> View?
): UnsafeLazy<T, List<V>> {
    // The list keeps the order of ids. The first missing ID throws and is named in the message, so
    // later IDs are not checked.
    return UnsafeLazy<T, List<V>> { thisRef, property ->
        @Suppress("UNCHECKED_CAST")
        ids.map { thisRef.find(it) as V? ?: notFound(it, property) }
    }
}

fun <V : View> View.bindView(id: Int): ReadOnlyProperty<View, V> = resolveView(id, viewFindFunc())

fun <V : View> Activity.bindActivityView(id: Int): ReadOnlyProperty<Activity, V> = resolveView(id, activityFindFunc())

fun <V : View> RecyclerView.ViewHolder.bindView(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> = resolveView(id, viewHolderFindFunc())

/**
 * A call such as bindViews(a, b) yields a two-element list [viewA, viewB].
 */
fun <V : View> RecyclerView.ViewHolder.bindViews(vararg ids: Int): ReadOnlyProperty<RecyclerView.ViewHolder, List<V>> = resolveViews(ids, viewHolderFindFunc())

/**
 * Lazy extensions for obtaining resource values from within View/ViewHolder contexts.
 */
fun View.viewColor(colorId: Int) = lazy { ContextCompat.getColor(context, colorId) }

/**
 * Kotlin's default lazy is synchronized and reads the color once, on first access; later reads
 * return the cached value.
 */
fun RecyclerView.ViewHolder.itemViewColor(colorId: Int) = lazy { ContextCompat.getColor(itemView.context, colorId) }

fun Context.contextColor(colorId: Int) = lazy { ContextCompat.getColor(this, colorId) }

/**
 * The getDimensionPixelSize call rounds the dimension to whole pixels and never returns less than
 * 1 for a nonzero size.
 */
fun View.viewDimen(dimenId: Int) = lazy { resources.getDimensionPixelSize(dimenId) }

fun RecyclerView.ViewHolder.itemViewDimen(dimenId: Int) = lazy { itemView.resources.getDimensionPixelSize(dimenId) }

fun Context.contextDimen(dimenId: Int) = lazy { resources.getDimensionPixelSize(dimenId) }

fun Resources.resourcesDimen(dimenId: Int) = lazy { getDimensionPixelSize(dimenId) }

fun Context.contextInt(intId: Int) = lazy { resources.getInteger(intId) }

fun View.viewString(stringId: Int) = lazy { resources.getString(stringId) }

fun RecyclerView.ViewHolder.itemViewString(stringId: Int) = lazy { itemView.resources.getString(stringId) }

fun Context.contextString(stringId: Int) = lazy { getString(stringId) }
