/*
 * Abstract page source for a flipping pager: subclasses create, destroy and count pages and say
 * whether a view belongs to a page object. The base keeps a DataSetObservable, so observers
 * registered here are called when notifyDataSetChanged runs. The update, primary-item and state
 * hooks default to doing nothing or returning null.
 */
package flipboard.flip

import android.database.DataSetObservable
import android.database.DataSetObserver
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup

abstract class FlipPagerAdapter {
    private val dataSetObservable = DataSetObservable()

    abstract fun instantiateItem(container: ViewGroup, position: Int): Any

    abstract fun destroyItem(container: ViewGroup, position: Int, `object`: Any)

    abstract fun getCount(): Int

    fun registerDataSetObserver(observer: DataSetObserver) {
        dataSetObservable.registerObserver(observer)
    }

    fun unregisterDataSetObserver(observer: DataSetObserver) {
        dataSetObservable.unregisterObserver(observer)
    }

    fun notifyDataSetChanged() {
        dataSetObservable.notifyChanged()
    }

    /**
     * Returns -1 for every object unless a subclass overrides it.
     */
    open fun getItemPosition(`object`: Any): Int {
        return -1
    }

    open fun startUpdate(container: ViewGroup) {}

    open fun finishUpdate(container: ViewGroup) {}

    open fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {}

    abstract fun isViewFromObject(view: View, `object`: Any): Boolean

    open fun saveState(): Parcelable? {
        return null
    }

    open fun restoreState(state: Parcelable, loader: ClassLoader) {}

    companion object
}
