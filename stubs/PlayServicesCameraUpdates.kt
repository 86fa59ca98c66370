// Stand-in for the camera-update factory that Google Play services install when a map starts.
// The services are absent under Robolectric, so CameraUpdateFactory is never initialised and
// MapScreen's camera centring would throw. install() gives it updates that only hold their
// arguments: the map never becomes ready here, so none of them is ever applied.
package stubs

import android.os.IBinder
import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.dynamic.ObjectWrapper.wrap
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

object PlayServicesCameraUpdates : ICameraUpdateFactoryDelegate {
    fun install() = CameraUpdateFactory.zza(this)

    override fun asBinder(): IBinder? = null
    override fun newCameraPosition(position: CameraPosition): IObjectWrapper = wrap(position)
    override fun newLatLng(latLng: LatLng): IObjectWrapper = wrap(latLng)
    /**
     * padding is dropped here, as are the width, height and focus point below; the updates that
     * Google Play services build keep them and use them when the camera moves.
     */
    override fun newLatLngBounds(bounds: LatLngBounds, padding: Int): IObjectWrapper = wrap(bounds)
    override fun newLatLngBoundsWithSize(bounds: LatLngBounds, width: Int, height: Int, padding: Int): IObjectWrapper = wrap(bounds)
    override fun newLatLngZoom(latLng: LatLng, zoom: Float): IObjectWrapper = wrap(latLng to zoom)
    override fun scrollBy(x: Float, y: Float): IObjectWrapper = wrap(x to y)
    override fun zoomBy(amount: Float): IObjectWrapper = wrap(amount)
    override fun zoomByWithFocus(amount: Float, x: Int, y: Int): IObjectWrapper = wrap(amount)
    override fun zoomIn(): IObjectWrapper = wrap(1f)
    override fun zoomOut(): IObjectWrapper = wrap(-1f)
    override fun zoomTo(zoom: Float): IObjectWrapper = wrap(zoom)
}
