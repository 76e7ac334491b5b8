/*
 * Pages through a list of images, showing each one in a PhotoView whose content comes from the
 * supplied ImageLoader. Every holder created is kept, and the zoom queries look a holder up by its
 * bound position, so they only answer for positions that currently have a holder.
 */
package app.photo

import android.content.Context
import android.view.View
import android.view.ViewGroup
import b6.BasePagerAdapter
import c1.ViewDragListener
import com.github.chrisbanes.photoview.PhotoView
import d6.ImageLoader
import wa.Tracker
import x5.PhotoViewUtils

class PhotoPagerAdapter<T>(
	private val context: Context,
	private var images: List<T>,
	private val imageLoader: ImageLoader<T>,
	private val enabled: Boolean
) : BasePagerAdapter<PhotoPagerAdapter<T>.PhotoHolder>() {
	
	/**
	 * Holders are added on creation and never removed, so the list grows with every view created.
	 */
	private val holders = mutableListOf<PhotoHolder>()
	
	inner class PhotoHolder(itemView: View) : BasePagerAdapter.ViewHolder(itemView) {
		private val photoView: PhotoView = itemView as PhotoView
		
		fun isZoomed(): Boolean {
			return photoView.scale > 1f
		}
		
		fun resetZoom() {
			PhotoViewUtils.resetZoom(photoView, true)
		}
		
		fun bind(position: Int) {
			// The position is recorded before loading so that position lookups find this holder.
			setPosition(position)
			
			imageLoader.loadImage(photoView, images[position])
		}
	}
	
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoHolder {
		val photoView = PhotoView(context)
		photoView.isEnabled = enabled
		
		photoView.setOnViewDragListener(object : ViewDragListener {
			override fun onDrag(dx: Float, dy: Float) {
				// Edge interception by the parent is allowed only at scale 1, so the pager swipes
				// while a photo is unzoomed but not while it is zoomed.
				photoView.setAllowParentInterceptOnEdge(photoView.scale == 1f)
			}
		})
		
		val holder = PhotoHolder(photoView)
		holders.add(holder)
		return holder
	}
	
	override fun getItemCount(): Int {
		return images.size
	}
	
	override fun onBindViewHolder(holder: PhotoHolder, position: Int) {
		holder.bind(position)
	}
	
	fun isZoomed(position: Int): Boolean {
		return holders.find { holder -> holder.getPosition() == position }?.isZoomed() ?: false
	}
	
	fun resetZoom(position: Int) : Tracker? {
		// Returns Tracker.INSTANCE after resetting, or null when no holder matches the position.
		return holders.find { holder -> holder.getPosition() == position}?.let { holder ->
			holder.resetZoom()
			Tracker.INSTANCE
		}
	}
}
